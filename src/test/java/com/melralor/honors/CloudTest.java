package com.melralor.honors;

import static com.melralor.honors.AppRun.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** mycloud with the server stand-in, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Before
    public void unpaid() {
        mycloud.payed = false;
        mycloud.Score = 0;
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the dialog that the action brings up (at once or once the server answers). */
    private static String answer(Runnable action) {
        AlertDialog before = latest();
        action.run();
        AppRun.waitFor(() -> latest() != before && latest().isShowing());
        return shadowOf(latest()).getMessage().toString();
    }

    private static Runnable click(Activity a, int id) {
        return () -> a.findViewById(id).performClick();
    }

    private static void fill(Activity a, String name, String password, String again) {
        AppRun.type(a, R.id.nickname, name);
        AppRun.type(a, R.id.password, password);
        AppRun.type(a, R.id.again, again);
    }

    private static void workspaceOf(MainActivity main) {
        AppRun.waitFor(() -> main.findViewById(R.id.calculus) != null);
    }

    @Test
    public void loginTakesTheGoodPasswordOnly() {
        MainActivity main = AppRun.agree();
        AppRun.register(main, AppRun.newName(), PASSWORD);
        assertEquals("用户信息不完整！", answer(click(main, R.id.login_bn)));
        AppRun.type(main, R.id.password, "wrong12");
        assertEquals("用户ID、用户名或密码错误！", answer(click(main, R.id.login_bn)));
        assertNotNull(main.findViewById(R.id.login_bn));
        AppRun.login(main, PASSWORD, false);
        workspaceOf(main);
    }

    @Test
    public void loginOnANewPhoneBringsBackPhoneEmailAndScore() {
        MainActivity main = AppRun.workspace();
        String id = "" + main.cloud.s_id, name = main.cloud.s_name;
        main.uiHand.obtainMessage(50).sendToTarget();    // two rewards for rewrites
        main.uiHand.obtainMessage(50).sendToTarget();
        AppRun.settle();
        AppRun.prefs().edit().clear().commit();
        mycloud.Score = 0;
        MainActivity other = AppRun.agree();
        AppRun.type(other, R.id.user_id, id);
        AppRun.type(other, R.id.nickname, name);
        AppRun.login(other, PASSWORD, false);
        workspaceOf(other);
        assertEquals("13800138000", other.cloud.s_phone);
        assertEquals(name + "@example.com", other.cloud.s_email);
        assertEquals(2, mycloud.Score);
    }

    @Test
    public void registerChecksEachRuleThenMakesTheAccount() {
        MainActivity main = AppRun.agree();
        String taken = AppRun.newName();
        AppRun.register(main, taken, PASSWORD);
        main.findViewById(R.id.to_regist_bn).performClick();
        String[][] rules = {
                {"", PASSWORD, PASSWORD, "请输入用户名！"},
                {"abcdefghijklmnop", PASSWORD, PASSWORD, "用户名过长！"},
                {"name", "", "", "密码不能为空！"},
                {"name", PASSWORD, "secret2", "两次输入的密码不一致！"},
                {"name", "12345", "12345", "密码长度须在6-15个字符之间！"},
                {"name", "123456789012345", "123456789012345", "密码长度须在6-15个字符之间！"}};
        for (String[] rule : rules) {
            fill(main, rule[0], rule[1], rule[2]);
            main.findViewById(R.id.Registe_bn).performClick();
            assertEquals(rule[3], ((TextView) main.findViewById(R.id.prompt)).getText().toString());
        }
        fill(main, taken, PASSWORD, PASSWORD);
        assertEquals("用户名已被注册！", answer(click(main, R.id.Registe_bn)));
        String name = AppRun.newName();
        fill(main, name, PASSWORD, PASSWORD);
        String said = answer(click(main, R.id.Registe_bn));
        assertEquals("注册成功！您的ID是：" + main.cloud.s_id, said);
        assertEquals("" + main.cloud.s_id, ((TextView) main.findViewById(R.id.user_id)).getText().toString());
        assertEquals(name, ((TextView) main.findViewById(R.id.nickname)).getText().toString());
    }

    /** The settings' edit button asks for the password first. */
    private static void editInfo(String password) {
        AlertDialog prompt = latest();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void editInfoBehindThePasswordPrompt() {
        MainActivity main = AppRun.workspace();
        shadowOf(main).clickMenuItem(R.id.myset);
        assertEquals("密码错误！", answer(() -> {
            main.findViewById(R.id.editinof_bn).performClick();
            editInfo("wrong12");
        }));
        main.findViewById(R.id.editinof_bn).performClick();
        editInfo(PASSWORD);
        AppRun.idle();
        fill(main, main.cloud.s_name, "secret9", "secret9");
        AppRun.type(main, R.id.phone, "13900139000");
        assertEquals("用户信息已修改！", answer(click(main, R.id.Registe_bn)));
        assertNotNull(main.findViewById(R.id.calculus));
        MainActivity next = AppRun.follow(AppRun.launch());    // the server takes the new password
        AppRun.login(next, "secret9", false);
        workspaceOf(next);
        assertEquals("13900139000", next.cloud.s_phone);
    }

    @Test
    public void logoutForgetsTheAccountAndCloses() {
        MainActivity main = AppRun.workspace();
        shadowOf(main).clickMenuItem(R.id.myset);
        main.findViewById(R.id.logout_bn).performClick();
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(main.isFinishing());
        assertEquals("", AppRun.prefs().getString("name", "?"));
        assertEquals(0, AppRun.prefs().getInt("id", -1));
    }

    @Test
    public void autoLoginOpensTheWorkspaceOnTheNextStart() {
        MainActivity main = AppRun.agree();
        AppRun.register(main, AppRun.newName(), PASSWORD);
        AppRun.login(main, PASSWORD, true);
        workspaceOf(main);
        MainActivity next = AppRun.follow(AppRun.launch());
        workspaceOf(next);
    }

    @Test
    public void onlyANewerVersionBringsTheUpdateDialog() {
        AppRun.agree();
        AppRun.settle();
        assertNull(latest());
        AppRun.server().setVersion(BuildConfig.VERSION_CODE + 1);
        try {
            MainActivity next = AppRun.follow(AppRun.launch());
            AppRun.settle();
            assertEquals(next.getString(R.string.update_title), shadowOf(latest()).getTitle().toString());
        } finally {
            AppRun.server().setVersion(BuildConfig.VERSION_CODE);
        }
    }

    @Test
    public void noServerGivesTheExitDialog() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            AppRun.prefs().edit()
                    .putString("server", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        }
        MainActivity main = AppRun.agree();
        AppRun.settle();
        assertEquals("无网络服务，点击确定退出！", shadowOf(latest()).getTitle().toString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theCloudFormulaListPagesAndATappedRowRuns() {
        MainActivity main = AppRun.workspace();
        Search list = main.findViewById(R.id.listview);
        shadowOf(main).clickMenuItem(R.id.loadnet);
        AppRun.waitFor(() -> list.data.size() >= 15);
        assertEquals("1", list.data.get(0).get("fid"));
        list.listview.setSelection(14);
        AppRun.waitFor(() -> list.data.size() == 21);    // the second page, the last
        assertNotNull(list.data.get(20).get("curve"));
        assertEquals(11, Global.currview);
        list.listview.performItemClick(null, 0, 0);    // a formula: onto the calculation page
        AppRun.idle();
        assertEquals(2, Global.currview);
        String last = list.page.lines.get(list.page.lines.size() - 1);
        assertTrue(last.startsWith(list.data.get(0).get("fun")));
        assertEquals("球", list.data.get(18).get("label"));
        list.listview.performItemClick(null, 18, 18);    // a shape: onto the geometry board
        AppRun.idle();
        assertEquals(1, Global.currview);
        assertEquals(4, list.manage.Meshs.get(list.manage.Meshs.size() - 1).ModelID);
        list.data.clear();
        main.uiHand.obtainMessage(99, "方程").sendToTarget();
        AppRun.waitFor(() -> list.data.size() == 2);
        assertTrue(list.data.get(1).get("label").contains("方程"));
    }

    @Test
    public void aCourseNeedsItsScoreThenDownloadsAndOpens() {
        MainActivity main = AppRun.workspace();
        main.findViewById(R.id.btn_talk).performClick();
        ListView courses = main.findViewById(R.id.GroupList);
        AppRun.waitFor(() -> courses.getAdapter().getCount() > 0);
        assertEquals("二次函数入门 -- 数学天地", ((Map<?, ?>) courses.getAdapter().getItem(0)).get("alias"));
        assertEquals("积分不够！", answer(() -> courses.performItemClick(null, 0, 0)));
        for (int i = 0; i < 5; i++)
            main.uiHand.obtainMessage(50).sendToTarget();    // five rewards: the course's 5
        AppRun.settle();
        courses.performItemClick(null, 0, 0);
        AppRun.waitFor(() -> Global.currview == 2);
        AppRun.settle();
        assertTrue(new File(main.getFilesDir(), "course/first/二次函数入门.math").exists());
        Search list = main.findViewById(R.id.listview);    // the course's lines are on the page
        assertTrue(list.page.lines.stream().anyMatch(line -> line.startsWith("x\u00052\u0006-2x-3=0\n")));
        assertEquals(0, mycloud.Score);
        // The server took the purchase: no refusal came after the first dialog.
        assertEquals("积分不够！", shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void feedbackNeedsTextThenReachesTheServer() {
        MainActivity main = AppRun.workspace();
        shadowOf(main).clickMenuItem(R.id.myset);
        assertEquals("还没有输入反馈信息！", answer(click(main, R.id.submit)));
        AppRun.type(main, R.id.suggest, "希望增加复数计算");
        assertEquals("反馈已收到，谢谢！", answer(click(main, R.id.submit)));
    }

    @Test
    public void saveIsLockedWhileUnpaid() {
        MainActivity main = AppRun.workspace();
        AppRun.settle();
        assertFalse(mycloud.payed);
        assertEquals("此功能未授权！", answer(() -> shadowOf(main).clickMenuItem(R.id.save)));
    }

    /** A course zip as SaveFun makes it: the folder name, then its one note. */
    private static File course(MainActivity main, String name) throws IOException {
        File zip = new File(main.getFilesDir(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name + "/练习.math"));
            out.write("MATH2.0\n".getBytes());
        }
        return zip;
    }

    @Test
    public void aPaidAccountUploadsACourse() throws IOException {
        MainActivity main = AppRun.workspace();
        AppRun.settle();
        for (int i = 0; i < 20; i++)    // the course list now runs past its first page of 20
            main.cloud.SaveModel(course(main, "c" + i + "_" + System.nanoTime()), "练习", "0");
        AppRun.settle();
        mycloud.payed = true;    // the test's own call: the server answers every account unpaid
        shadowOf(main).clickMenuItem(R.id.save);
        AlertDialog save = latest();
        ((RadioGroup) save.findViewById(R.id.group)).check(R.id.SaveClass);
        ((EditText) save.findViewById(R.id.save_title)).setText("我的课程");
        ((EditText) save.findViewById(R.id.editTextNumber)).setText("3");
        assertEquals("上传成功！", answer(() -> save.findViewById(R.id.save_bn).performClick()));
        main.findViewById(R.id.btn_talk).performClick();
        ListView courses = main.findViewById(R.id.GroupList);
        AppRun.waitFor(() -> courses.getAdapter().getCount() > 1);
        AbsListView.OnScrollListener scroll = shadowOf(courses).getOnScrollListener();
        scroll.onScroll(courses, 13, 7, 20);    // at the bottom, and again before the next page came
        scroll.onScroll(courses, 13, 7, 20);
        AppRun.settle();
        int n = courses.getAdapter().getCount();
        assertEquals(String.valueOf(n), ((Map<?, ?>) courses.getAdapter().getItem(n - 1)).get("id"));    // each row once
        Map<?, ?> last = (Map<?, ?>) courses.getAdapter().getItem(n - 1);
        assertEquals("我的课程 -- " + main.cloud.s_name, last.get("alias"));
        assertEquals("3", last.get("laud"));
    }
}
