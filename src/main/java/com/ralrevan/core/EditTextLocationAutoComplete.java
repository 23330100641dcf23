package com.ralrevan.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/**
 * A location field whose suggestions are place predictions: maps with the place's text under
 * "description", which is what a chosen suggestion puts into the field.
 */
public class EditTextLocationAutoComplete extends AutoCompleteTextView {

    public EditTextLocationAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Prediction maps show their "description" text in the field; any other item falls back to the
     * default conversion.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof Map) {
            return (String) ((Map) selectedItem).get("description");
        }
        return super.convertSelectionToString(selectedItem);
    }
}
