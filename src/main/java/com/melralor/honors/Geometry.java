/*
 * Acts as the command line of a geometry view: keys from a custom keyboard arrive through
 * InputKey, which inserts command templates, edits around brackets or, on Enter, hands the whole
 * line to RunCommand. RunCommand parses the line and does one of three things: it reshapes the
 * current mesh, changes vertices through the VertexManage given to setManager, or records a
 * relation in Nexus. When it returns a result string, InputKey appends that string to the text.
 * Values the user sees are stored coordinates multiplied by Zoom / 0.3, and input values are
 * divided by the same factor. Errors are parked in ErrorMsg and posted once through myHand at the
 * end of InputKey, so setManager and myHand must both be set before keys arrive.
 */
package com.melralor.honors;

import android.content.Context;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Geometry extends AppCompatEditText {
    /**
     * Holds at most one pending message. RunCommand and its helpers assign it, and InputKey posts
     * it as message 0 to myHand and then resets it to null. Several branches test it for null to
     * skip work after an earlier helper failed.
     */
    private String ErrorMsg = null;

    private GestureDetector gestureScanner;
    public Handler myHand;

    /**
     * Source of the drawing's vertices (draw.Vertexs), the current vertex (CurrentV), mesh
     * (CurrentM), faces (CurrentF, CurrentF2) and Zoom. Almost every method dereferences it, so it
     * must be set before use.
     */
    public VertexManage ManageV;
    private HashMap<String, Vertex> Variables = new HashMap<>();
    /**
     * Receives every relation command (angle, length, perpendicular, parallel, shade, lines,
     * membership) and is rebuilt whenever setManager is called.
     */
    public Nexus nexus;

    private Context mycontext;

    /**
     * Fill flag set by key -99 and copied into each mesh that DrawShape later builds.
     */
    private boolean isFace = false;

    /**
     * Only the two-argument constructor sets mycontext and gestureScanner, and onTouchEvent and
     * the error_0001/error_0002 paths use them.
     */
    public Geometry(Context context) {
        super(context);
    }

    public Geometry(Context context, AttributeSet attrs) {
        super(context, attrs);
        mycontext = context;
        // Every touch is fed to this detector in onTouchEvent before the caret logic runs. Only
        // onFling adds behaviour; the other overrides just call the base class.
        gestureScanner = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            // velocityX is in pixels per second, and only the horizontal speed is tested, so a
            // fast vertical swipe does not clear the field.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                //快速横向滑动清空输入
                if (Math.abs(velocityX) >= 2000)
                    getText().clear();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    /**
     * Must run before any key or command, because it creates the Nexus that all relation commands
     * write to and binds it to this manager.
     */
    public void setManager(VertexManage vm) {
        ManageV = vm;
        nexus = new Nexus(ManageV);
        nexus.ErrorMsg = ErrorMsg;
    }


    /**
     * On finger-up, works out which character boundary lies under the touch and moves the caret
     * there, without using the framework's own hit testing. evx adds getScrollX so that the
     * position is measured in text coordinates when the line is scrolled. A touch left of the text
     * puts the caret at 0, and a touch past the end keeps it at the end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureScanner.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float evx = event.getX() + getScrollX();
            float x = 0F;
            int b = 0, c;
            Paint paint = getPaint();
            CharSequence text = this.getText();
            int length = text.length();
            //求得全部文本的长度
            float fullWidth = paint.measureText(text, 0, length);
            if (evx <= 0) {
                length = 0;
            } else if (evx < fullWidth) {
                // Narrows a window [b, length) whose left edge is at pixel x and right edge at
                // fullWidth. A touch right of the window shifts it right by its size c, and a
                // touch left of it shifts it left. A touch inside halves it. For example, take
                // "abcd" with 10 px per character and a touch at 25: the steps give [0,2), [2,4),
                // [2,3) and then c = 0, which ends the loop with the caret at 2, before 'c'.
                while (true) {
                    //循环缩小文本
                    c = length - b;
                    //小于已全选的文本，继续选下个文本
                    if (fullWidth < evx) {
                        b = length;
                        length += c;
                        if (length >= text.length())
                            length = text.length();
                        x = fullWidth;
                        fullWidth += paint.measureText(text, b, length);
                    }
                    //大于已全选的文本按比例选文本
                    else if (evx < x) {
                        length = b;
                        b -= c;
                        if (b < 0) b = 0;
                        fullWidth = x;
                        x -= paint.measureText(text, b, length);
                    }
                    //正常范围选个字符出来
                    else {
                        c = c / 2;
                        length = b + c;
                        fullWidth = x + paint.measureText(text, b, length);
                    }
                    // The loop ends once the halving leaves an empty window (c reaches 0), and
                    // length then equals b, the index of the boundary left of the touch.
                    if (b >= length) break;
                }
            }
            setSelection(length);
        }
        // The base handler runs while the input type is TYPE_NULL, so TextView does not treat the
        // touch as the start of text editing. The saved type is restored right after, and
        // returning true consumes the event either way.
        int t = getInputType();
        setInputType(InputType.TYPE_NULL);
        super.onTouchEvent(event);
        setInputType(t);
        return true;
    }


    /**
     * When two different edges are selected and which is 0, writes an angle such as "∠abc" with
     * the vertex the edges share in the middle. The first three branches find that vertex by
     * comparing end indices. Any other pairing takes the last branch, which puts CurrentF.i1 in
     * the middle. Nothing changes when the view is hidden or either edge is missing.
     */
    public void Selected(int which) {
        if (!this.isShown()) return;
        String text;
        if (ManageV.CurrentF != ManageV.CurrentF2 && which == 0 && ManageV.CurrentF != null && ManageV.CurrentF2 != null) {
            if (ManageV.CurrentF.i0 == ManageV.CurrentF2.i0)
                text = "∠" + ManageV.draw.Vertexs.get(ManageV.CurrentF.i1).name + ManageV.draw.Vertexs.get(ManageV.CurrentF.i0).name + ManageV.draw.Vertexs.get(ManageV.CurrentF2.i1).name;
            else if (ManageV.CurrentF.i0 == ManageV.CurrentF2.i1)
                text = "∠" + ManageV.draw.Vertexs.get(ManageV.CurrentF.i1).name + ManageV.draw.Vertexs.get(ManageV.CurrentF.i0).name + ManageV.draw.Vertexs.get(ManageV.CurrentF2.i0).name;
            else if (ManageV.CurrentF.i1 == ManageV.CurrentF2.i0)
                text = "∠" + ManageV.draw.Vertexs.get(ManageV.CurrentF.i0).name + ManageV.draw.Vertexs.get(ManageV.CurrentF.i1).name + ManageV.draw.Vertexs.get(ManageV.CurrentF2.i1).name;
            else
                text = "∠" + ManageV.draw.Vertexs.get(ManageV.CurrentF.i0).name + ManageV.draw.Vertexs.get(ManageV.CurrentF.i1).name + ManageV.draw.Vertexs.get(ManageV.CurrentF2.i0).name;
            setText(text);
            setSelection(text.length());
        }
    }

    /**
     * Inserts at the selection start, so any selected text is kept rather than replaced.
     */
    public void Insert(CharSequence text) {
        int caret = getSelectionStart();
        this.getText().insert(caret, text);
    }

    /**
     * Dispatches one key from the custom keyboard. Keys -110 and below draw preset shapes, -99
     * sets filling, -100 to -107 insert command templates, and DEL, 9 (tab), 13 (carriage return)
     * and 40 ('(') have bracket-aware handling. Any other code is inserted as the char with that
     * value. modifiers is only read for key -99.
     */
    public void  InputKey(int keyCode, int[] modifiers) {
        Editable text = this.getText();
        String StrText = text.toString();
        int caret = getSelectionStart();
        // Every preset shape key is -110 or lower and goes straight to DrawShape with null
        // parameters, which also writes the matching command text.
        if (keyCode <= -110) {
            DrawShape(keyCode, null);
        } else {
            switch (keyCode) {
                // modifiers[0] == 1 turns filling on and any other value turns it off. The flag is
                // stored for later shapes and applied at once to the current mesh if there is one,
                // and that mesh is rebuilt at the current Zoom.
                case -99://是否填充面
                    isFace = (modifiers[0] == 1);
                    Mesh m = ManageV.CheckCurrent();
                    if (m != null) {
                        m.isFace = isFace;
                        m.CreateModel(ManageV.Zoom);
                        myHand.obtainMessage(12).sendToTarget();
                    }
                    break;
                case -100:
                    // Each template is a command letter followed by "()"; the caret is placed at
                    // caret + 2, between the brackets, so point names can be typed straight in.
                    text.insert(caret, "M()");
                    setSelection(caret + 2);
                    break;
                case -101:
                    text.insert(caret, "R()");
                    setSelection(caret + 2);
                    break;
                case -102:
                    text.insert(caret, "P()");
                    setSelection(caret + 2);
                    break;
                case -103:
                    text.insert(caret, "L()");
                    setSelection(caret + 2);
                    break;
                case -104:
                    text.insert(caret, "S()");
                    setSelection(caret + 2);
                    break;
                case -105:
                    text.insert(caret, "V()");
                    setSelection(caret + 2);
                    break;
                case -106:
                    text.insert(caret, "H()");
                    setSelection(caret + 2);
                    break;
                case -107:
                    text.insert(caret, "N()");
                    setSelection(caret + 2);
                    break;
                // Backspace steps over a closing bracket instead of deleting it. Backspace right
                // after '(' removes both '(' and the next char, so "M(|)" becomes "M". Otherwise
                // it deletes one char, and nothing happens at position 0.
                case Keyboard.KEYCODE_DELETE://DEL key
                    if (caret > 0) {
                        if (text.charAt(caret - 1) == ')')
                            setSelection(caret - 1);
                        else if (text.charAt(caret - 1) == '(')
                            text.delete(caret - 1, caret + 1);
                        else
                            text.delete(caret - 1, caret);
                    }
                    break;
                // Tab jumps the caret just past the next ')' at or after it, which moves from one
                // argument list to the next. The caret stays put when no ')' follows.
                case 9:
                    caret = StrText.indexOf(')', caret);
                    if (caret >= 0)
                        setSelection(caret + 1);
                    break;
                // Enter runs the whole line, not just the text before the caret. Any returned
                // result, such as "=(1.000, 2.000)", is appended to the line. An exception from
                // RunCommand replaces any message with a generic one. The caret then goes to the
                // end, and message 12 is posted even when the line failed.
                case 13:
                    if (!StrText.isEmpty()) {
                        try {
                            StrText = RunCommand(StrText);
                            text.append(StrText);
                        } catch (Exception ex) {
                            ErrorMsg = "错误的命令或参数！";
                        }
                        setSelection(text.length());
                        myHand.obtainMessage(12).sendToTarget();
                    }
                    break;
                // An opening bracket always comes with its closing partner, with the caret placed
                // between the two, which is what the DEL and tab handling rely on.
                case 40:
                    text.insert(caret, "()");
                    setSelection(caret + 1);
                    break;
                // The key code is cast to a char, so letters, digits and symbols such as '∠', '∈'
                // or '⊥' arrive as their code points.
                default:
                    text.insert(caret, Character.toString((char) keyCode));
                    break;
            }
        }
        // Runs after every key, so a message set anywhere in this call, including inside
        // RunCommand or DrawShape, is shown once and then cleared.
        if (ErrorMsg != null) {
            myHand.obtainMessage(0, ErrorMsg).sendToTarget();
            ErrorMsg = null;
        }
    }

    /**
     * Sets the model type and parameters of the mesh from CheckCurrent. array is null when a preset
     * key was pressed: default parameters are used and the matching command text is written to the
     * field so it can be edited and run again. Non-null arrays come from RunCommand, which has
     * already checked their size.
     */
    private void DrawShape(int shape, ArrayList<Float> array) {

        // m is dereferenced without a check, so CheckCurrent must supply a mesh whenever a shape
        // key is pressed or a shape command runs.
        Mesh m = ManageV.CheckCurrent();
        float Zoom = ManageV.Zoom;
        m.isFace = isFace;
        switch (shape) {
            case -110:
                m.ModelID = 0;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                } else {
                    m.param[0] = 3;
                    m.param[1] = 1;
                    // Each preset text uses the same "Name(a , b)" form that RunCommand accepts.
                    // getValue trims the spaces around each number, so pressing Enter on this text
                    // redraws the same shape.
                    setText("Polygon(3 , 1.0)");
                }
                break;
            case -111:
                m.ModelID = 1;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                    m.param[2] = array.get(2);
                } else {
                    m.param[0] = 1;
                    m.param[1] = 0;
                    m.param[2] = 360;
                    setText("Circle(1 , 0 , 360)");
                }
                break;
            case -112:
                m.ModelID = 2;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                } else {
                    m.param[0] = 2;
                    m.param[1] = 1;
                    setText("Ellipse(2 , 1)");
                }
                break;
            case -113:
                m.ModelID = 3;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                    m.param[2] = array.get(2);
                } else {
                    m.param[0] = m.param[1] = m.param[2] = 1;
                    setText("Cube(1 , 1 , 1)");
                }
                break;
            case -114:
                m.ModelID = 4;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                } else {
                    m.param[0] = 1;
                    m.param[1] = 0;
                    setText("Globe(1 , 0)");
                }
                break;
            case -115:
                m.ModelID = 5;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                    m.param[2] = array.get(2);
                } else {
                    m.param[0] = 3;
                    m.param[1] = 2;
                    m.param[2] = 1;
                    setText("Ellipsoid(3 , 2 , 1)");
                }
                break;
            case -116:
                m.ModelID = 6;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                    m.param[2] = array.get(2);
                    m.param[3] = array.get(3);
                } else {
                    m.param[0] = 3;
                    m.param[1] = m.param[2] = m.param[3] = 1;
                    setText("Pyramid(3 , 1 , 1 , 1)");
                }
                break;
            case -117:
                m.ModelID = 7;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                    m.param[2] = array.get(2);
                } else {
                    m.param[0] = m.param[1] = m.param[2] = 1;
                    setText("Cone(1 , 1 , 1)");
                }
                break;
            case -118:
                m.ModelID = 8;
                if (array != null) {
                    m.param[0] = array.get(0);
                    m.param[1] = array.get(1);
                    m.param[2] = array.get(2);
                } else {
                    m.param[0] = 3;
                    m.param[1] = 1;
                    m.param[2] = 1;
                    setText("Mobius(3 , 1 , 1)");
                }
                break;
        }
        // Runs for every shape: the mesh gets a new random colour, is focused and is rebuilt at
        // the current Zoom, and then message 12 is posted.
        m.RandomColor();
        m.focus = true;
        m.CreateModel(Zoom);
        myHand.obtainMessage(12).sendToTarget();
    }

    /**
     * Interprets one command line and returns text to append, which is "" unless a value was
     * measured. The branches are tested in a fixed order: '=', then '(', then the relation
     * symbols, then '-', '+' and '∈', then a bare point name, and finally a plain list of names.
     * The order matters. For example, "Move(-1,0,0)" contains '-' but is caught by the '(' test
     * first, and "ab=3" is an assignment even though it is also a list of names.
     */
    public String RunCommand(String cmd) {
        Vertex v;
        int cLength = cmd.length();
        //(*)指定角度或线段长度
        if (cmd.indexOf('=') >= 0) {
            double x;
            int i1 = cmd.indexOf('=');
            // "∠abc=30°15'" takes the names between '∠' and '=' and reads the angle with GetAngle,
            // here 30.25°, which is converted to radians for nexus. Exactly three points are
            // required.
            if (cmd.charAt(0) == ('∠')) {
                ArrayList<Vertex> vs = CutVariable(cmd.substring(1, i1));
                if (vs == null)
                    return "";
                if (vs.size() == 3) {
                    x = GetAngle(cmd.substring(i1 + 1)) * Math.PI / 180;
                    if (ErrorMsg == null)
                        nexus.Add('\u2220', x, vs);
                } else
                    ErrorMsg = "请用∠abc这样的形式表示一个角!";
            } else {
                // "ab=3" records a length of 3.0 for the segment through two points. Any other
                // number of names returns quietly. CutVariable has already set a message for an
                // unknown name.
                ArrayList<Vertex> vs = CutVariable(cmd.substring(0, i1));
                if (vs == null || vs.size() != 2) return "";
                try {
                    x = Float.valueOf(cmd.substring(i1 + 1));
                    if (ErrorMsg == null)
                        nexus.Add('L', x, vs);
                } catch (NumberFormatException ex) {
                    ErrorMsg = "数据格式错误！";
                }
            }
        }
        //(*)执行命令字
        else if (cmd.indexOf('(') >= 0) {
            // Requires at least one char of name before '(' and the first ')' to be the last char,
            // so "M(a)b" and "(a)" are rejected.
            int i0 = cmd.indexOf('(');
            int c0 = cmd.indexOf(')');
            if (i0 < 1 || c0 != (cLength - 1)) {
                ErrorMsg = "命令行数据格式错误！";
                return "";
            }
            // Re converts stored coordinates to displayed ones. With Zoom 0.6, Re is 2, so a
            // stored x of 1.5 is shown as 3.000 and an entered 3 is stored as 1.5.
            double Re = ManageV.Zoom / 0.3;
            // A non-null list means every comma-separated argument parsed as a number, which
            // selects the numeric commands. An empty argument list, or any name such as "P(a)",
            // gives null and falls through to the point-name commands below.
            ArrayList<Float> array = getValue(cmd.substring(i0 + 1, c0));
            String k;
            if (array != null) {
                // Negative arguments are rejected for the shapes; Move and point coordinates take
                // either sign.
                for (int i = 0; i < array.size(); i++)
                    if (array.get(i) < 0 && !cmd.startsWith("Move(") && !IsVariable(cmd.substring(0, i0))) {
                        ErrorMsg = "参数不能为负!";
                        return "";
                    }
                // Every shape name needs an exact argument count and returns "" whether it drew or
                // only set the "missing parameters" message.
                switch (cmd.substring(0, i0)) {
                    case "Mobius":
                        if (array.size() == 3)
                            DrawShape(-118, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Ellipsoid":
                        if (array.size() == 3)
                            DrawShape(-115, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Globe":
                        if (array.size() == 2)
                            DrawShape(-114, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Cube":
                        if (array.size() == 3)
                            DrawShape(-113, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Pyramid":
                        if (array.size() == 4)
                            DrawShape(-116, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Cone":
                        if (array.size() == 3)
                            DrawShape(-117, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Circle":
                        if (array.size() == 3)
                            DrawShape(-111, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Ellipse":
                        if (array.size() == 2)
                            DrawShape(-112, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    case "Polygon":
                        if (array.size() == 2)
                            DrawShape(-110, array);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    // Offsets are converted from displayed to stored units by dividing by Re and
                    // applied to the current mesh.
                    case "Move":
                        if (array.size() == 3)
                            ManageV.CurrentM.Move((float) (array.get(0) / Re), (float) (array.get(1) / Re), (float) (array.get(2) / Re));
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                    // The three angles are in degrees and converted to radians before Rotate.
                    // Negative angles are already rejected by the sign check above.
                    case "Rotate":
                        if (array.size() == 3)
                            ManageV.CurrentM.Rotate(array.get(0) * Math.PI / 180f,
                                    array.get(1) * Math.PI / 180f,
                                    array.get(2) * Math.PI / 180f);
                        else
                            ErrorMsg = "缺少绘制参数！";
                        return "";
                }
                // "a(1,2)" or "a(1,2,3)" sets the coordinates of the point named a, creating it if
                // no such point exists. Either way the point ends up locked. Two coordinates give
                // z = 0, and any other count uses the error_0001 string.
                k = cmd.substring(0, i0);
                if (IsVariable(k)) {
                    Vertex mv = ManageV.draw.GetbyNameV(k);
                    if (array.size() == 2)
                        v = new Vertex(array.get(0), array.get(1), 0);
                    else if (array.size() == 3)
                        v = new Vertex(array.get(0), array.get(1), array.get(2));
                    else {
                        ErrorMsg = mycontext.getString(R.string.error_0001);
                        return "";
                    }
                    // The point is passed 1.0 / Re, the same factor Move divides by, because
                    // coordinates are entered in displayed units.
                    v.Zoom(1.0 / Re);
                    if (mv == null) {
                        v.name = k;
                        v.Locked = true;
                        ManageV.AddVertex(v);
                    } else {
                        mv.moveTo(v);
                        mv.Locked = true;
                    }
                } else
                    ErrorMsg = "未定义的函数或命令格式错误！";
                return "";
            }
            // From here the arguments are point names. An empty bracket gives an empty list, which
            // selects each command's "current object" form.
            ArrayList<Vertex> vs = CutVariable(cmd.substring(i0 + 1, c0));
            if (vs == null) return "";//an undefined name: CutVariable's message is shown
            switch (cmd.substring(0, i0)) {
                // "P()" reports the current vertex and "P(a)" reports point a, in displayed units
                // to three decimals. The z part is omitted when z is exactly 0.
                case "P":
                    if (vs.size() == 0) {
                        v = ManageV.CurrentV;
                    } else
                        v = (vs != null) ? vs.get(0) : null;
                    if (v != null)
                        if (v.z == 0)
                            return String.format(Locale.getDefault(), "=(%.3f, %.3f)", v.x * Re, v.y * Re);
                        else
                            return String.format(Locale.getDefault(), "=(%.3f, %.3f, %.3f)", v.x * Re, v.y * Re, v.z * Re);
                    else
                        ErrorMsg = "无当前选中点！";
                    return "";
                case "L":
                    // Without points, gives the perimeter of the current parametric mesh (Type 1)
                    // from its param array. For Type 2 with a fun_x starting with '∫', the text
                    // "L=" + fun_x is handed to huahua.Comput.
                    if (vs.size() == 0) {
                        if (ManageV.CurrentM != null) {
                            if (ManageV.CurrentM.Type == 1) {
                                float p[] = ManageV.CurrentM.param;
                                double lo = 0F;
                                switch (ManageV.CurrentM.ModelID) {
                                    // For example, r = 1 over the full 0 to 360 gives 2π, about
                                    // 6.2832.
                                    case 1: // Circle
                                        // For a circle the full-turn case gives 2πr; otherwise arc
                                        // plus two radii, r·2 + r·Δ with Δ in radians (the
                                        // parameters are degrees). For example r = 1 and Δ = 90
                                        // gives 2 + π/2.
                                        if ((p[2] - p[1]) == 360)
                                            lo = 2 * Math.PI * p[0];
                                        else
                                            lo = p[0] * 2 + p[0] * Math.toRadians(p[2] - p[1]);
                                        break;
                                    // Uses 2π times the shorter semi-axis plus four times the
                                    // difference of the semi-axes. For example, 2 and 1 give 2π +
                                    // 4, about 10.2832.
                                    case 2: // Ellipse
                                        if (p[0] > p[1])
                                            lo = 2 * Math.PI * p[1] + 4 * (p[0] - p[1]);
                                        else
                                            lo = 2 * Math.PI * p[0] + 4 * (p[1] - p[0]);
                                        break;
                                    // Sum of all twelve edges: 1, 1, 1 gives 12.
                                    case 3: // Cube
                                        lo = 4 * (p[0] + p[1] + p[2]);
                                        break;
                                    // The number of sides times the side length: Polygon(3 , 1.0)
                                    // gives 3.
                                    case 0: // Polygon
                                        lo = p[0] * p[1];
                                        break;
                                    // The message is set but lo stays 0, so "=0.0000" is still
                                    // returned and the message is shown alongside it.
                                    default:
                                        ErrorMsg = "公式未定义！";
                                        break;
                                }
                                return String.format(Locale.getDefault(), "=%.4f", lo);
                            }
                            else if (ManageV.CurrentM.Type == 2) {
                                if (ManageV.CurrentM.fun_x.charAt(0) == '∫') {
                                    return huahua.Comput("L=" + ManageV.CurrentM.fun_x);
                                } else
                                    ErrorMsg = "不支持的计算方法！";
                            }
                        }else
                            ErrorMsg="缺省参数时需要指定当前计算对象！";
                    } else if (i0 + 2 <= c0) {
                        if (ErrorMsg == null) {
                            float x = 0F;
                            // Sums the distances between consecutive listed points and scales the
                            // total by Re, so "L(abc)" is |ab| + |bc|. A single point only sets a
                            // message.
                            if (vs.size() >= 2) {
                                for (int i = 0; i < vs.size() - 1; i++)
                                    x += Mesh.Interval(vs.get(i), vs.get(i + 1));
                                return String.format(Locale.getDefault(), "=%.4f", x * Re);
                            } else
                                ErrorMsg = "变量点错误！";
                        }
                    } else
                        ErrorMsg = "线段必须至少指定两个点！";
                    return "";
                case "S":
                    // Without points, gives the surface area of the current parametric mesh from
                    // param. ModelIDs with no case here, such as 8, return "=0.0000".
                    if (vs.size() == 0) {
                        if (ManageV.CurrentM != null) {
                            if (ManageV.CurrentM.Type == 1) {
                                float param[] = ManageV.CurrentM.param;
                                double s = 0;
                                switch (ManageV.CurrentM.ModelID) {
                                    case 7: // Cone
                                        // Two radii and a height: the side area π(r1 + r2)·slant
                                        // plus both end discs. Cone(1 , 1 , 1) gives 2π + 2π,
                                        // about 12.5664.
                                        s = Math.PI * (param[0] + param[1]) * Math.sqrt((param[0] - param[1]) * (param[0] - param[1]) + param[2] * param[2]) + Math.PI * param[0] * param[0] + Math.PI * param[1] * param[1];
                                        break;
                                    case 3: // Cube
                                        s = 2 * (param[0] * param[1] + param[1] * param[2] + param[0] * param[2]);
                                        break;
                                    case 5: // Ellipsoid
                                        // For a = b = c = 1 the root is √(3 + 3/3) = 2, giving 4π,
                                        // the area of a unit sphere.
                                        s = 2 * Math.PI * Math.sqrt((param[0] * param[0] * param[1] * param[1] + param[1] * param[1] * param[2] * param[2]
                                                + param[0] * param[0] * param[2] * param[2] +
                                                (param[0] * param[0] * param[1] * param[2] + param[0] * param[1] * param[1] * param[2] + param[0] * param[1] * param[2] * param[2]) / 3));
                                        break;
                                    case 2: // Ellipse
                                        s = Math.PI * param[0] * param[1];
                                        break;
                                    case 1: // Circle
                                        // Sector area r²·Δ/2 with Δ in radians: r = 1 over 0 to
                                        // 360 gives π.
                                        s = param[0] * param[0] * Math.toRadians(param[2] - param[1]) / 2;
                                        break;
                                    case 6: // Pyramid
                                        // param[0] is the side count, param[1] the height and
                                        // param[2], param[3] the side lengths of the two regular
                                        // bases. The result is the slanted faces plus both bases.
                                        s = (param[2] + param[3]) * param[0] / 2 * Math.sqrt((param[2] - param[3]) * (param[2] - param[3]) + param[1] * param[1]) + (param[2] * param[2] + param[3] * param[3]) / (Math.tan(Math.PI / param[0]) * 4) * param[0];
                                        break;
                                    case 0: // Polygon
                                        // Area of a regular n-gon, n·s² / (4·tan(π/n)): a square
                                        // of side 1 gives 1.
                                        s = param[1] * param[1] / (Math.tan(Math.PI / param[0]) * 4) * param[0];
                                        break;
                                    case 4: // Globe
                                        // With param[1] = 0 the last two terms vanish, leaving the
                                        // full sphere 4πr².
                                        s = 4 * Math.PI * param[0] * param[0] - 2 * Math.PI * param[0] * param[1] + Math.PI * param[1] * (2 * param[0] - param[1]);
                                        break;
                                }
                                return String.format(Locale.getDefault(), "=%.4f", s);
                            }
                            else if (ManageV.CurrentM.Type == 2) {
                                if (ManageV.CurrentM.fun_x.charAt(0) == '∫') {
                                    return huahua.Comput("S=" + ManageV.CurrentM.fun_x);
                                }
                                else
                                    ErrorMsg="不支持的计算方法！";
                            }
                            else
                                ErrorMsg="指定的对象不是模型";
                        }else
                            ErrorMsg="缺省时需要在坐标空间指定要计算的对象！";
                    } else if (vs.size() >= 3) {
                        if (ErrorMsg == null) {
                            double x = 0D;
                            int l = vs.size();
                            Vertex c = vs.get(l - 1);
                            c = new Vertex((float) (c.x * Re), (float) (c.y * Re), (float) (c.z * Re));
                            // Splits the polygon into a fan anchored at the last point: "S(abcd)"
                            // adds triangles abd and bcd. Every point is first scaled by Re, so
                            // the result is in displayed units.
                            for (int i = 0; i < l - 2; i++) {
                                x += Mesh.GetTriangleArea(new Vertex((float) (vs.get(i).x * Re), (float) (vs.get(i).y * Re), (float) (vs.get(i).z * Re)),
                                        new Vertex((float) (vs.get(i + 1).x * Re), (float) (vs.get(i + 1).y * Re), (float) (vs.get(i + 1).z * Re)), c);
                            }
                            return String.format(Locale.getDefault(), "=%.4f", x);
                        }
                    } else
                        ErrorMsg = "计算面积必须至少指定三个点!";
                    return "";
                case "V":
                    // Without points, gives the volume of the current parametric mesh. Polygon,
                    // Circle, Ellipse and Mobius have no case and return "=0.0000".
                    if (vs.size() == 0) {
                        if (ManageV.CurrentM != null) {
                            if (ManageV.CurrentM.Type == 1) {
                                float[] param = ManageV.CurrentM.param;
                                double vol = 0;
                                switch (ManageV.CurrentM.ModelID) {
                                    case 7: // Cone
                                        // Frustum volume πh(r1² + r2² + r1·r2)/3 with h =
                                        // param[2]. The default 1, 1, 1 gives π.
                                        vol = Math.PI * param[2] * (param[0] * param[0] + param[1] * param[1] + param[0] * param[1]) / 3;
                                        break;
                                    case 3: // Cube
                                        vol = param[0] * param[1] * param[2];
                                        break;
                                    case 5: // Ellipsoid
                                        vol = 4 * Math.PI * param[0] * param[1] * param[2] / 3;
                                        break;
                                    case 4: // Globe
                                        // Cap volume πh²(3r − h)/3 with cap height h = 2r −
                                        // param[1]. param[1] = 0 gives the full ball, 4πr³/3.
                                        vol = (Math.PI * (2 * param[0] - param[1]) * (2 * param[0] - param[1])) * (3 * param[0] - (2 * param[0] - param[1])) / 3;
                                        break;
                                    case 6: // Pyramid
                                        // Volume of a regular n-gon frustum. Sides 1 and 1 on a
                                        // square with height 1 give 4·1·3 / (12·tan(π/4)) = 1.
                                        vol = param[0] * param[1] * (param[2] * param[2] + param[3] * param[3] + param[2] * param[3]) / (12 * Math.tan(Math.PI / param[0]));
                                        break;
                                }
                                return String.format(Locale.getDefault(), "=%.4f", vol);
                            }
                            else if (ManageV.CurrentM.Type == 2) {
                                if (ManageV.CurrentM.fun_x.charAt(0) == '∫') {
                                    return huahua.Comput("V=" + ManageV.CurrentM.fun_x);
                                } else
                                    ErrorMsg = "不支持的计算方法！";
                            }
                            else
                                ErrorMsg = "指定的对象不是模型";
                        }else
                            ErrorMsg="缺省参数时需要指定当前计算对象！";
                    } else if (vs.size() >= 4) {
                        ArrayList<Vertex> nv = new ArrayList<Vertex>();
                        float f = (float) Re;
                        for (int i = 0; i < vs.size(); i++)
                            nv.add(new Vertex(vs.get(i).x * f, vs.get(i).y * f, vs.get(i).z * f));
                        double x = 0D;
                        // Sums tetrahedra that all share the first two points: "V(abcde)" adds
                        // (a,b,c,d) and (a,b,d,e).
                        for (int i = 2; i < nv.size() - 1; i++)
                            x += Mesh.GetPyramid(nv.get(0), nv.get(1), nv.get(i), nv.get(i + 1));
                        return String.format(Locale.getDefault(), "=%.4f", x);
                    } else
                        ErrorMsg = "计算锥体必须至少指定四个点!";
                    return "";
                case "H":
                    // Needs a comma past position 1 of the whole line, so "H(a,b,c)" qualifies but
                    // "H(abc)" does not. Three points are passed to GetPointToLine and four to
                    // GetPointToFace, all scaled by Re, and the face result is made non-negative.
                    int i = cmd.indexOf(',');
                    if (i > 1) {
                        double x = 0D;
                        if (vs.size() == 3)
                            x = Mesh.GetPointToLine(
                                    new Vertex((float) (vs.get(0).x * Re), (float) (vs.get(0).y * Re), (float) (vs.get(0).z * Re)),
                                    new Vertex((float) (vs.get(1).x * Re), (float) (vs.get(1).y * Re), (float) (vs.get(1).z * Re)),
                                    new Vertex((float) (vs.get(2).x * Re), (float) (vs.get(2).y * Re), (float) (vs.get(2).z * Re)));
                        else if (vs.size() == 4) {
                            x = Mesh.GetPointToFace(
                                    new Vertex((float) (vs.get(0).x * Re), (float) (vs.get(0).y * Re), (float) (vs.get(0).z * Re)),
                                    new Vertex((float) (vs.get(1).x * Re), (float) (vs.get(1).y * Re), (float) (vs.get(1).z * Re)),
                                    new Vertex((float) (vs.get(2).x * Re), (float) (vs.get(2).y * Re), (float) (vs.get(2).z * Re)),
                                    new Vertex((float) (vs.get(3).x * Re), (float) (vs.get(3).y * Re), (float) (vs.get(3).z * Re)));
                            x = Math.abs(x);
                        } else {
                            ErrorMsg = "无效参数！";
                            return "";
                        }
                        return String.format(Locale.getDefault(), "=%.4f", x);
                    } else
                        ErrorMsg = "参数之间需要‘，’分隔！";
                    return "";
                // Both spellings record a shaded region over three or more points. break leads to
                // the final return "".
                case "\u25b0":
                case "Shade":
                    if (vs.size() >= 3)
                        nexus.Add('\u25b0', 0, vs);
                    else
                        ErrorMsg = "围出一个阴影须指定三个以上点";
                    break;
                case "N":
                case "Normal":
                    // The normal is computed from the stored coordinates without scaling by Re.
                    if (vs.size() == 3) {
                        Vertex normal = Mesh.Normal(vs.get(0), vs.get(1), vs.get(2));
                        return String.format(Locale.getDefault(), "=(%.4f,%.4f,%.4f)", normal.x, normal.y, normal.z);
                    } else
                        ErrorMsg = "计算法线必须指定一个三角平面";
                    return "";
                default:
                    ErrorMsg = mycontext.getString(R.string.error_0002);
                    break;
            }
        }
        //(*)直线垂直
        else if (cmd.indexOf(8869) >= 0) {
            ArrayList<Vertex> vs = CutVariable(cmd);
            if (ErrorMsg == null) {
                if (vs.size() == 4)
                    nexus.Add('\u22a5', 0, vs);
                else
                    ErrorMsg = "变量名错误！";
            }
        }
        //(*)直线平行
        else if (cmd.indexOf(8741) >= 0) {
            ArrayList<Vertex> vs = CutVariable(cmd);
            if (ErrorMsg == null)
                if (vs.size() == 4)
                    nexus.Add('\u2225', 0, vs);
                else
                    ErrorMsg = "命令格式错误！";
        }
        //(*)画阴影
        else if (cmd.indexOf(9648) >= 0) {
            ArrayList<Vertex> vs = CutVariable(cmd);
            if (vs.size() >= 3)
                nexus.Add('\u25b0', 0, vs);
            else
                ErrorMsg = "围出一个阴影须指定三个以上点";
        }
        //(*)划线分隔
        else if (cmd.indexOf('-') >= 0) {
            ArrayList<Vertex> vs = CutVariable(cmd);
            nexus.Add('-', 0, vs);
        }
        //(*)画线
        else if (cmd.indexOf('+') >= 0) {
            ArrayList<Vertex> vs = CutVariable(cmd);
            nexus.Add('+', 0, vs);
        }
        //(*)点属于线段
        else if (cmd.indexOf('\u2208') >= 0) {
            ArrayList<Vertex> vs = CutVariable(cmd);
            if (vs.size() == 3)
                nexus.Add('\u2208', 0, vs);
            else
                ErrorMsg = "命令格式错误！应如：a∈bc";
        }
        //(*)锁定点与改名
        else if (IsVariable(cmd) && ManageV.CurrentV != null) {
            if (cmd.equals(ManageV.CurrentV.name))
                ManageV.CurrentV.Locked = !ManageV.CurrentV.Locked;
            else if (ManageV.draw.GetbyNameV(cmd) == null) {
                ManageV.CurrentV.name = cmd;
                ManageV.CurrentV.textureId = -1;
            } else
                ErrorMsg = "名称已定义！";
        }
        //(*)直接执行
        else {
            ArrayList<Vertex> vs = CutVariable(cmd);
            if (ErrorMsg == null) {
                if (vs != null) {
                    if (cmd.charAt(0) == '∠') {
                        if (vs.size() == 3) {
                            double AN = Mesh.GetTriangle(vs.get(0), vs.get(1), vs.get(2));
                            return String.format(Locale.getDefault(), "=%.4f°", AN * 180 / Math.PI);
                        } else
                            ErrorMsg = "请用∠abc这样的形式表示一个角！";
                    } else if (vs.size() >= 2)
                        nexus.Add('+', 0, vs);
                }
            }
        }
        return "";
    }


    /**
     * Splits text into point names, each a word character followed by up to two digits, so "a1b"
     * gives "a1" and "b", and "∠abc" gives a, b and c. The first unknown name sets a message and
     * returns null. Text with no names gives an empty list.
     */
    private ArrayList<Vertex> CutVariable(String cmd) {
        final String regex = "\\w\\d{0,2}";
        Matcher matcher = Pattern.compile(regex).matcher(cmd);
        ArrayList<Vertex> vs = new ArrayList<Vertex>();
        while (matcher.find()) {
            String p = matcher.group();
            Vertex v = ManageV.draw.GetbyNameV(p);
            if (v != null)
                vs.add(v);
            else {
                ErrorMsg = "未定义名称为(" + p + ")的点！";
                return null;
            }
        }
        return vs;
    }

    /**
     * Splits on commas and converts each piece. For example, "3 , 1.0" gives [3.0, 1.0] because
     * parseFloat ignores surrounding spaces. Empty input or any piece that is not a number, such
     * as "a,b" or the empty piece in "1,,2", returns null, which sends callers to the point-name
     * path.
     */
    private ArrayList<Float> getValue(String cmd) {
        if (cmd.isEmpty()) return null;
        ArrayList<Float> vs = new ArrayList<Float>();
        int i = cmd.indexOf('(');
        if (i < 0) i = 0;
        else i++;
        while (i < cmd.length()) {
            int j = cmd.indexOf(',', i);
            if (j < 0) j = cmd.indexOf(')', i);
            if (j < 0) j = cmd.length();
            try {
                float value = Float.parseFloat(cmd.substring(i, j));
                vs.add(value);
                i = j + 1;
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return vs;
    }

    /**
     * Parses "x,y,z", optionally wrapped in brackets, with missing parts left at 0, so "(1,2)"
     * gives (1,2,0). A bad number sets a message but still returns a vertex with whatever was read
     * before it.
     */
    private Vertex GetVertex(String s) {
        if (s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')')
            s = s.substring(1, s.length() - 1);
        float x = 0F, y = 0F, z = 0F;
        int i = s.indexOf(',');
        if (i < 0) i = s.length();
        try {
            x = Float.valueOf(s.substring(0, i));
            i++;
            if (i < s.length()) {
                int k = s.indexOf(',', i);
                if (k < 0) y = Float.valueOf(s.substring(i, s.length()));
                else {
                    y = Float.valueOf(s.substring(i, k));
                    z = Float.valueOf(s.substring(k + 1, s.length()));
                }
            }
        } catch (NumberFormatException ex) {
            ErrorMsg = "数据格式错误！";
        }
        return new Vertex(x, y, z);
    }

    /**
     * Reads degrees, minutes and seconds marked by °, ' and ". For example, "30°15'" gives 30 +
     * 15/60 = 30.25. At least one mark must come after some text, and a bad number sets a message
     * and returns what was summed so far.
     */
    private double GetAngle(String s) {
        double r = 0D;
        int m, n, o;
        m = s.indexOf('°');
        n = s.indexOf('\'');
        o = s.indexOf('\"');
        if (m <= 0 && n <= 0 && o <= 0) {
            ErrorMsg = "角度格式输入错误！";
            return 0;
        }
        try {
            int j = 0;
            if (m >= 0)
                r = Double.valueOf(s.substring(j, m));
            else
                m = j - 1;//no degrees: minutes or seconds start at j
            // When a mark is missing, its position is set to the previous one so that the next
            // part starts right after it: "45'" gives 0.75, and "30°20\"" reads the seconds
            // starting after '°'.
            if (n >= 0)
                r += Double.valueOf(s.substring(m + 1, n)) / 60;
            else
                n = m + 0;
            if (o >= 0)
                r += Double.valueOf(s.substring(n + 1, o)) / 3600;
        } catch (NumberFormatException ex) {
            ErrorMsg = String.format("%s角度输入错误!", s);
        }
        return r;
    }


    /**
     * Accepts one ASCII letter followed by up to two digits: "a", "B12" and "c7" pass, while "ab",
     * "a1b", "1a" and "" do not.
     */
    public boolean IsVariable(String cmd) {
        if (cmd.isEmpty()) return false;
        if (cmd.length() > 3) return false;
        char c = cmd.charAt(0);
        if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
            if (cmd.length() > 1) {
                c = cmd.charAt(1);
                if (c < '0' || c > '9') return false;
            }
            if (cmd.length() > 2) {
                c = cmd.charAt(2);
                if (c < '0' || c > '9') return false;
            }
        } else return false;
        return true;
    }


    /**
     * Lists each enabled vertex as "<draw>name(x,y,z)</draw>" in displayed units, followed by one
     * line per Nexus command from Command.out.
     */
    public String out() {
        StringBuilder text = new StringBuilder();
        float zoom = ManageV.Zoom / 0.3F;
        for (Vertex v : ManageV.draw.Vertexs) {
            // Unlocked vertices get an extra line holding only the name, so a locked point and an
            // unlocked one produce different output.
            if (v.Enable) {
                // Locale.US keeps '.' as the decimal mark, which getValue and parseFloat need if
                // the text is run again as a command.
                text.append(String.format(Locale.US, "<draw>%s(%f,%f,%f)</draw>\n", v.name, v.x * zoom, v.y * zoom, v.z * zoom));
                if (!v.Locked)
                    text.append("<draw>" + v.name + "</draw>\n");
            }
        }
        for (Command c : nexus.cList)
            text.append("<draw>").append(c.out()).append("</draw>\n");
        return text.toString();
    }


    public void clearNexus(Vertex v) {
        nexus.delNexus(v);
    }

    /**
     * Turns the face's two vertex indices into vertices from the drawing list before handing them
     * to nexus.
     */
    public void addLine(Face f) {
        Vertex p0 = ManageV.draw.Vertexs.get(f.i0);
        Vertex p1 = ManageV.draw.Vertexs.get(f.i1);
        nexus.AddLine(p0, p1);
    }


    /**
     * When the current vertex belongs to a shape, rewrites the field with that shape's command so
     * its parameters can be edited and rerun. nexus.MoveVertex(v) then runs whenever any vertex is
     * current.
     */
    public void updateVertex(final Vertex v) {
        if (ManageV.CurrentV != null) {
            if (ManageV.CurrentV.shape != null) {
                Mesh t = ManageV.CurrentV.shape;
                switch (ManageV.CurrentV.shape.ModelID) {
                    case 0:
                        // Locale.US gives '.' decimals that getValue can parse back. The side
                        // count of Polygon and Pyramid, both Circle angles and Mobius's third
                        // value are cast to int, so their fractions are dropped.
                        setText(String.format(Locale.US, "Polygon(%d , %.4f)", (int) t.param[0], t.param[1]));
                        break;
                    case 1:
                        setText(String.format(Locale.US, "Circle(%.4f , %d , %d)", t.param[0], (int) t.param[1], (int) t.param[2]));
                        break;
                    case 2:
                        setText(String.format(Locale.US, "Ellipse(%.4f,%.4f)", t.param[0], t.param[1]));
                        break;
                    case 3:
                        setText(String.format(Locale.US, "Cube(%.4f , %.4f , %.4f)", t.param[0], t.param[1], t.param[2]));
                        break;
                    case 4:
                        setText(String.format(Locale.US, "Globe(%.4f , %.4f)", t.param[0], t.param[1]));
                        break;
                    case 5:
                        setText(String.format(Locale.US, "Ellipsoid(%.4f , %.4f , %.4f)", t.param[0], t.param[1], t.param[2]));
                        break;
                    case 6:
                        setText(String.format(Locale.US, "Pyramid(%d , %.4f , %.4f , %.4f)", (int) t.param[0], t.param[1], t.param[2], t.param[3]));
                        break;
                    case 7:
                        setText(String.format(Locale.US, "Cone(%.4f , %.4f , %.4f)", t.param[0], t.param[1], t.param[2]));
                        break;
                    case 8:
                        setText(String.format(Locale.US, "Mobius(%.4f , %.4f , %d)", t.param[0], t.param[1] , (int) t.param[2]));
                        break;
                }
            }
            nexus.MoveVertex(v);
        }
    }

}
