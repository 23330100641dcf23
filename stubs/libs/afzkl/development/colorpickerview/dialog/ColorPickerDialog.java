// Stand-in for the colour picker's ColorPickerDialog: an AlertDialog around a ColorPickerView.
package afzkl.development.colorpickerview.dialog;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the swatches with the initial colour marked; each colour the user taps goes to the
 * listener. The caller adds its own buttons.
 */
public class ColorPickerDialog extends AlertDialog {

    public ColorPickerDialog(Context context, int initialColor, ColorPickerView.OnColorChangedListener listener) {
        super(context);
        ColorPickerView picker = new ColorPickerView(context);
        picker.setColor(initialColor);
        picker.setOnColorChangedListener(listener);
        setView(picker);
    }
}
