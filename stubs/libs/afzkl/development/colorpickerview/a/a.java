// Stand-in for the colour picker's ColorPickerDialog (obfuscated a.a): an AlertDialog around a ColorPickerView.
package afzkl.development.colorpickerview.a;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the swatches with the initial colour marked; each colour the user taps goes to the
 * listener. The caller adds its own buttons.
 */
public class a extends AlertDialog {

    public a(Context context, int initialColor, ColorPickerView.b listener) {
        super(context);
        ColorPickerView picker = new ColorPickerView(context);
        picker.setColor(initialColor);
        picker.setOnColorChangedListener(listener);
        setView(picker);
    }
}
