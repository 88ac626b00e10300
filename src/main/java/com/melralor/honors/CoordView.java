/*
 * Hosts the OpenGL ES 3.0 drawing surface and turns touches into edits on one VertexManage that it
 * shares with OpenGLRenderer. One finger picks a point or shape on ACTION_DOWN, then drags a
 * shape, drags a vertex or pans the view, and on ACTION_UP adds a vertex or joins a line. Two
 * fingers rotate or zoom. A long press selects an item and shows its angle or length. The renderer
 * and the VertexManage both post to myhand, which shows dialogs, the coordinate readout and screen
 * captures. The host must set vCommand, info, lineLeng, bn_Delete and uihand before touches
 * arrive, because they are used without null checks.
 */
package com.melralor.honors;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordView extends GLSurfaceView {

    /**
     * Widgets and the command helper wired in by the hosting screen; the touch handlers update
     * them directly.
     */
    public Geometry vCommand;
    public TextView info;
    public TextView lineLeng;
    public ImageButton bn_Delete;
    private OpenGLRenderer mRenderer;

    private GestureDetector gestureScanner;
    private float pinchDistance;
    private long Last;
    /**
     * ACTION_DOWN sets it from ManageV.selectPoint or ManageV.beShape, and every ACTION_UP resets
     * it to 0, so each gesture starts clean.
     */
    private int IsSelect; //记录当前的操作,-1绘制,0抓取,1移动点，2 移动曲线
    /**
     * Reset to 0 on every single-finger ACTION_DOWN, so ACTION_UP can tell a plain tap (still 0)
     * from a drag.
     */
    private int Operat;//当前操作:0、点击/移动曲线，1、移动点，-1、平移视口，-2、缩放，-3、旋转。
    private boolean longPress;//长按后抬起要屏蔽一次点击，再次点击才绘制；

    private float accelerationX;
    private float accelerationY;
    private float accelerationZ;
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    public float sx;
    public float sy;
    public float sz;

    public VertexManage ManageV;
    public Mesh editCurver = null;
    public Handler uihand;//ui 的消息队列
    /**
     * Index 0 is the drag anchor for one finger, or the first finger in a pinch; index 1 is the
     * second finger. Both are reset after each applied step, so deltas are incremental.
     */
    private PointF[] dragPoints = new PointF[2];//屏幕坐标点
    public boolean sOpen = false;//是否开启了重力加速度感应
    private boolean first = true;//是否第一次进入;
    public Sensor mysensor;
    private Context mContext;

    /**
     * Programmatic constructor: it renders continuously and builds none of ManageV, the gesture
     * detector or the sensor, unlike the XML constructor below.
     */
    public CoordView(Context context) {
        super(context);
        // Request an OpenGL ES 3.0 compatible context.
        setEGLContextClientVersion(3);
        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new OpenGLRenderer();
        setRenderer(mRenderer);
        // Render the view continuously
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public CoordView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout preview, stop before the GL and sensor setup.
        if (isInEditMode()) return;
        mContext = context;
        // Request an OpenGL ES 3.0 compatible context.
        setEGLContextClientVersion(3);
        setEGLConfigChooser(new MyConfigChooser());
        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new OpenGLRenderer();
        // Field initializers run before this constructor body, so myhand already exists when it is
        // handed out here.
        mRenderer.myHand = myhand;
        mRenderer.mContext = mContext;
        setRenderer(mRenderer);
        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The renderer and this view hold the same VertexManage instance, so edits made by touch
        // are what gets drawn.
        mRenderer.ManageV = ManageV = new VertexManage();
        ManageV.myHand = myhand;
        dragPoints[0] = new PointF();
        dragPoints[1] = new PointF();
        gestureScanner = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // Select returns a code: 0 shows an angle, 1 a length, 2 a curve to edit; any
                // other value is only forwarded to vCommand.Selected.
                int selected = ManageV.Select(e.getX(), e.getY());
                vCommand.Selected(selected);
                String str;
                switch (selected) {
                    case 0:
                        // Converts radians to degrees, e.g. π/2 gives "∠90.00°".
                        str = String.format("∠%.2f°", (float) (ManageV.GetAngle() * 180 / Math.PI));
                        lineLeng.setText(str);
                        bn_Delete.setEnabled(true);
                        break;
                    case 1:
                         // Scales by Zoom / 0.3f, the same factor as the coordinate readout, e.g.
                         // CurrLeng 0.6 at Zoom 1 gives "L=2.00".
                         str = String.format("L=%.2f", ManageV.CurrLeng() * ManageV.Zoom / 0.3f);
                        lineLeng.setText(str);
                        bn_Delete.setEnabled(true);
                        break;
                    case 2:
                        editCurver = ManageV.CurrentM;
                        bn_Delete.setEnabled(true);
                        break;
                }
                // Makes the ACTION_UP that ends this press skip its tap handling, so the long
                // press does not also add or join points.
                longPress = true;
                requestRender();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mysensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//重力传感器
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the view. The renderer and VertexManage post here rather than touching widgets
     * themselves.
     */
    public Handler myhand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1://截屏完成
                    new AlertDialog.Builder(mContext).setIcon(R.mipmap.report).setTitle("截屏成功").setMessage((String) msg.obj).setPositiveButton("确定", null).show();
                    break;
                case 0://解析失败
                    new AlertDialog.Builder(mContext).setIcon(R.mipmap.report).setTitle("表达式错误！").setMessage((String) msg.obj).setPositiveButton("", null).show();
                    break;
                case 1:
                    new AlertDialog.Builder(mContext).setIcon(R.mipmap.report).setTitle("第二表达式错误！").setMessage((String) msg.obj).setPositiveButton("", null).show();
                    break;
                case 2:
                    new AlertDialog.Builder(mContext).setIcon(R.mipmap.report).setTitle("输入限制！").setMessage((String) msg.obj).setPositiveButton("", null).show();
                    break;
                case 20://保存当前视图
                    // Sets the renderer's capture flag and title, then asks for a frame so the
                    // renderer runs again under RENDERMODE_WHEN_DIRTY.
                    mRenderer.capture = true;
                    mRenderer.title = (String) msg.obj;
                    requestRender();
                    break;
                case 100://显示2D 坐标
                    if (ManageV.CurrentV != null) {
                        String coords;
                        // With no rotation only X and Y are shown; once the view is rotated Z is
                        // added. Each value uses the Zoom / 0.3f scale, e.g. x = 0.15 at Zoom 2
                        // shows 1.00.
                        if (ManageV.RotateX == 0 && ManageV.RotateY == 0) {
                            float X = ManageV.CurrentV.x * ManageV.Zoom / 0.3f;
                            float Y = ManageV.CurrentV.y * ManageV.Zoom / 0.3f;//z坐标不显示
                             coords = String.format("X:%.2f Y:%.2f", X, Y);

                        } else {
                            float X = ManageV.CurrentV.x * ManageV.Zoom / 0.3f;
                            float Y = ManageV.CurrentV.y * ManageV.Zoom / 0.3f;
                            float Z = ManageV.CurrentV.z * ManageV.Zoom / 0.3f;
                            coords = String.format("X:%.2f Y:%.2f Z:%.2f", X, Y, Z);
                        }
                        info.setText(coords);
                    } else
                        info.setText("");
                    break;
                case 12://重新渲染
                    requestRender();
                    break;
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The pointer count picks the branch: exactly one pointer edits or pans, any other count
        // goes to the pinch branch.
        int fNum = event.getPointerCount();
        // Every event goes to the detector, so it sees the whole stream it needs to raise
        // onLongPress.
        gestureScanner.onTouchEvent(event);
        // Message 11 is posted to uihand on every touch event, not only on ACTION_DOWN.
        uihand.obtainMessage(11).sendToTarget();//关闭编辑框
        if (fNum == 1) {//移动曲线、点移动/绘制
            final float X = event.getX(0);
            final float Y = event.getY(0);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A point is tried first. If no point is hit (IsSelect not 1) and a current
                    // mesh exists, the result is replaced by the shape hit test.
                    IsSelect = ManageV.selectPoint(X, Y);
                    if (IsSelect == 1 || ManageV.CurrentM == null)//先选点
                    {
                        if (IsSelect == 1)
                            vCommand.nexus.GleanPoint();//从关联框中抓点更新到vmesh中
                    } else {//后选曲线/面
                        IsSelect = ManageV.beShape(X, Y);
                    }
                    bn_Delete.setEnabled(false);
                    Operat = 0;
                    dragPoints[0].x = X;
                    dragPoints[0].y = Y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (IsSelect == 2) {//移动曲线
                        // Both screen positions are turned into world coordinates, and the mesh
                        // moves by their difference, i.e. the world distance covered since the
                        // last step.
                        Vertex P0 = ManageV.StoW(dragPoints[0].x, dragPoints[0].y);
                        Vertex P1 = ManageV.StoW(X, Y);
                        if (ManageV.CurrentM != null)
                            ManageV.CurrentM.Move(P1.x - P0.x, P1.y - P0.y, P1.z - P0.z);
                        else {
                            // With no current mesh the drag falls back to panning on the following
                            // moves.
                            IsSelect = 0;
                            Log.i("CoordView", "ManageV.CurrentM==null");
                        }
                        dragPoints[0].x = X;
                        dragPoints[0].y = Y;
                        Operat = 0;
                    } else if (IsSelect == 0) {//拖拽平移视口
                        if ((X - dragPoints[0].x != 0) || (Y - dragPoints[0].y != 0)) {//移动大于2像素
                            // Either axis must move more than 2 px from the anchor. Until then the
                            // anchor stays put, so small moves add up. A purely horizontal drag
                            // pans too.
                            if (Math.abs(X - dragPoints[0].x) > 2 || Math.abs(Y - dragPoints[0].y) > 2)
                                if (Operat == 0 || Operat == -1)//开始移动视口
                                {
                                    ManageV.MoveView(X - dragPoints[0].x, Y - dragPoints[0].y);
                                    dragPoints[0].x = X;
                                    dragPoints[0].y = Y;
                                    Operat = -1;
                                }
                        }
                    } else {//移动点
                        // Vertex drags need more than 10 px from the anchor: from (100,100) to
                        // (106,108) is exactly 10, so nothing moves. The branch also runs for
                        // IsSelect -1 and assumes ManageV.CurrentV is set.
                        float temp = (float) Math.sqrt((X - dragPoints[0].x) * (X - dragPoints[0].x) + (Y - dragPoints[0].y) * (Y - dragPoints[0].y));
                        if (temp > 10 && !ManageV.CurrentV.Locked) {//曲线不会执行这里
                            Vertex v = ManageV.MoveVertex(X, Y);
                            vCommand.updateVertex(v);
                            dragPoints[0].x = X;
                            dragPoints[0].y = Y;
                            Operat = 1;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // longPress is checked once and cleared in the else branch, so only the first
                    // ACTION_UP after a long press is skipped.
                    if (!longPress) {
                        // Operat still 0 means no pan, move, zoom or rotate happened, so the
                        // gesture counts as a tap.
                        if (Operat == 0)//绘图模式点击->添加点
                        {
                            if (IsSelect == 0) {
                                ManageV.AddVertex(X, Y);//抬手添加点
                                bn_Delete.setEnabled(true);
                            }
                            if (IsSelect == 1) {
                                vCommand.Selected(3);//显示编辑框
                            }
                        }
                        if (Operat == 1 && IsSelect == 1) {
                            // A finished vertex drag calls updateVertex with null, after the
                            // non-null calls made during ACTION_MOVE.
                            vCommand.updateVertex(null);
                        }
                        if (IsSelect == -1)//连线
                        {
                            // A tap on this selection pushes the draw state and settles; a drag
                            // (Operat 1) ends in jointing, and the new face is passed to
                            // vCommand.addLine.
                            if (Operat == 0) {
                                ManageV.draw.Push();
                                ManageV.settle();//点击的点重为当前点
                            }

                            if (Operat == 1)//绘图模式
                            {
                                Face f = ManageV.jointing(X, Y);
                                vCommand.addLine(f);
                            }
                        }
                        lineLeng.setText("");
                    } else longPress = false;
                    // Reset here so the next gesture does not inherit the selection mode.
                    IsSelect = 0;

                    if (ManageV.CurrentV != null || ManageV.CurrentM != null)
                        bn_Delete.setEnabled(true);
                    break;
            }
            requestRender();
        } else {//缩放、旋转

            final float X1 = event.getX(0);
            final float Y1 = event.getY(0);
            final float X2 = event.getX(1);
            final float Y2 = event.getY(1);
            // getActionMasked is needed here because pointer actions carry the pointer index in
            // the upper bits of getAction.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The starting finger spacing is the baseline for later zoom steps.
                    pinchDistance = (float) Math.sqrt((X1 - X2) * (X1 - X2) + (Y1 - Y2) * (Y1 - Y2));
                    dragPoints[0].x = X1;
                    dragPoints[0].y = Y1;
                    dragPoints[1].x = X2;
                    dragPoints[1].y = Y2;
                    break;

                case MotionEvent.ACTION_MOVE:

                    float temp1 = (float) Math.sqrt((X1 - dragPoints[0].x) * (X1 - dragPoints[0].x) + (Y1 - dragPoints[0].y) * (Y1 - dragPoints[0].y));
                    float spacing = (float) Math.sqrt((X1 - X2) * (X1 - X2) + (Y1 - Y2) * (Y1 - Y2));
                    // Rotation applies only when the first finger stays within 2 px of its anchor
                    // and ManageV.Lock2D is set. The second finger's movement drives the rotation.
                    if (temp1 < 2 && ManageV.Lock2D)//旋转
                    {
                        ManageV.RotateView(X2 - dragPoints[1].x, Y2 - dragPoints[1].y);
                        dragPoints[0].x = X1;
                        dragPoints[0].y = Y1;
                        dragPoints[1].x = X2;
                        dragPoints[1].y = Y2;
                        Operat = -3;
                    } else {//缩放
                        // Zoom steps only when the spacing changes by more than 5 px. The argument
                        // is positive when the fingers close, e.g. spacing 200 to 190 gives
                        // ZoomView(10). pinchDistance then follows the fingers.
                        if (Math.abs(spacing - pinchDistance) > 5) {
                            ManageV.ZoomView(pinchDistance - spacing);
                            pinchDistance = spacing;
                            dragPoints[0].x = X1;
                            dragPoints[0].y = Y1;
                            dragPoints[1].x = X2;
                            dragPoints[1].y = Y2;
                            Operat = -2;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger calls UpdateCurve once the pinch ends.
                    ManageV.UpdateCurve();
                    break;
            }
            requestRender();
        }
        return super.onTouchEvent(event);
    }


    /**
     * Up to three expression strings. It returns without drawing if any non-null one is shorter
     * than 3 chars or has no '='. A leading ∫ sends only order to CreateCurve. A θ anywhere sends
     * all three to a single curve call. Otherwise surfaces are built together or one by one.
     */
    public void DrawFun(String order, String order1, String order2) {

        if (order != null && !order.isEmpty() && order.charAt(0) == '\u222B') ManageV.CreateCurve(order, null, null, null);//积分曲线
        else {
            boolean isCurve = false;
            boolean isCurve1 = false;
            boolean isCurve2 = false;
            // Defaults 1, 2 and 3 differ from each other and from any letter. So type == type1
            // holds only when both strings start with the same x, y, z or γ followed by '='.
            char type = 1;
            char type1 = 2;
            if (order != null) {
                if (order.length() < 3 || order.indexOf('=') < 0)
                    return;
                if (order.charAt(1) == '=' && "xyzγ".indexOf(order.charAt(0)) >= 0)
                    type = order.charAt(0);
                if (order.indexOf('θ') >= 0) isCurve = true;
            }
            if (order1 != null) {
                if (order1.length() < 3 || order1.indexOf('=') < 0)
                    return;
                if ("xyzγ".indexOf(order1.charAt(0)) >= 0 && order1.charAt(1) == '=')
                    type1 = order1.charAt(0);
                if (order1.indexOf('θ') >= 0) isCurve1 = true;
            }
            if (order2 != null) {
                if (order2.length() < 3 || order2.indexOf('=') < 0)
                    return;
                char type2 = 3;
                if ("xyzγ".indexOf(order2.charAt(0)) >= 0 && order2.charAt(1) == '=')
                    type2 = order2.charAt(0);
                if (order2.indexOf('θ') >= 0) isCurve2 = true;
            }

            if (isCurve | isCurve1 | isCurve2)//画曲线
                ManageV.CreateCurve(order, order1, order2, null);
            else {//曲面

                if (order != null && order1 != null && order2 == null) {
                    // Two expressions are drawn separately when either right-hand side is a plain
                    // number or both name the same left variable. E.g. "z=1" with "x=y" gives two
                    // calls, while "x=t" with "y=t*t" gives one combined call.
                    if (IsDigit(order.substring(2)) || IsDigit(order1.substring(2)) || type == type1) {
                        ManageV.CreateCurve(order, null, null, null);
                        ManageV.CreateCurve(order1, null, null, null);
                    } else ManageV.CreateCurve(order, order1, null, null);
                } else {
                    // All other mixes, including three expressions or any with order null, create
                    // one surface per non-null string.
                    if (order != null) ManageV.CreateCurve(order, null, null, null);
                    if (order1 != null) ManageV.CreateCurve(order1, null, null, null);
                    if (order2 != null) ManageV.CreateCurve(order2, null, null, null);
                }
            }
        }
    }

    /**
     * Matches an optional minus, digits and an optional fraction: "3.5" and "-2" match, while
     * ".5", "1e3" and "" do not. The pattern is compiled on each call.
     */
    private boolean IsDigit(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Only the renderer's Lock_2D changes; the rotation gesture checks ManageV.Lock2D, a separate
     * field.
     */
    public void setLock(boolean lock2d) {
        mRenderer.Lock_2D = lock2d;
    }
}
