// Stand-in for the colour picker's ColorPickerView: a grid of colour swatches that reports the tapped one.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

/**
 * Twelve hues around the colour wheel and six greys from black to white. Tapping a swatch marks
 * it and reports its colour to the listener.
 */
public class ColorPickerView extends GridLayout {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final int[] colors = new int[18];
    private OnColorChangedListener listener;

    /**
     * A fixed grid of eighteen swatches; the library's view picks any colour from hue and
     * saturation-value panels.
     */
    public ColorPickerView(Context context) {
        super(context);
        setColumnCount(6);
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(40 * density);
        int margin = Math.round(4 * density);
        for (int i = 0; i < colors.length; i++) {
            int grey = (i - 12) * 51;
            colors[i] = i < 12 ? Color.HSVToColor(new float[] {i * 30f, 1f, 1f}) : Color.rgb(grey, grey, grey);
            final int color = colors[i];
            View swatch = new View(context);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
            swatch.setOnClickListener(v -> {
                setColor(color);
                if (listener != null) {
                    listener.onColorChanged(color);
                }
            });
            addView(swatch);
        }
        setColor(Color.TRANSPARENT);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Marks the swatch of this colour, if there is one, without reporting it. */
    public void setColor(int color) {
        int stroke = Math.round(3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.length; i++) {
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(colors[i]);
            fill.setStroke(colors[i] == color ? stroke : 1, colors[i] == color ? Color.DKGRAY : Color.LTGRAY);
            getChildAt(i).setBackground(fill);
        }
    }
}
