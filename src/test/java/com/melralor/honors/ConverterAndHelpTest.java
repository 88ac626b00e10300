/*
 * Drives the unit converter and the help tree through the workspace's own views. The converter
 * test opens the converter screen, then for each case sets the category spinner, then the from and
 * to unit spinners, focuses the left field, types on the number keyboard, and reads the right
 * field. The help test opens the topic list, expands one row and checks that recycled row views
 * are set up again for the rank they now show.
 */
package com.melralor.honors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConverterAndHelpTest {
    /** Presses keys on a keyboard view as a finger does. */
    private static void press(KeyboardView keyboard, String keys) {
        // Each character is sent as its own key code, so "2.5" arrives as the codes 50, 46, 53, as
        // a finger pressing three keys would send.
        KeyboardView.OnKeyboardActionListener l = AppRun.keys(keyboard);
        for (char c : keys.toCharArray()) l.onKey(c, new int[] {c});
    }

    private static String convert(MainActivity main, int kind, int from, int to, String number) {
        Spinner category = main.findViewById(R.id.spinner);
        category.setSelection(kind);
        // The idle lets the category change be handled before the unit spinners are set, so the
        // unit choices apply to the new category.
        AppRun.idle();
        ((Spinner) main.findViewById(R.id.spinner2)).setSelection(from);
        ((Spinner) main.findViewById(R.id.spinner3)).setSelection(to);
        AppRun.idle();
        EditText left = main.findViewById(R.id.leftvalue);
        left.requestFocus();
        press(main.findViewById(R.id.number_keyboard), number);
        // The answer carries its unit suffix, as in "100.0(°C)".
        return ((EditText) main.findViewById(R.id.rightvalue)).getText().toString();
    }

    @Test
    public void unitConverterConvertsAsTyped() {
        MainActivity main = AppRun.workspace();
        main.findViewById(R.id.btn_standard).performClick();
        // Strips the "(m)" suffix so the number can be compared with a tolerance: 2.5 of unit 0 in
        // category 0 should give 2500.
        assertEquals(2500.0, Double.parseDouble(convert(main, 0, 0, 1, "2.5").replace("(m)", "")), 1e-6);
        assertEquals("100.0(°C)", convert(main, 6, 1, 0, "212"));
        assertEquals("ff(HEX)", convert(main, 12, 2, 3, "255"));
        // A second point makes the input unparsable, and the right field shows the error message
        // in place of a number.
        assertEquals("数值格式错误！", convert(main, 0, 0, 1, "2..5"));
    }

    @Test
    public void helpOpensItsTopics() {
        MainActivity main = AppRun.workspace();
        shadowOf(main).clickMenuItem(R.id.help);
        ListView list = main.findViewById(R.id.help).findViewById(R.id.helplist);
        ShadowListView rows = shadowOf(list);
        // Builds the child views so that getChildAt can reach rows.
        rows.populateItems();
        int before = list.getAdapter().getCount();
        assertTrue(before > 5);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Tapping row 1 opens its subtopics below it, so the count grows.
        assertTrue(list.getAdapter().getCount() > before);
        shadowOf(list).populateItems();
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.textView19)).getText().length() > 10);
        // Rows are recycled across ranks: a root row's view, then a deeper row's, serve a first rank row.
        TreeAdapter tree = (TreeAdapter) list.getAdapter();
        View first = tree.getView(1, tree.getView(0, null, list), list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.checkBox).getVisibility());
        first = tree.getView(1, tree.getView(2, null, list), list);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, first.getLayoutParams().width);
    }
}
