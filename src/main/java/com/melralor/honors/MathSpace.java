/*
 * Layout container that inflates the drawing board layout into itself, but only when built with
 * attributes, as from XML.
 */
package com.melralor.honors;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MathSpace extends LinearLayout {
	
	
	public MathSpace(Context context) {
		super(context);
	}

	public MathSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.drwaingboard, this);
	}
	
}
