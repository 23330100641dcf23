/*
 * Scales the whole view with a pinch. Every touch event goes to a ScaleGestureDetector, whose
 * callback multiplies the running scale and applies it to the view's X and Y scale.
 */
package com.ralrevan.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen image that can be zoomed with a pinch, from its own size up to five times.
 */
public class TouchImageView extends ImageView {

    ScaleGestureDetector scaleDetector;
    /**
     * Current zoom factor; 1 means the view's own size.
     */
    float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running factor to between 1 and 5; a scale of 4 and a pinch factor of
                // 1.5 give 6, which is held at 5.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Claims every touch so that the detector keeps receiving the later events of a gesture.
        return true;
    }
}
