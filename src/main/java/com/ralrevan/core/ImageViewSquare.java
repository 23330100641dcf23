/*
 * Keeps the usual ImageView measurement of the width, then forces the measured height to that same
 * width.
 */
package com.ralrevan.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as high as it is wide.
 */
public class ImageViewSquare extends ImageView {

    public ImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
