package com.obrivia.feishuantirecall;

import static com.obrivia.feishuantirecall.SettingsStartTest.await;
import static com.obrivia.feishuantirecall.SettingsStartTest.click;
import static com.obrivia.feishuantirecall.SettingsStartTest.dialogText;
import static com.obrivia.feishuantirecall.SettingsStartTest.edit;
import static com.obrivia.feishuantirecall.SettingsStartTest.start;
import static com.obrivia.feishuantirecall.SettingsStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The archive tab, the pull from the host side and the departure notice, on hand-made files. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    static final ArchiveScope SCOPE = new ArchiveScope(DataViews.PKG, "7", "9", 1L);

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Config.write(file, text);
    }

    static boolean contains(File file, String text) {
        try {
            return file.exists() && Config.read(file).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test public void scheduleAndFrequencyAreSaved() {
        View page = start().getWindow().getDecorView();
        click(page, "档案");
        boolean before = ArchiveRuntime.options(RuntimeEnvironment.getApplication()).enabled;
        click(page, "档案");
        click(page, "定时更新组织档案");
        assertEquals(!before, ArchiveRuntime.options(RuntimeEnvironment.getApplication()).enabled);
        assertFalse(edit(page, "自动更新频率", "0"));
        assertFalse(edit(page, "自动更新频率", "10081"));
        assertTrue(edit(page, "自动更新频率", "30"));
        assertEquals(30, ArchiveRuntime.options(RuntimeEnvironment.getApplication()).minutes);
        assertTrue(text(page).contains("30 分钟 · 默认 60 分钟"));
    }

    @Test public void refreshMigratesLegacyRowsIntoTheScope() throws Exception {
        write(new File(files(), "config.json"), "{\"resign\":false}");
        write(new File(files(), "resign_tracker/profiles.json"), "{\"42\":{\"name\":\"张三\",\"tenant_id\":\"9\"}}");
        View page = start().getWindow().getDecorView();
        click(page, "档案");
        click(page, "立即刷新当前组织");
        assertEquals("请先在「核心」开启「离职同事统计」", ShadowToast.getTextOfLatestToast());
        Config.resign = true;
        click(page, "立即刷新当前组织");
        assertEquals("当前账号或企业尚未确认，请先登录并重启飞书", ShadowToast.getTextOfLatestToast());
        ArchiveScopeStore.activate(files(), DataViews.PKG, SCOPE, 1L);
        click(page, "立即刷新当前组织");
        File profiles = new File(SCOPE.directory(files()), "profiles.json");
        await(() -> contains(profiles, "张三")
                && contains(new File(profiles.getParentFile(), "archive_sync_meta.json"), "\"baselineComplete\":true"));
    }

    @Test public void pullBringsTheHostArchive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start();
        // The host app keeps its own files; only its package name and files dir differ here.
        File hostFiles = new File(app.getCacheDir(), "host-files");
        ArchiveScopeStore.activate(hostFiles, DataViews.PKG, SCOPE, 1L);
        write(new File(SCOPE.directory(hostFiles), "profiles.json"),
                "{\"42\":{\"id\":\"42\",\"name\":\"李四\",\"tenant_id\":\"9\",\"is_resigned\":true}}");
        Context host = new ContextWrapper(app) {
            @Override public File getFilesDir() { return hostFiles; }
            @Override public String getPackageName() { return DataViews.PKG; }
        };
        ArchiveSync.push(host);
        File snapshot = new File(HistoricalArchiveScanner.hostSnapshotDir(files(), DataViews.PKG),
                HistoricalArchiveScanner.SNAPSHOT_PROFILES);
        await(() -> contains(snapshot, "李四"));
        assertTrue(SCOPE.sameSession(ArchiveScopeStore.active(files())));
        // The resigned list of the current scope includes the pulled rows.
        DataViews.showResignedList(activity);
        assertTrue(dialogText().contains("李四  42"));
    }

    @Test public void departureNoticeOpensListAndCloseAcknowledges() throws Exception {
        resetNotice();
        write(new File(files(), "config.json"), "{\"resign\":true}");
        ArchiveScopeStore.activate(files(), DataViews.PKG, SCOPE, 1L);
        File dir = SCOPE.directory(files());
        write(new File(dir, "employment_events.json"),
                "{\"events\":[{\"event_id\":1,\"member_id\":\"42\",\"acknowledged\":false}]}");
        write(new File(dir, "profiles.json"),
                "{\"42\":{\"id\":\"42\",\"name\":\"李四\",\"tenant_id\":\"9\",\"is_resigned\":true}}");
        View page = start().getWindow().getDecorView();
        await(() -> text(page).contains("检测到 1 位新增离职成员 · 点击查看"));
        click(page, "检测到 1 位新增离职成员 · 点击查看");
        assertTrue(dialogText().startsWith("离职同事") && dialogText().contains("李四  42"));
        for (View view : page.getTouchables())
            if ("关闭此次离职提醒".contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))
                view.performClick();
        await(() -> {
            try {
                return EmploymentEvents.pending(dir).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(page).contains("新增离职成员"));
    }

    static void resetNotice() throws Exception {
        // A fresh settings process installs the notice with its first activity.
        java.lang.reflect.Field installed = DepartureBanner.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
    }

    @Test public void sourcePickerSelectsAnotherHostApp() throws Exception {
        ArchiveScopeStore.activate(files(), DataViews.PKG, SCOPE, 1L);
        ArchiveScopeStore.activate(files(), "com.larksuite.suite",
                new ArchiveScope("com.larksuite.suite", "8", "9", 1L), 1L);
        Activity activity = start();
        // Robolectric runs the app under its default package; the picker shows in the app's own.
        Context own = new ContextWrapper(activity) {
            @Override public String getPackageName() { return "com.obrivia.feishuantirecall"; }
        };
        LinearLayout body = new LinearLayout(activity);
        activity.setContentView(body);
        ArchiveSettings.add(own, body);
        click(body, "档案来源应用");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("8", ArchiveScopeStore.active(files()).account);
    }
}
