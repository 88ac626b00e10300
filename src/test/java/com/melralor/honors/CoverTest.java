/*
 * Checks the privacy gate that Cover puts before the app. A first launch shows the privacy dialog
 * and starts nothing. Agreeing stores the flag and reaches the login screen. Declining stores
 * false and finishes. A later launch skips the dialog and starts MainActivity.
 */
package com.melralor.honors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
    /**
     * The preferences file where Cover keeps the userProtocol flag.
     */
    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("MathCompute", Activity.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchShowsThePrivacyDialog() {
        Cover cover = AppRun.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.textview30));
        // While the dialog waits for an answer, no next activity has been started.
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void agreeingStoresItAndOpensTheLoginScreen() {
        MainActivity main = AppRun.agree();
        assertTrue(prefs(main).getBoolean("userProtocol", false));
        assertNotNull(main.findViewById(R.id.login_bn));
        assertNotNull(main.findViewById(R.id.user_id));
    }

    @Test
    public void decliningFinishes() {
        Cover cover = AppRun.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.noAgree_bn).performClick();
        assertTrue(cover.isFinishing());
        // The default here is true, so reading false shows that declining stored false and did not
        // just leave the key unset.
        assertFalse(prefs(cover).getBoolean("userProtocol", true));
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void aSecondLaunchGoesStraightOn() {
        AppRun.agree();
        // Forgets the first launch's dialog, so the null check below sees only what the second
        // launch shows.
        ShadowDialog.reset();
        Cover again = AppRun.launch();
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
