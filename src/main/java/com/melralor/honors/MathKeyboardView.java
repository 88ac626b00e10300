/*
 * Keyboard view that draws extra labels over some keys after the default drawing. Keys with codes
 * -10 to -13 get fixed green labels, and the shift and mode-change keys get one of two labels
 * depending on whether the key is on. Tab gets an arrow. Text size comes from Global.Density, so
 * that value must be set before the view is created.
 */
package com.melralor.honors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

public class MathKeyboardView extends KeyboardView {

    private Paint paint = new Paint();
    private float BigFont;

    public MathKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Global.Density is read only here, at construction; if it is still 0 the labels get text
        // size 0.
        BigFont = Global.Density * 14;
    }

    public MathKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        BigFont = Global.Density * 14;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        String[] str = new String[]{"文.", "Chr.", "符.", "Fun.", "⇩", "⇧", "英.", "希."};

        // The parent draws the keys first, so the labels here are painted on top.
        super.onDraw(canvas);
        Keyboard keyboard = getKeyboard();

        if (keyboard == null) {
            return;
        }

        List<Keyboard.Key> keys = keyboard.getKeys();

        if (keys != null && keys.size() > 0) {
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(BigFont);
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            for (Keyboard.Key k : keys) {

                // Centers text vertically: fmi.top is negative, so subtracting bottom and top and
                // halving puts the baseline in the middle of the key.
                int y = k.y + (k.height - fmi.bottom - fmi.top) / 2;
                int code = k.codes[0];

                switch (code) {
                    case -10://切换副键盘
                    case -11:
                    case -12:
                    case -13:
                        paint.setColor(0xff80f030);
                        // abs(code + 10) maps codes -10, -11, -12 and -13 to indexes 0 to 3 of
                        // str.
                        canvas.drawText(str[Math.abs(code + 10)], k.x + k.width / 2.0f, y, paint);
                        break;
                    case Keyboard.KEYCODE_MODE_CHANGE: //英文/希腊字母切换
                    case Keyboard.KEYCODE_SHIFT://CAPS大小状态切换
                        if (k.on) {
                            paint.setColor(0xff80f030);
                            // KEYCODE_SHIFT is -1 and KEYCODE_MODE_CHANGE is -2. abs(code + 1) * 2
                            // + 4 gives index 4 (on) or 5 (off) for shift, and 6 or 7 for mode
                            // change.
                            canvas.drawText(str[Math.abs(k.codes[0] + 1) * 2 + 4], k.x + k.width / 2.0f, y, paint);
                        } else {
                            paint.setColor(0xfff0f030);
                            canvas.drawText(str[Math.abs(k.codes[0] + 1) * 2 + 5], k.x + k.width / 2.0f, y, paint);
                        }
                        break;
                    case 9://Tab
                        paint.setColor(0xff80f030);
                        canvas.drawText("→|", k.x + k.width / 2.0f, y, paint);
                        break;
                }
            }
        }
    }
}
