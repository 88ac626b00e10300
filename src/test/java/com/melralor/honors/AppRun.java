package com.melralor.honors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;

/**
 * Starts the app for the tests as a user does: Cover as the launcher starts it, the privacy
 * dialog agreed, then MainActivity. The app's server is the stand-in of stubs/cloudstub, started
 * once on a free loopback port and shared by the tests (its accounts carry over from test to test,
 * so each test makes its own).
 */
class AppRun {
    static final String PASSWORD = "secret1";
    private static CloudServer server;
    private static String address;

    /** The server stand-in, started on first use. */
    static CloudServer server() {
        // Made once per test run; later calls reuse it, along with the accounts earlier tests
        // created.
        if (server == null) {
            try {
                server = new CloudServer(new File("stubs/cloudstub/data"),
                        Files.createTempDirectory("cloudstub").toFile());
                // Port 0 lets start choose a free port, whose number it returns.
                address = "http://127.0.0.1:" + server.start(0) + "/";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** The app's "MathCompute" preferences (fresh in each test). */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MathCompute", Context.MODE_PRIVATE);
    }

    /**
     * Launches Cover; on a first launch it shows the privacy dialog. The app's server setting
     * points at the stand-in, unless the test has set one itself.
     */
    static Cover launch() {
        server();
        // commit writes the setting before Cover is built, which reads it. A server that a test
        // set itself is left unchanged.
        if (!prefs().contains("server"))
            prefs().edit().putString("server", address).commit();
        return Robolectric.buildActivity(Cover.class).setup().get();
    }

    /** Agrees in the privacy dialog of a first launch and starts the MainActivity it opens. */
    static MainActivity agree() {
        Cover cover = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.user_agree).performClick();
        return follow(cover);
    }

    /**
     * Starts the activity that the given one opened last, the host reporting the OpenGL ES 3.0
     * that the workspace (MainActivity.Init) requires: a login may open it while it starts.
     */
    static MainActivity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Registered before buildActivity so that onActivityPreCreated runs for this activity.
        // Each call registers one more callback.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Gles3());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * Starts the app and opens the workspace as a new user does: registers a fresh account on
     * the register screen, then logs in with it on the login screen.
     */
    static MainActivity workspace() {
        MainActivity main = agree();
        register(main, newName(), PASSWORD);
        login(main, PASSWORD, false);
        // The workspace view appears only after the login answer has come back from the server
        // thread and been run on the main looper.
        waitFor(() -> main.findViewById(R.id.calculus) != null);
        return main;
    }

    /** A name no account of the server has yet. */
    static String newName() {
        // nanoTime in base 36 gives each call a different name, and the "u" makes it start with a
        // letter.
        return "u" + Long.toString(System.nanoTime(), 36);
    }

    /**
     * From the login screen: registers (phone 13800138000, email name@example.com) and waits for
     * the login screen showing the new id.
     */
    static void register(MainActivity main, String name, String password) {
        main.findViewById(R.id.to_regist_bn).performClick();
        type(main, R.id.nickname, name);
        type(main, R.id.password, password);
        type(main, R.id.again, password);
        type(main, R.id.phone, "13800138000");
        type(main, R.id.email, name + "@example.com");
        main.findViewById(R.id.Registe_bn).performClick();
        // login_bn appears again only after the app has handled the register answer.
        waitFor(() -> main.findViewById(R.id.login_bn) != null);
    }

    /** On the login screen (id and name filled in by the app): types the password and logs in. */
    static void login(MainActivity main, String password, boolean autologin) {
        type(main, R.id.password, password);
        ((CheckBox) main.findViewById(R.id.autoLogin)).setChecked(autologin);
        main.findViewById(R.id.login_bn).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Runs what the main looper has queued, until done holds (the server answers on threads). */
    static void waitFor(BooleanSupplier done) {
        // The looper is idled before each check, with 20 ms pauses, until the 10 s deadline.
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !done.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("still waiting after 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Makes each activity's host report OpenGL ES 3.0 before the activity is created. */
    private static class Gles3 implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity a, Bundle state) {
            ConfigurationInfo gles3 = new ConfigurationInfo();
            gles3.reqGlEsVersion = 0x30000;
            shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
                    .setDeviceConfigurationInfo(gles3);
        }
        @Override public void onActivityCreated(Activity a, Bundle state) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }

    /** Waits until every call to the server has answered and its answer has run. */
    static void settle() {
        // Every server call runs on a thread named "mycloud", so once none is alive every answer
        // has been posted. The idle that follows runs the last of them.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("mycloud")));
        idle();
    }

    /** The listener that KeyboardBuilder registers on a keyboard view, as a key press reaches it. */
    static KeyboardView.OnKeyboardActionListener keys(View keyboard) {
        try {
            // The getter is not public, so it is reached by reflection; any failure fails the
            // test.
            Method get = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
            get.setAccessible(true);
            return (KeyboardView.OnKeyboardActionListener) get.invoke(keyboard);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main looper has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
