/*
 * Tests local note storage end to end through the activity's menus. save drives the Save dialog's
 * local choice and blocks until the note's .math file exists under notes/<title>/. Each test then
 * clears the workspace and restores it from the Load list: a keyboard calculation, or a geometry
 * board saved under a decimal-comma locale. Both tests set the static mycloud.payed before saving,
 * so the After method resets it for later tests.
 */
package com.melralor.honors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.inputmethodservice.KeyboardView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/** Local notes: the Save menu's "local" choice, then the note list of the Load menu. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotesTest {
    @After
    public void unpay() {
        mycloud.payed = false;
    }

    /**
     * Waiting for the file and then idling the main looper lets the next step see the finished
     * write.
     */
    private static void save(MainActivity main, String title) {
        shadowOf(main).clickMenuItem(R.id.save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.SaveLocal).performClick();
        ((TextView) dialog.findViewById(R.id.save_title)).setText(title);
        dialog.findViewById(R.id.save_bn).performClick();
        AppRun.waitFor(() -> new java.io.File(main.getFilesDir(), "notes/" + title + "/" + title + ".math").exists());
        AppRun.idle();
    }

    @Test
    public void aSavedNoteOpensAgainFromTheList() {
        MainActivity main = AppRun.workspace();
        shadowOf(main).clickMenuItem(R.id.load);
        AppRun.idle();
        // With nothing saved yet, Load shows a message dialog instead of a list.
        assertEquals("没有本地公式可使用！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        CalculationPage page = ((Calculus) main.findViewById(R.id.calculus)).page;
        page.requestFocus();
        KeyboardView.OnKeyboardActionListener keys = AppRun.keys(main.findViewById(R.id.fun_keyboardview));
        // Each character goes to the keyboard listener as its own key code, and '\r' is sent as
        // 13, the enter key that evaluates the line.
        for (char c : "6÷4\r".toCharArray()) keys.onKey(c == '\r' ? 13 : c, new int[] {c});
        AppRun.idle();
        mycloud.payed = true;
        save(main, "练习");
        page.setText("\n");    // the input line holds only a newline
        save(main, "草稿");

        // A long press on delete empties the page, so any line seen later must come from the saved
        // file.
        main.findViewById(R.id.btn_delet).performLongClick();
        assertTrue(page.lines.isEmpty());
        shadowOf(main).clickMenuItem(R.id.load);
        ListView list = main.findViewById(R.id.listview).findViewById(R.id.helplist);
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not assumed: the row whose label reads the draft's title is picked.
        int draft = ((TextView) list.getChildAt(0).findViewById(R.id.localitem)).getText().toString().equals("草稿") ? 0 : 1;
        list.getChildAt(draft).findViewById(R.id.del_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(new java.io.File(main.getFilesDir(), "notes/草稿").exists());
        // Rows are populated again after the delete, so child 0 is the remaining note.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.idle();
        assertEquals(1, page.lines.size());
        // 6÷4 gives 1.5, so the restored line holds both the input and its answer.
        assertTrue(page.lines.get(0).startsWith("6÷4\n=1.5"));
        assertTrue(main.findViewById(R.id.calculus).isShown());
    }

    @Test
    @Config(qualifiers = "de-rDE")//a locale that writes decimal commas
    public void aSavedBoardKeepsEachModel() {
        MainActivity main = AppRun.workspace();
        main.findViewById(R.id.btn_geometry).performClick();
        CoordView board = main.findViewById(R.id.CoordView);
        Geometry line = board.vCommand;
        for (String model : new String[] {"Cube(1,1,1)", "Cone(1,2,1)", "A(1.5,2)"}) {
            board.ManageV.beShape(-1, -1);//a touch beside every model leaves none current
            line.setText("");
            for (char c : model.toCharArray()) line.InputKey(c == '(' ? 40 : c == ')' ? 9 : c, null);
            line.InputKey(13, null);
        }
        mycloud.payed = true;
        save(main, "两个模型");
        main.findViewById(R.id.btn_delet).performLongClick();
        assertTrue(board.ManageV.Meshs.isEmpty());
        shadowOf(main).clickMenuItem(R.id.load);
        ListView list = main.findViewById(R.id.listview).findViewById(R.id.helplist);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Point A is not a mesh, so the three commands leave two meshes, in entry order.
        assertEquals(2, board.ManageV.Meshs.size());
        assertEquals(3, board.ManageV.Meshs.get(0).ModelID);
        assertEquals(7, board.ManageV.Meshs.get(1).ModelID);
        // x times the zoom over 0.3 gives user units, so 1.5 shows the decimal part survived the
        // comma locale.
        assertEquals(1.5f, board.ManageV.draw.GetbyNameV("A").x * board.ManageV.Zoom / 0.3f, 0.001f);
    }
}
