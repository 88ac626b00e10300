package com.melralor.honors;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host as the phone's launcher does (its server, the stand-in in
 * stubs/cloudstub, started first) and prints what each screen holds, with a screenshot of each in
 * target/: the privacy dialog, the login screen, and the workspace after a new user registers and
 * logs in. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Cover cover = AppRun.launch();
        // Right after launch, the latest dialog is the privacy dialog.
        Dialog privacy = ShadowDialog.getLatestDialog();
        show("Privacy dialog", privacy.getWindow().getDecorView(), "target/screen-privacy.png");
        privacy.findViewById(R.id.user_agree).performClick();
        MainActivity main = AppRun.follow(cover);
        show("Login screen", main.getWindow().getDecorView(), "target/screen-login.png");
        AppRun.register(main, AppRun.newName(), AppRun.PASSWORD);
        AppRun.login(main, AppRun.PASSWORD, false);
        // The workspace is built after login completes, so the test waits until the calculus view
        // exists.
        AppRun.waitFor(() -> main.findViewById(R.id.calculus) != null);
        show("Workspace", main.getWindow().getDecorView(), "target/screen-workspace.png");
    }

    private static void show(String title, View root, String png) throws IOException {
        System.out.println("== " + title + " ==");
        print(root);
        // Bitmap.createBitmap throws on a zero width or height, so an unlaid-out root gets only
        // its printed text.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot: " + png + ")");
        }
    }

    private static void print(View v) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String hint = t.getHint() == null ? "" : "  [" + t.getHint() + "]";
            // Text views with neither text nor a hint would only print an empty line, so they are
            // left out.
            if (t.getText().length() > 0 || !hint.isEmpty())
                System.out.println(v.getClass().getSimpleName() + ": " + t.getText() + hint);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
