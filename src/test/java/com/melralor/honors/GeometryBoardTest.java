package com.melralor.honors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The geometry board as a user works it: touches on CoordView and Geometry's command line. */
@RunWith(RobolectricTestRunner.class)
public class GeometryBoardTest {
    private MainActivity main;
    private CoordView board;
    private VertexManage m;
    private OpenGLRenderer gl;
    private float cx, cy, unit;//the middle of the board, pixels per user unit

    @Before
    public void openTheBoard() {
        Global.currview = Global.preview = 0;
        main = AppRun.workspace();
        main.findViewById(R.id.btn_geometry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));//a frame lays the board out
        board = main.findViewById(R.id.CoordView);
        m = board.ManageV;
        // On a device the GL thread does this once the board has its surface; here it gets none,
        // and the host's GL calls do nothing.
        try {
            Field f = CoordView.class.getDeclaredField("mRenderer");
            f.setAccessible(true);
            gl = (OpenGLRenderer) f.get(board);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, board.getWidth(), board.getHeight());
        cx = m.ScreenX / 2;
        cy = m.ScreenY / 2;
        unit = Math.min(m.ScreenX, m.ScreenY) / 2 * 0.3f / m.Zoom;
    }

    private float sx(float x) { return cx + x * unit; }

    private float sy(float y) { return cy - y * unit; }

    private long down;

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        board.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        AppRun.idle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
        AppRun.idle();
    }

    private void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        touch(MotionEvent.ACTION_UP, x, y);
        AppRun.idle();
    }

    /** Two fingers about the middle, the second moving so that their spacing goes from a to b. */
    private void pinch(float a, float b) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = cx - a / 2;
        pc[0].y = pc[1].y = cy + unit / 3;
        touch(MotionEvent.ACTION_DOWN, pc[0].x, pc[0].y);
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        float[] second = {cx + a / 2, pc[0].x + b, pc[0].x + b};
        for (int i = 0; i < 3; i++) {
            pc[1].x = second[i];
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            board.dispatchTouchEvent(e);
            e.recycle();
        }
        touch(MotionEvent.ACTION_UP, pc[0].x, pc[0].y);
        AppRun.idle();
    }

    /** Types a command on the geometry keyboard and enters it; answers the line shown after. */
    private String run(String command) {
        Geometry line = board.vCommand;
        line.setText("");
        for (char c : command.toCharArray())
            line.InputKey(c == '(' ? 40 : c == ')' ? 9 : c, null);//'(' types "()", tab steps past ')'
        line.InputKey(13, null);
        AppRun.idle();
        return line.getText().toString();
    }

    private String readout() { return board.info.getText().toString(); }

    private Vertex point(String name) { return m.draw.GetbyNameV(name); }

    private int faces(int style) {
        int n = 0;
        for (Face f : m.draw.Faces) if (f.style == style) n++;
        return n;
    }

    @Test
    public void tapsAddNamedPoints() {
        tap(sx(1), sy(0));
        tap(sx(-1), sy(1));
        assertEquals(2, m.draw.Vertexs.size());
        assertSame(m.CurrentV, point("b"));
        assertEquals(1, point("a").x * m.Zoom / 0.3f, 0.05f);
        assertEquals(2, faces(0));
        assertEquals("X:-1.00 Y:1.00", readout());
    }

    @Test
    public void aDragFromTheCurrentPointDrawsALine() {
        tap(sx(1), sy(0));
        tap(sx(-1), sy(1));
        drag(sx(-1), sy(1), sx(1) + 3, sy(0) - 2);//ends near a: b-a
        drag(sx(1), sy(0), sx(0), sy(-2));//from a, now current, to empty space: a-c
        assertEquals(3, m.draw.Vertexs.size());
        assertSame(m.CurrentV, point("c"));
        assertEquals(-2, point("c").y * m.Zoom / 0.3f, 0.05f);
        assertEquals(2, faces(1));
        assertEquals(2, board.vCommand.nexus.cList.size());
        tap(sx(0), sy(-2));//a tap on the current point draws nothing
        assertEquals(3, m.draw.Vertexs.size());
        assertEquals(2, faces(1));
        assertSame(m.CurrentV, point("c"));//and leaves it current: a bare name renames it
        run("D");
        assertNull(point("c"));
        assertEquals(-2, point("D").y * m.Zoom / 0.3f, 0.05f);
    }

    @Test
    public void aCommandPlacesAPointThatPReadsBack() {
        run("A(1,2)");
        assertTrue(point("A").Locked);
        assertTrue(run("P(A)").endsWith("=(1.000, 2.000)"));
        assertEquals("X:1.00 Y:2.00", readout());
        run("B(-1,-2)");//either sign, as Move takes
        assertTrue(run("P(B)").endsWith("=(-1.000, -2.000)"));
        run("Cube(1,1,1)");
        run("Move(-1,0,0)");
        assertEquals(-1, m.CurrentM.moved.x * m.Zoom / 0.3f, 0.01f);
    }

    @Test
    public void lengthsAndAnglesMovePoints() {
        run("A(1,1)");
        run("B(2,1)");
        run("C(3,3)");
        run("AB=3");
        assertTrue(run("P(B)").endsWith("=(4.000, 1.000)"));
        run("∠ABC=90°");
        assertTrue(run("∠ABC").endsWith("=90.0000°"));
        run("∠ABC=2700'");//minutes alone
        assertTrue(run("∠ABC").endsWith("=45.0000°"));
    }

    @Test
    public void aThirdSideSetsTheAngleBetweenTheOtherTwo() {
        run("A(0,0)");
        run("B(3,0)");
        run("C(2,3)");
        run("D(-1,0)");
        run("AD=1");//a side at A that no third side closes
        run("AB=3");
        run("BC=4");
        run("AC=5");
        assertTrue(run("∠ABC").endsWith("=90.0000°"));
        assertTrue(run("L(A,B)").endsWith("=3.0000"));
        assertTrue(run("L(B,C)").endsWith("=4.0000"));
    }

    @Test
    public void aCubeAnswersItsLengthAreaAndVolume() {
        run("Cube(1,1,1)");
        assertEquals(1, m.Meshs.size());
        assertSame(m.CurrentM, m.Meshs.get(0));
        assertEquals(1, m.CurrentM.Type);
        assertTrue(run("L()").endsWith("=12.0000"));
        assertTrue(run("S()").endsWith("=6.0000"));
        assertTrue(run("V()").endsWith("=1.0000"));
        run("Circle(1,0,360)");//a circle's parameters are degrees
        assertTrue(run("L()").endsWith("=6.2832"));
        assertTrue(run("S()").endsWith("=3.1416"));
        run("Circle(2,0,90)");//two radii and the arc
        assertTrue(run("L()").endsWith("=7.1416"));
        assertTrue(run("S()").endsWith("=3.1416"));
    }

    /** Draws the calculation page's text with the first entry of its menu. */
    private void drawFromMenu(String text) {
        main.findViewById(R.id.btn_calcula).performClick();
        Calculus calculus = main.findViewById(R.id.calculus);
        calculus.page.setText(text);
        calculus.MenuBtn.performClick();
        ListView menu = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.flase_menu);
        menu.performItemClick(null, 0, 0);
        AppRun.idle();
    }

    @Test
    public void theCalculationMenuDrawsACurve() {
        drawFromMenu("y=x\u00052\u0006");
        assertEquals(1, m.Meshs.size());
        Mesh curve = m.Meshs.get(0);
        assertEquals(0, curve.Type);
        assertEquals("y=x\u00052\u0006", curve.fun_y);
        assertTrue(curve.Vertexs.size() > 1);
        assertSame(m.CurrentM, curve);
        assertEquals(1, Global.currview);
        float left = curve.Vertexs.get(0).x * m.Zoom / 0.3f;
        pinch(unit * 4, unit * 2);//zoomed out, the curve is drawn again over what is now in view
        assertTrue(curve.Vertexs.get(0).x * m.Zoom / 0.3f < left - 1);
        drawFromMenu("∫x\u00052\u0006;[0,1]");//the solid swept by y=x², whose volume is π/5
        assertEquals(2, m.CurrentM.Type);
        assertTrue(m.CurrentM.isFace);
        assertTrue(run("V()").startsWith("V()=0.628"));
    }

    @Test
    public void theDeleteButtonAndItsLongPress() {
        tap(sx(1), sy(0));
        tap(sx(-1), sy(1));
        drag(sx(-1), sy(1), sx(1), sy(0));
        tap(sx(-1), sy(1));//b current again
        main.findViewById(R.id.btn_delet).performClick();
        assertTrue(point("a").Enable);
        assertNull(m.CurrentV);
        assertNull(point("b"));
        assertEquals(0, faces(1));
        assertEquals(1, faces(0));
        run("Cube(1,1,1)");
        main.findViewById(R.id.btn_delet).performClick();
        assertTrue(m.Meshs.isEmpty());
        run("Cube(1,1,1)");
        main.findViewById(R.id.btn_delet).performLongClick();
        main.findViewById(R.id.btn_delet).performClick();//a long press it leaves unanswered ends as a click
        assertTrue(m.draw.Vertexs.isEmpty());
        assertTrue(m.Meshs.isEmpty());
        assertTrue(board.vCommand.nexus.cList.isEmpty());
    }

    @Test
    public void panAndZoomChangeTheReadout() {
        tap(sx(1), sy(1));
        String before = readout();
        drag(sx(-1), sy(-1), sx(-1) + unit, sy(-1) - unit);//empty space: pans by (1, 1)
        tap(sx(1), sy(1));
        assertTrue(readout().matches("X:-?0\\.00 Y:-?0\\.00"));
        assertNotEquals(before, readout());
        String p = run("P(a)");
        pinch(unit * 4, unit * 2);//fingers closer: zooms out
        assertTrue(m.Zoom > 1);
        assertEquals(p, run("P(a)"));//points keep their coordinates
        tap(sx(2), sy(-1));//the middle is (-1, -1), and 2 of the old units are 2*1.82 of the new
        assertEquals("X:2.64 Y:-2.82", readout());
    }

    @Test
    public void aFrameDrawsWhatTheBoardHolds() {
        tap(sx(1), sy(1));
        run("Cube(1,1,1)");
        pinch(unit * 4, unit * 2);
        gl.onDrawFrame(null);
        assertNotEquals(-1, point("a").textureId);
        int flat = 0;
        for (Plane p : m.Axes.Planes) if (p.IsShow) flat++;
        main.findViewById(R.id.lockButton).performClick();//3D: the z axis shows, two fingers turn
        pinch(unit * 2, unit * 3);
        gl.onDrawFrame(null);
        AppRun.idle();
        assertTrue(m.RotateY > 0);
        for (Plane p : m.Axes.Planes) assertTrue(p.IsShow && p.textureId > 0);
        assertTrue(m.Axes.Planes.size() > flat);
    }

    @Test
    public void longPressesMeasureLinesAndAngles() {
        run("A(1,1)");
        run("B(3,1)");
        run("C(1,3)");
        run("AB");
        run("AC");
        press(sx(2), sy(1));
        assertEquals("L=2.00", board.lineLeng.getText().toString());
        press(sx(1), sy(1));
        assertEquals("∠90.00°", board.lineLeng.getText().toString());
        assertTrue(board.vCommand.getText().toString().matches("∠(BAC|CAB)"));
        main.findViewById(R.id.btn_delet).performClick();//the first of the two lines
        assertEquals(1, faces(1));
    }

    @Test
    public void errorsAreShown() {
        run("A(1,1)");
        run("AQ=3");
        assertEquals("未定义名称为(Q)的点！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        drawFromMenu("y=x+");
        assertTrue(m.Meshs.isEmpty());
        CharSequence why = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertTrue(why.length() > 0 && !why.toString().contains("(Q)"));
    }
}
