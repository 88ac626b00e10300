/*
 * A LinearLayout that, when built with attributes, inflates its own layout into itself and keeps
 * the commandText view; it claims every touch it receives.
 */
package com.melralor.honors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class Voluation extends LinearLayout {
    public Geometry vCommand;

    /**
     * No layout is inflated here, so vCommand stays null.
     */
    public Voluation(Context context) {
        super(context);
    }

    public Voluation(Context context, AttributeSet attrs) {
        super(context, attrs);
        //填充布局
        inflate(context, R.layout.vertex, this);
        vCommand = (Geometry) findViewById(R.id.commandText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
