/*
 * A ScrollView whose height can be pinned from outside: when viewHeight is positive, onMeasure
 * swaps the parent's height spec for an EXACTLY spec of that many pixels, and at zero or below the
 * parent's spec passes through unchanged.
 */
package com.melralor.honors;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class KeyboardScroll extends ScrollView {
    public int viewHeight = 0;

    public KeyboardScroll(Context context) {
        super(context);
    }

    public KeyboardScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewHeight 大于 0 时用它替代高度参数
        int newHeightMeasureSpec = heightMeasureSpec;
        if (viewHeight > 0) {
            // EXACTLY makes the view take viewHeight whatever room the parent offers.
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

}
