package com.melralor.honors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.KeyboardView;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class CalculationPageTest {
    private MainActivity main;
    private CalculationPage page;
    private KeyboardView.OnKeyboardActionListener keys;

    @Before
    public void open() {
        Global.currview = 0;
        Global.preview = 0;
        mycloud.Score = 0;
        main = AppRun.workspace();
        Calculus calculus = main.findViewById(R.id.calculus);
        page = calculus.page;
        page.requestFocus();
        huahua.ClearMem();
        keys = AppRun.keys(main.findViewById(R.id.fun_keyboardview));
    }

    @After
    public void close() {
        mycloud.payed = false;
        mycloud.Score = 0;
    }

    /** Types the text as keys: the exponent key for \u0005, tab out of it for \u0006. */
    private void type(String text) {
        for (char c : text.toCharArray()) {
            int code = c == 5 ? 10013 : c == 6 ? 9 : c;
            keys.onKey(code, new int[]{code});
        }
        AppRun.idle();
    }

    private void press(int... codes) {
        for (int c : codes)
            keys.onKey(c, new int[]{c});
        AppRun.idle();
    }

    private String mind() {
        return ((TextView) main.findViewById(R.id.related)).getText().toString().trim();
    }

    private void tap(float y) {
        long t = SystemClock.uptimeMillis();
        y += page.getPaddingTop();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
        AppRun.idle();
    }

    private void menu(int entry) {
        main.findViewById(R.id.menu_btn).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = pop.getContentView().findViewById(R.id.flase_menu);
        list.performItemClick(null, entry, entry);
        AppRun.idle();
    }

    @Test
    public void keysWorkOutAnExpression() {
        type("2+3×4");
        assertEquals("2+3×4", page.getText().toString());
        press(13);
        assertEquals("2+3×4\n=14\n", page.lines.get(0));
        assertEquals("", page.getText().toString());
        assertEquals(1, page.selectLine);
        assertTrue(main.findViewById(R.id.btn_delet).isEnabled());
    }

    @Test
    public void anAssignmentIsUsedByTheNextLine() {
        type("a=5\r");
        type("a×2\r");
        assertEquals("a×2\n=10\n", page.lines.get(1));
        main.cloud.decim = 2;   // the settings' decimal places
        type("1÷3\r");
        assertEquals("1÷3\n=0.33\n", page.lines.get(2));
    }

    @Test
    public void aChosenLineIsWorkedOutAgainInItsPlace() {
        type("1+1\r2+2\r9");
        tap(row());   // the first line; the caret goes to the end of its expression
        assertEquals("1+1\n=2\n", page.getText().toString());
        press(-5);
        type("5\r");
        assertEquals("1+5\n=6\n", page.lines.get(0));
        assertEquals("9", page.getText().toString());   // back on the typed line
        assertEquals(2, page.selectLine);
    }

    @Test
    public void anEquationAndASystemGiveTheirRoots() {
        type("x\u00052\u0006=4\r");
        assertEquals("x\u00052\u0006=4\nx=-2,x=2\n", page.lines.get(0));
        type("x=2x-3\r");   // x on both sides: an equation, not an assignment
        assertEquals("x=2x-3\nx=3\n", page.lines.get(1));
        press(-13, 123);   // '{' and the next equation are on the function list
        type("x+y=3");
        press(-13, 12);
        type("x-y=1\r");
        assertEquals("{x+y=3\fx-y=1\f\f\nx=2,y=1\n", page.lines.get(2));
    }

    @Test
    public void aSyntaxErrorShowsItsReason() {
        type("2+×3\r");
        assertTrue(page.lines.isEmpty());
        assertEquals("2+×3", page.getText().toString());
        assertTrue(page.mind.isMessage);
        assertEquals("语法错误", mind());
        type("1");   // the next key brings the candidates back
        assertFalse(page.mind.isMessage);
    }

    @Test
    public void theMenuRewritesTheLine() {
        String[] line = {"y=2x", "2(x+1)", "2x+3x", "6x\u00052\u0006+4x", "1÷x+1÷y", "2x=4-x", "x+1"};
        String[] rewrite = {"", "2x+2", "5x", "2x(3x+2)", "(x+y)÷(xy)", "2x-4+x=0", "2+1"};
        for (int entry = 1; entry < 7; entry++) {
            page.ClearLine();
            if (entry == 6)
                type("x=2\r");   // the line above defines x
            type(line[entry]);
            menu(entry);
            assertEquals(line[entry] + "\n" + rewrite[entry] + "\n", page.lines.get(page.lines.size() - 1));
            assertEquals("", page.getText().toString());
        }
        assertEquals(6, mycloud.Score);
        page.ClearLine();
        type("(x+1)\u00052\u0006");
        menu(1);
        tap(row());   // the chosen line comes with its rows
        menu(2);
        assertEquals("(x+1)\u00052\u0006\nx\u00052\u0006+2x+1\n(x+1)\u00052\u0006\n", page.lines.get(0));
        assertFalse(page.mind.isMessage);
        page.ClearLine();
        type("y=2x");
        menu(6);   // no line above
        assertTrue(page.mind.isMessage);
        menu(0);
        assertEquals(1, Global.currview);   // the curve is drawn on the board
    }

    @Test
    public void theDeleteButtonRemovesTheChosenLine() {
        type("1+1\r2+2\r3+3\r4+4");
        tap(row() * 3);   // the second line, two rows each
        assertEquals(1, page.selectLine);
        main.findViewById(R.id.btn_delet).performClick();
        assertEquals(2, page.lines.size());
        assertEquals(page.lines.get(1), page.getText().toString());
        tap(row() * 20);  // the typed line
        assertEquals("4+4", page.getText().toString());
        main.findViewById(R.id.btn_delet).performClick();
        assertEquals("", page.getText().toString());
        assertEquals(2, page.lines.size());
    }

    @Test
    public void aLongPressClearsThePage() {
        page.ResultLine("1\n=1\n");
        type("2");
        main.findViewById(R.id.btn_delet).performLongClick();
        assertTrue(page.lines.isEmpty());
        assertEquals("", page.getText().toString());
        assertFalse(main.findViewById(R.id.btn_delet).isEnabled());
    }

    @Test
    public void aRowOfTheFormulaListIsWorkedOutAgain() {
        Search list = main.findViewById(R.id.listview);
        list.AddItem("<tr><id>1</id><label>乘法</label><fun>2+3×4</fun></tr>");
        list.listview.performItemClick(null, 0, 0);
        AppRun.idle();
        assertEquals("乘法\n", page.lines.get(0));
        assertEquals("2+3×4\n=14\n", page.lines.get(1));
        assertEquals(2, page.selectLine);
        assertEquals(2, Global.currview);
    }

    @Test
    public void aSoundNoteIsRecordedTimedAndPlayed() throws Exception {
        android.widget.CheckBox speech = main.findViewById(R.id.speech_btn);
        speech.setChecked(true);
        String line = page.lines.get(0);
        assertTrue(line, line.startsWith("@") && line.endsWith(".aac\t"));
        speech.setChecked(false);
        AppRun.idle();
        page.speechHand.obtainMessage(0, 7, 0).sendToTarget();
        AppRun.idle();
        assertEquals(line + "00:03", page.lines.get(0));
        String file = main.getFilesDir().getPath() + "/" + line.substring(1, line.length() - 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] played = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        tap(row() / 2);
        assertTrue(played[0].isPlaying());
        speech.setChecked(true);   // recording stops the player; its end leaves the new note going
        AppRun.idle();
        assertTrue(speech.isChecked());
        assertEquals(2, page.lines.size());
        speech.setChecked(false);
        page.speechHand.obtainMessage(-1).sendToTarget();
        AppRun.idle();
        assertTrue(mind(), mind().contains("录音"));
        line = page.lines.get(1);   // its file is gone: the phone's stop() out of order throws
        file = main.getFilesDir().getPath() + "/" + line.substring(1, line.indexOf('\t'));
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new FileNotFoundException(file));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            played[0] = player;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        tap(row() * 1.5f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played[0]).getState());
    }

    @Test
    public void saveAsPhotoWritesAJpeg() {
        page.ResultLine("x\u00052\u0006+√3\t8\t+㏒2\t8\n=12\n");
        page.ResultLine("{x+y=3\fx-y=1\f\f\nx=2,y=1\n");
        mycloud.payed = true;
        shadowOf(main).clickMenuItem(R.id.save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.SavePhoto)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.save_title)).setText("页面");
        dialog.findViewById(R.id.save_bn).performClick();
        AppRun.idle();
        File jpeg = new File(Environment.getExternalStorageDirectory(), "页面.jpg");
        assertTrue(jpeg.length() > 0);
        String said = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("文件保存到:" + jpeg.getPath(), said);
    }

    @Test
    public void markersArePairedAndDrawn() {
        press('x', 10013, '2');
        assertEquals("x\u00052\u0006", page.getText().toString());
        press(10013);   // no exponent inside an exponent
        assertTrue(page.mind.isMessage);
        press(-5, -5);
        assertEquals("x", page.getText().toString());
        press(40, -5, 10030, -5, 13266, -5, 91, -5);
        assertEquals("x", page.getText().toString());
        press(10030, '3', 9, '8', 9, '+', 13266, '2', 9, '8', 40, 'x', 9, '-', 10016);
        assertEquals("x√3\t8\t+㏒2\t8(x)-π", page.getText().toString());
        press(-13);
        keys.onText("sin");
        press(40, 'x');
        assertTrue(page.getText().toString().endsWith("πsin(x)"));
        press(9, -5, 'y');   // ')' only steps back into the pair
        assertTrue(page.getText().toString().endsWith("sin(xy)"));
        press(123);     // a system starts a line
        assertTrue(page.mind.isMessage);
        page.ResultLine("{x+y=3\fx-y=1\f\f\nx=2,y=1\n");
        page.InputSpeech("a.aac");
        page.ResetBack();
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        page.layout(0, 0, 480, 800);
        page.isUpdate = true;
        page.draw(new Canvas(bmp));
        assertFalse(page.isUpdate);
    }

    private float row() {
        android.graphics.Paint.FontMetrics fm = page.getPaint().getFontMetrics();
        return fm.descent - fm.ascent + page.getTextSize() * 0.6f;
    }
}
