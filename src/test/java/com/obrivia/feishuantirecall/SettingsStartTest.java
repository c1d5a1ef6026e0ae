package com.obrivia.feishuantirecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the settings app as a user opens it, and works its settings and log viewers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStartTest {
    static LauncherActivity start() {
        Robolectric.setupContentProvider(ConfigProvider.class, ConfigProvider.URI.getAuthority());
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the row whose title is exactly this text. */
    static void click(View root, String title) {
        for (View found : root.getRootView().getTouchables()) {
            if (text(found).startsWith(title + "\n")) {
                found.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The block log kept in this context's files, "" while it cannot be read. */
    static String blockLog(Context context) {
        try {
            return BlockLog.readLocal(context);
        } catch (Exception e) {
            return "";
        }
    }

    static String dialogText() {
        return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    @Test public void startsWithBothTabs() {
        LauncherActivity activity = start();
        View page = activity.getWindow().getDecorView();
        String core = text(page);
        System.out.println("settings app started:\n" + core);
        assertTrue(core.contains("防撤回") && core.contains("版本 " + ModuleBuild.BUILD));
        click(page, "档案");
        String archive = text(page);
        System.out.println(archive);
        assertTrue(archive.contains("定时更新组织档案"));
    }

    @Test public void toggleSavesAndAnnounces() throws Exception {
        View page = start().getWindow().getDecorView();
        boolean before = Config.antirecall;
        click(page, "防撤回");
        assertNotEquals(before, Config.antirecall);
        assertEquals(!before, new JSONObject(Config.read(Config.cfgFile)).getBoolean("antirecall"));
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (Config.ACTION_SYNC.equals(intent.getAction())) last = intent;
        assertEquals(!before, new JSONObject(last.getStringExtra("json")).getBoolean("antirecall"));
    }

    static boolean edit(View page, String title, String value) {
        click(page, title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        root.findFocus();
        for (View view : root.getFocusables(View.FOCUS_FORWARD))
            if (view instanceof EditText) ((EditText) view).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return !dialog.isShowing();
    }

    @Test public void invalidPatternAndColourAreRefused() {
        View page = start().getWindow().getDecorView();
        String pattern = Config.messageTimePattern;
        assertTrue(!edit(page, "时间格式", "yyyy qq"));
        assertEquals(pattern, Config.messageTimePattern);
        assertTrue(!edit(page, "边框颜色", "red"));
        assertTrue(edit(page, "边框颜色", " #ff112233 "));
        assertEquals("#FF112233", Config.recallBorderColor);
        assertTrue(text(page).contains("\n#FF112233\n"));
    }

    @Test public void logViewersShowWrittenEntries() throws Exception {
        LauncherActivity activity = start();
        View page = activity.getWindow().getDecorView();
        if (!Config.diaglog) click(page, "诊断日志");
        Diag.w("测试诊断条目");
        click(page, "查看诊断日志");
        await(() -> dialogText().contains("原始记录"));
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "原始日志");
        await(() -> dialogText().contains("测试诊断条目"));

        BlockLog.record("撤回消息翻译点击", new TextView(activity), "onClick", "原文内容");
        await(() -> blockLog(activity).contains("撤回消息翻译点击"));
        click(page, "屏蔽日志");
        await(() -> dialogText().contains("撤回消息翻译点击"));
    }
}
