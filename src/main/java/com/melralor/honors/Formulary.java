package com.melralor.honors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import androidx.appcompat.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Stack;

public class Formulary extends AppCompatEditText {

    private boolean Flicker = false;
    public Handler myHand;

    private int start = 0;
    private float touchDot = 0f;
    public TextView fx_view = null;
    public boolean isPolar = false;

    private Stack<FormatMark> mark = new Stack<>();

    public String ErrorMsg;

    public Formulary(Context context) {
        this(context, null);
    }

    private GestureDetector gestureScanner;

    public Formulary(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureScanner = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {

                Formulary.this.getText().clear();
                mark.clear();
                start = 0;
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

        });
    }

    public void Init() {
        setText("");
        start = 0;
    }

    public void SetCursor(int i) {
        if (i == -1)
            start = getText().toString().length();
        else
            start = i;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureScanner.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDot = event.getX();
            Flicker = true;
            invalidate();
        }

        return super.onTouchEvent(event);
    }


    // 光标退过制表符时，向前查找其所属的根号或对数，恢复格式标记
    private void CheckStep(String formula, int end) {
        int tabs = 0;
        char tmpC;
        for (int i = end - 1; i >= 0; i--) {
            tmpC = formula.charAt(i);
            if (tmpC == 0x09)
                tabs++;
            if (tmpC == 0x221a) {
                if (tabs == 2) {
                    mark.push(new FormatMark((char) 0x221a));
                    mark.peek().state = 1;
                } else if (tabs == 1) {
                    if (!mark.empty())
                        mark.peek().state = 0;
                } else
                    tabs -= 2;
            }
            if (tmpC == 0x33d2) {
                if (tabs == 1) {
                    mark.push(new FormatMark((char) 0x33d2));
                    break;
                } else
                    tabs--;
            }
        }
    }

    public void InputKey(int key, int codes[]) {
        Editable tmp = getText();
        String content = tmp.toString();

        switch (key) {
            case 40: // (
                tmp.insert(start, "()");
                mark.push(new FormatMark('('));
                start++;
                break;
            case 10017: // ∞
                tmp.insert(start, "∞");
                start++;
                break;
            case 10016: // π
                tmp.insert(start, "π");
                start++;
                break;
            case 10022: // γ
                tmp.insert(start, "γ");
                start++;
                break;
            case 10013:
                if (!mark.empty() && mark.peek().type == 0x05)
                    ErrorMsg = "此处不支持的格式！";
                else {
                    tmp.insert(start, "\u0005\u0006");
                    mark.push(new FormatMark((char) 0x05));
                    start++;
                }
                break;
            case 10023: // θ
                tmp.insert(start, "θ");
                start++;
                if (fx_view != null) {
                    fx_view.setText(" γ=");
                    isPolar = true;
                }
                break;
            case 10030: // √
                tmp.insert(start, "√\t\t");
                mark.push(new FormatMark((char) 0x221a));
                start++;
                break;
            case 13266: // ㏒
                if (start > 0 && content.charAt(start - 1) == 0x33d2)
                    break;
                tmp.insert(start, "㏒\t");
                mark.push(new FormatMark((char) 0x33d2));
                start++;
                break;
            case 91: // [
                tmp.insert(start, ";[,]");
                mark.push(new FormatMark('['));
                start += 2;
                break;
            case Keyboard.KEYCODE_DELETE: // DEL
                if (start <= 0)
                    break;
                switch (tmp.charAt(start - 1)) {
                    case '(':
                        if (content.substring(start - 1, start + 1).equals("()")) {
                            tmp.delete(start - 1, start + 1);
                            start--;
                            if (!mark.empty())
                                mark.pop();
                        }
                        break;
                    case ')':
                        start--;
                        mark.push(new FormatMark('('));
                        break;
                    case 0x05:
                        tmp.delete(start - 1, start + 1);
                        start--;
                        if (!mark.empty())
                            mark.pop();
                        break;
                    case 0x06:
                        start--;
                        mark.push(new FormatMark((char) 0x05));
                        break;
                    case '\t':
                        CheckStep(content, start);
                        start--;
                        break;
                    case 0x33d2:// log
                        if (content.substring(start - 1, start + 1).equals("㏒\t")) {
                            tmp.delete(start - 1, start + 1);
                            start--;
                            if (!mark.empty())
                                mark.pop();
                        }
                        break;
                    case 0x221a:// √
                        if (content.substring(start - 1, start + 2).equals("√\t\t")) {
                            tmp.delete(start - 1, start + 2);
                            start--;
                            if (!mark.empty())
                                mark.pop();
                        }
                        break;
                    case ',':
                        start--;
                        if (!mark.empty())
                            mark.peek().state = 0;
                        break;
                    case '[':
                        if (content.substring(start - 2, start + 2).equals(";[,]")) {
                            tmp.delete(start - 2, start + 2);
                            start -= 2;
                            if (!mark.empty())
                                mark.pop();
                        }
                        break;
                    case ']':
                        start--;
                        mark.push(new FormatMark('['));
                        mark.peek().state = 1;
                        break;
                    default:
                        tmp.delete(start - 1, start);
                        start--;
                }
                break;
            case 13: // OK
                myHand.obtainMessage(11, ErrorMsg).sendToTarget();
                break;
            case 120:
                tmp.insert(start, "x");
                start++;
                if (isPolar && fx_view != null) {
                    fx_view.setText(" y=");
                    isPolar = false;
                }
                break;
            case 9: // TAB
                if (mark.isEmpty())
                    break;

                FormatMark top = mark.peek();

                switch (top.type) {
                    case '(':
                        start = content.indexOf(')', start) + 1;
                        mark.pop();
                        break;
                    case (char) 0x33d2: // log
                        start++;
                        mark.pop();
                        break;
                    case (char) 0x05:
                        start = content.indexOf(0x06, start) + 1;
                        mark.pop();
                        break;
                    case (char) 0x221a:
                        if (top.state == 0)
                            top.state++;
                        else
                            mark.pop();
                        start++;
                        break;
                    case '[':
                        if (top.state == 0) {
                            top.state++;
                            start = content.indexOf(',', start) + 1;
                        } else {
                            mark.pop();
                            start = content.indexOf(']', start) + 1;
                        }
                        break;
                }
                break;

            default:
                tmp.insert(start, Character.toString((char) key));
                start++;
                break;

        }
        if (ErrorMsg != null) {
            myHand.obtainMessage(2, ErrorMsg).sendToTarget();
            ErrorMsg = null;
        }
    }


    public void Insert(CharSequence text) {
        getText().insert(start, text);
        start += text.length();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint tp = this.getPaint();
        tp.setStrokeWidth(2);
        tp.setColor(0xffffffff);

        String off = getText().toString();
        float textSize = tp.getTextSize();

        char tmpC;
        int tmpI;

        float cursorX = 10;
        float cursorY;
        boolean CursorOutSize = false;
        boolean inLog = false;
        boolean inRoot = false;

        float x = 10, y;

        Stack<PointF> roots = new Stack<>();

        // 计算字符串的上下边缘
        Paint.FontMetrics fm = tp.getFontMetrics();
        y = (int) (fm.bottom - fm.top);
        cursorY = y;

        for (int i = 0; i < off.length(); i++) {
            tmpC = off.charAt(i);
            boolean skip = false;

            // 处理平方根等功能响应
            switch (tmpC) {
                case 0x33d2: // ㏒
                    canvas.drawText("log", x, y, tp);
                    x += tp.measureText("log");
                    tp.setTextSize(textSize * 0.7f);
                    y += fm.bottom;
                    inLog = true;
                    skip = true;
                    break;

                case 0x221a: // 绘制根号 √
                    PointF t = new PointF();

                    if (off.indexOf(0x221a, i + 1) > 0) {
                        byte[] tabCount = new byte[off.length()];
                        tmpI = -1;

                        for (int j = i; j < off.length(); j++) {
                            if (off.charAt(j) == 0x221a) {
                                tmpI++;
                                tabCount[tmpI] = 0;
                                if (t.y < tmpI * 3)
                                    t.y = tmpI * 3;
                            }

                            if (off.charAt(j) == 0x09) {
                                tabCount[tmpI]++;
                                if (tabCount[tmpI] == 2)
                                    tmpI--;
                                if (tmpI == -1)
                                    break;
                            }
                        }
                    }

                    canvas.drawText("√", x, y, tp);

                    t.x = x + tp.measureText("√");
                    roots.push(t);
                    tp.setTextSize(textSize * 0.7f);

                    Paint.FontMetrics fm2 = tp.getFontMetrics();
                    x += tp.measureText("n") * 0.2f;
                    y = (fm.bottom - fm.top - fm2.ascent) / 2f;
                    inRoot = true;
                    skip = true;
                    break;

                case 0x05:
                    tp.setTextSize(textSize * 0.7f);

                    y = (fm.bottom - fm.top) / 2f + fm.bottom;
                    if (i == start - 1) {
                        cursorY = y;
                        cursorX = x;
                    }
                    skip = true;
                    break;

                case 0x06:
                    if (i == start - 1) {
                        cursorY = (int) (fm.bottom - fm.top);
                        cursorX = x;
                    }

                    tp.setTextSize(textSize);
                    y = (int) (fm.bottom - fm.top);

                    skip = true;
                    break;

                case 0x09:
                    if (inLog) {
                        tp.setTextSize(textSize);
                        y = (int) (fm.bottom - fm.top);
                        inLog = false;
                    } else if (!roots.isEmpty()) {
                        if (inRoot) {
                            tp.setTextSize(textSize);
                            x = roots.peek().x;
                            y = (int) (fm.bottom - fm.top);
                            inRoot = false;
                        } else {
                            PointF t2 = roots.pop();
                            canvas.drawLine(t2.x, fm.bottom * 2 - t2.y, x, fm.bottom * 2
                                    - t2.y, tp);
                        }
                    }
                    skip = true;
                    break;
            }

            if (!skip) {
                String glyph = String.valueOf(tmpC);
                canvas.drawText(glyph, x, y, tp);

                tmpI = (int) tp.measureText(glyph);
                x += tmpI;
            }

            if (touchDot > 0 && x >= touchDot) {
                start = i + 1;
                cursorX = x;
                cursorY = y;
                touchDot = 0f;
                mark.clear();
            }

            if (i == start - 1) {
                cursorX = x;
                cursorY = y;
                if (tp.getTextSize() != textSize)
                    CursorOutSize = true;
            }
        }

        if (touchDot > 0) {
            start = off.length();
            cursorX = x;
            cursorY = y;
            touchDot = 0f;
            mark.clear();
        }
        // 绘制闪烁却不影响串输出的光标
        if (Flicker) {
            Flicker = false;
            tp.setColor(0xffffa080);

            if (CursorOutSize) {
                canvas.drawRect(cursorX, (int) (cursorY - textSize / 2), cursorX + 3,
                        cursorY + 10, tp);
            } else
                canvas.drawRect(cursorX, (int) (cursorY - textSize), cursorX + 3,
                        cursorY + 10, tp);
        } else {
            Flicker = true;
        }

        tp.setTextSize(textSize);
    }
}
