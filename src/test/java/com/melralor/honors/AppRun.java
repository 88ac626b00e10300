package com.melralor.honors;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app for the tests as a user does: Cover as the launcher starts it, the privacy
 * dialog agreed, then MainActivity.
 */
class AppRun {
    /** Launches Cover; on a first launch it shows the privacy dialog. */
    static Cover launch() {
        return Robolectric.buildActivity(Cover.class).setup().get();
    }

    /** Agrees in the privacy dialog of a first launch and starts the MainActivity it opens. */
    static MainActivity agree() {
        Cover cover = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.user_agree).performClick();
        return follow(cover);
    }

    /** Starts the activity that the given one opened last. */
    static MainActivity follow(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * Starts the app and opens the workspace (MainActivity.Init), the host reporting the
     * OpenGL ES 3.0 that Init requires.
     */
    static MainActivity workspace() {
        MainActivity main = agree();
        ConfigurationInfo gles3 = new ConfigurationInfo();
        gles3.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles3);
        // Until mycloud logs in through the server stand-in, the workspace is opened as a
        // successful login opens it.
        main.uiHand.obtainMessage(3).sendToTarget();
        idle();
        return main;
    }

    /** Runs what the main looper has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
