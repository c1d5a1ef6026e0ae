package com.obrivia.feishuantirecall;

import static com.obrivia.feishuantirecall.SettingsStartTest.await;
import static com.obrivia.feishuantirecall.SettingsStartTest.blockLog;
import static com.obrivia.feishuantirecall.SettingsStartTest.click;
import static com.obrivia.feishuantirecall.SettingsStartTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;
import android.widget.Switch;

import dalvik.system.PathClassLoader;

import com.ss.android.lark.account.AccountManager;
import com.ss.android.lark.chat.blueprint.MessageTimeBlock;
import com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block.MessageFooterBlock;
import com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block.MessageGlobalBlock;
import com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block.MessageTranslateBlock;
import com.ss.android.lark.chat.entity.message.Message;
import com.ss.android.lark.contact.TenantMembers;
import com.ss.android.lark.setting.SettingActivity;
import com.ss.android.lark.translate.cell_ui.TranslationAnimationView;

import io.github.libxposed.api.LocalFramework;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the module as the framework and the host app would: loads the entry class named in
 * java_init.list, announces the host package, starts the host Application, then recalls a
 * message and binds its bubble.
 */
@RunWith(RobolectricTestRunner.class)
// One host process per JVM: MessageTimeDisplay installs once, so the time test starts first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModuleStartTest {
    static LocalFramework start(Application app) throws Throwable {
        return start(app, "");
    }

    /** dexPath: the host's dex files, as DexListing lists them; empty for none. */
    static LocalFramework start(Application app, String dexPath) throws Throwable {
        String entry;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(ModuleStartTest.class
                .getResourceAsStream("/META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            entry = in.readLine().trim();
        }
        // Statics outlive a test in this JVM; in a fresh host process the context is the one that
        // the Application.onCreate hook below sets, so earlier tests' contexts are put aside here.
        Config.setContext(app);
        LocalFramework framework = new LocalFramework();
        XposedModule module = (XposedModule) Class.forName(entry)
                .getConstructor(XposedInterface.class).newInstance(framework);
        // The host's own loader is a dex class loader; this one hands every host class to the
        // stand-ins on the test class path.
        ClassLoader loader = new PathClassLoader(dexPath, ModuleStartTest.class.getClassLoader());
        module.onPackageLoaded(new XposedModule.PackageLoadedParam() {
            @Override public String getPackageName() { return DataViews.PKG; }
            @Override public ClassLoader getClassLoader() { return loader; }
        });
        framework.call(Application.class.getMethod("onCreate"), app);
        return framework;
    }

    static void sync(Application app, String json) {
        Intent sync = new Intent(Config.ACTION_SYNC);
        sync.putExtra("json", json);
        app.sendBroadcast(sync);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void messageTimeFollowsSyncedConfig() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // An earlier start verified a time binding of this host build and saved it as the anchor.
        AnchorCache.save(new File(app.getFilesDir(), "feishukit/anchors/time.properties"), AnchorCache.identity(app),
                MessageFooterBlock.class.getMethod("bind", MessageFooterBlock.FooterViewHolder.class, Message.class));
        LocalFramework framework = start(app);
        sync(app, "{\"messageTimeAlways\":true,\"messageTimeFormatting\":true,\"messageTimePattern\":\"yyyy/MM/dd HH:mm\"}");
        Method bind = MessageTimeBlock.class.getMethod("bind", Object.class, ViewGroup.class, Message.class);
        Method click = View.class.getMethod("performClick");
        await(() -> String.join("\n", framework.logs).contains("候选已安装"));
        assertTrue(String.join("\n", framework.logs).contains("候选已安装 1"));

        long[] times = {1700000000L, 1710000000L};
        TextView[] labels = new TextView[times.length];
        for (int i = 0; i < times.length; i++) {
            // The host left a label in the second layout only; always-on adds one to the first.
            FrameLayout layout = new FrameLayout(app);
            if (i == 1) {
                TextView host = new TextView(app);
                host.setTag(BlueprintTimeAccess.TAG);
                layout.addView(host);
            }
            framework.call(bind, new MessageTimeBlock(), null, layout, new Message("10" + i, "202", times[i]));
            labels[i] = (TextView) layout.findViewWithTag(BlueprintTimeAccess.TAG);
            assertEquals(MessageTimeFormat.format(times[i], "yyyy/MM/dd HH:mm"), labels[i].getText().toString());
            System.out.println("message time " + i + ": " + labels[i].getText());
        }
        sync(app, "{\"messageTimePattern\":\"MM-dd HH:mm:ss\"}");
        for (int i = 0; i < times.length; i++) {
            assertEquals(MessageTimeFormat.format(times[i], "MM-dd HH:mm:ss"), labels[i].getText().toString());
            System.out.println("after CONFIG_SYNC " + i + ": " + labels[i].getText());
        }
        // A click on a formatted time shows the host's own text, and the next one formats it again.
        String hostText = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(times[1] * 1000L));
        assertEquals(Boolean.TRUE, framework.call(click, labels[1]));
        assertEquals(hostText, labels[1].getText().toString());
        System.out.println("after click: " + labels[1].getText());
        framework.call(click, labels[1]);
        assertEquals(MessageTimeFormat.format(times[1], "MM-dd HH:mm:ss"), labels[1].getText().toString());
        // The label the module added has no host text: a click leaves the formatted time.
        assertEquals(Boolean.TRUE, framework.call(click, labels[0]));
        assertEquals(MessageTimeFormat.format(times[0], "MM-dd HH:mm:ss"), labels[0].getText().toString());

        // The reused anchor formats the time label of the host's message footer.
        MessageFooterBlock.FooterViewHolder footer = new MessageFooterBlock.FooterViewHolder(app);
        framework.call(MessageFooterBlock.class.getMethod("bind", MessageFooterBlock.FooterViewHolder.class, Message.class),
                new MessageFooterBlock(), footer, new Message("103", "202", times[0]));
        assertEquals(MessageTimeFormat.format(times[0], "MM-dd HH:mm:ss"), footer.mTimeTv.getText().toString());
        System.out.println("reused anchor: " + footer.mTimeTv.getText());
    }

    @Test public void organisationRefreshNoticesADeparture() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ArchiveTest.write(new File(app.getFilesDir(), "config.json"), "{\"resign\":true}");
        AccountManager.signIn("7", "9");
        TenantMembers.put("9", new TenantMembers.Member("42", "李四", false));
        TenantMembers.put("9", new TenantMembers.Member("43", "王五", false));
        ArchiveRuntime.saveOptions(app, new ArchiveOptions(true, 60));
        start(app);
        await(() -> ArchiveRuntime.current(app) != null);
        File profiles = new File(ArchiveRuntime.current(app).directory(app.getFilesDir()), "profiles.json");
        await(() -> ArchiveTest.contains(profiles, "王五") && ArchiveTest.contains(profiles, "李四"));

        // 王五 resigns; 立即刷新当前组织 makes the host refresh at once.
        TenantMembers.put("9", new TenantMembers.Member("43", "王五", true));
        View archive = SettingsStartTest.start().getWindow().getDecorView();
        click(archive, "档案");
        click(archive, "立即刷新当前组织");
        await(() -> {
            try {
                return EmploymentEvents.pending(profiles.getParentFile()).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        ArchiveTest.resetNotice();
        View page = SettingsStartTest.start().getWindow().getDecorView();
        await(() -> SettingsStartTest.text(page).contains("检测到 1 位新增离职成员 · 点击查看"));
        click(page, "检测到 1 位新增离职成员 · 点击查看");
        assertTrue(dialogText().contains("王五  43"));

        // Turned off, the host refreshes no more.
        click(page, "档案");
        click(page, "定时更新组织档案");
        TenantMembers.put("9", new TenantMembers.Member("42", "李四", true));
        HostArchive.restart();
        Thread.sleep(300);
        assertFalse(ArchiveRuntime.options(app).enabled);
        assertFalse(new JSONObject(Config.read(profiles)).getJSONObject("42").getBoolean("is_resigned"));
    }

    @Test public void recallIsKeptAndBubbleMarked() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh host process starts with the defaults; other tests in this JVM may have toggled them.
        Config.antirecall = true;
        Config.showRecallHint = true;
        ArchiveTest.write(new File(app.getFilesDir(), "config.json"), "{\"diaglog\":true}");
        // The signed-in user's account scope is confirmed at start; recall marks are kept under it.
        AccountManager.signIn("7", "9");
        LocalFramework framework = start(app);
        await(() -> RecallMessages.account().equals("7"));

        Message message = new Message("101", "202", 1700000000L);
        framework.call(Message.class.getMethod("setRecalled", boolean.class), message, true);
        assertFalse(message.isRecalled());
        assertTrue(RecallMessages.marked("7", "202", "101"));

        FrameLayout bubble = new FrameLayout(app);
        framework.call(MessageGlobalBlock.class.getMethod("bind",
                MessageGlobalBlock.MessageGlobalViewHolder.class, Message.class),
                new MessageGlobalBlock(), new MessageGlobalBlock.MessageGlobalViewHolder(bubble), message);
        assertEquals("已撤回，原文已保留", String.valueOf(bubble.getContentDescription()));

        MessageTranslateBlock translate = new MessageTranslateBlock();
        Method click = MessageTranslateBlock.class.getMethod("onTranslateClick",
                MessageTranslateBlock.TranslateHolder.class, Message.class, View.class);
        MessageTranslateBlock.TranslateHolder holder =
                new MessageTranslateBlock.TranslateHolder(new TranslationAnimationView(app));
        framework.call(click, translate, holder, message, new TextView(app));
        framework.call(click, translate, holder, new Message("102", "202", 1700000000L), new TextView(app));
        assertEquals(Arrays.asList("102"), translate.opened);
        await(() -> blockLog(app).contains("撤回消息翻译点击"));
        String blocked = blockLog(app);
        assertTrue(blocked.contains("撤回消息翻译点击"));
        File marks = new File(app.getFilesDir(), "feishukit/recall_marks/7.marks");
        await(marks::exists);
        assertEquals("202:101\n", Config.read(marks));

        System.out.println("module started: recalled=" + message.isRecalled()
                + " marked=" + RecallMessages.marked("7", "202", "101")
                + " bubble=" + bubble.getContentDescription() + " translations opened=" + translate.opened
                + " marks=" + Config.read(marks).trim() + "\nblock log:\n" + blocked);
        for (String line : framework.logs) System.out.println("framework log: " + line);

        // The host's settings screen has the module's entry; its panel shows the hook status and
        // the host process's diagnostic log.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).get();
        framework.call(SettingActivity.class.getDeclaredMethod("onCreate", Bundle.class), settings, (Object) null);
        click(settings.getWindow().getDecorView(), "飞书防撤回");
        String panel = dialogText();
        System.out.println("host settings panel:\n" + panel);
        assertTrue(panel.contains("撤回气泡：" + RecallBubbleUi.status()) && panel.contains("消息时间：" + MessageTimeDisplay.status())
                && panel.contains("防撤回"));
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "查看诊断日志");
        await(() -> dialogText().contains("已实际处理撤回写入"));
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "原始日志");
        await(() -> dialogText().contains("防撤回成功 3/3 recall kept: 101"));
    }

    /** The chat app as the process it is on a phone: its own package and a files dir of its own. */
    static class HostApp extends Application {
        private final File files;

        HostApp(Context base, File files) {
            attachBaseContext(base);
            this.files = files;
        }

        @Override public File getFilesDir() {
            files.mkdirs();
            return files;
        }

        @Override public String getPackageName() { return DataViews.PKG; }
        @Override public Context getApplicationContext() { return this; }
    }

    @Test public void settingsReachTheOtherSide() throws Throwable {
        Application settings = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ConfigProvider.class, ConfigProvider.URI.getAuthority());
        HostApp host = new HostApp(settings, new File(settings.getFilesDir().getParentFile(), "lark_files"));
        // The chat app's last copy is older: 撤回提示 on, 离职同事统计 and the scheduled update off.
        ArchiveTest.write(new File(host.getFilesDir(), "config.json"), "{\"showRecallHint\":true,\"resign\":false}");
        // Changed in the settings app while the chat app is not running.
        Config.setFilesDir(settings.getFilesDir());
        Config.setContext(settings);
        Config.showRecallHint = false;
        Config.resign = true;
        Config.save();
        ArchiveRuntime.saveOptions(settings, new ArchiveOptions(true, 45));
        AccountManager.signIn("7", "9");
        TenantMembers.put("9", new TenantMembers.Member("44", "赵六", false));
        LocalFramework framework = start(host);
        assertFalse(new JSONObject(Config.read(new File(host.getFilesDir(), "config.json"))).getBoolean("showRecallHint"));
        assertEquals(45, ArchiveRuntime.options(host).minutes);
        await(() -> ArchiveRuntime.current(host) != null && ArchiveTest.contains(
                new File(ArchiveRuntime.current(host).directory(host.getFilesDir()), "profiles.json"), "赵六"));

        // 撤回提示 turned on in the module's panel inside the chat app, the settings app not running.
        SettingActivity hostSettings = Robolectric.buildActivity(SettingActivity.class).get();
        framework.call(SettingActivity.class.getDeclaredMethod("onCreate", Bundle.class), hostSettings, (Object) null);
        click(hostSettings.getWindow().getDecorView(), "飞书防撤回");
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "撤回提示");
        View page = SettingsStartTest.start().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        page.findViewsWithText(found, "撤回提示", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(((Switch) found.get(0)).isChecked());
        assertTrue(new JSONObject(Config.read(new File(host.getFilesDir(), "config.json"))).getBoolean("showRecallHint"));

        // 自动更新频率 changed in the panel's 档案 tab: refreshed on the host at once, kept by the settings app.
        TenantMembers.put("9", new TenantMembers.Member("45", "钱七", false));
        ArchiveRuntime.saveOptions(host, new ArchiveOptions(true, 30));
        assertEquals(30, ArchiveRuntime.options(settings).minutes);
        await(() -> ArchiveTest.contains(
                new File(ArchiveRuntime.current(host).directory(host.getFilesDir()), "profiles.json"), "钱七"));
    }
}
