package com.obrivia.feishuantirecall;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/** The module's entry inside the host app, named in META-INF/xposed/java_init.list. */
public class AntiRecall extends XposedModule {
    static final String MESSAGE = "com.ss.android.lark.chat.entity.message.Message";
    /** Read as != 2 wherever marks are honoured; nothing in the module sets it. */
    static volatile int TAMPER;
    static volatile AntiRecall instance;

    public AntiRecall(XposedInterface base) {
        super(base);
        instance = this;
    }

    @Override public void onPackageLoaded(PackageLoadedParam param) {
        if (!DataViews.PKG.equals(param.getPackageName())) return;
        ClassLoader loader = param.getClassLoader();
        try {
            HookRuntime.hook(Application.class.getMethod("onCreate"), "app.create", chain -> {
                Object result = chain.proceed();
                attach((Application) chain.getThisObject());
                HostArchive.start((Application) chain.getThisObject(), loader);
                return result;
            });
        } catch (Throwable t) {
            ModuleLog.log("[fucklark] application hook failed: " + describe(t));
        }
        try {
            installRecall(loader);
        } catch (Throwable t) {
            ModuleLog.log("[fucklark] anti-recall unavailable: " + describe(t));
        }
        try {
            RecallBubbleUi.install(loader);
        } catch (Throwable t) {
            ModuleLog.log("[fucklark] recall bubble unavailable: " + describe(t));
        }
        try {
            RecallTranslationUi.install(loader);
        } catch (Throwable t) {
            ModuleLog.log("[fucklark] recall translation unavailable: " + describe(t));
        }
        try {
            SettingsPanel.installHostEntry(loader);
        } catch (Throwable t) {
            ModuleLog.log("[fucklark] host settings entry unavailable: " + describe(t));
        }
        MessageTimeDisplay.install(loader);
        ConversationSwipeRead.install(loader);
    }

    /** Sets up the host side's config and log, and listens for the settings app. */
    private static void attach(Application app) {
        Config.setFilesDir(app.getFilesDir());
        Config.setContext(app);
        Config.load();
        Diag.setFilesDir(app.getFilesDir());
        // Changes made in the settings app while this app was not running; without it, the own copy stays.
        try {
            Bundle current = app.getContentResolver().call(ConfigProvider.URI, "configGet", null, null);
            if (current != null && current.getString("options") != null) {
                Config.onSyncReceive(current.getString("json"));
                ArchiveRuntime.receiveOptions(app, current.getString("options"));
            }
        } catch (Exception e) {
            Diag.w("设置应用配置读取失败: " + e);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (ArchiveSync.ACTION_PULL.equals(intent.getAction())) {
                    ArchiveSync.push(app);
                } else if (ArchiveSync.ACTION_REFRESH.equals(intent.getAction())) {
                    HostArchive.restart();
                } else if (ArchiveRuntime.ACTION_OPTIONS.equals(intent.getAction())) {
                    ArchiveRuntime.receiveOptions(app, intent.getStringExtra("json"));
                    HostArchive.restart();
                } else {
                    boolean resign = Config.resign;
                    if (!Config.onSyncReceive(intent.getStringExtra("json"))) return;
                    MessageTimeDisplay.onConfigChanged();
                    if (resign != Config.resign) HostArchive.restart();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Config.ACTION_SYNC);
        filter.addAction(ArchiveSync.ACTION_PULL);
        filter.addAction(ArchiveSync.ACTION_REFRESH);
        filter.addAction(ArchiveRuntime.ACTION_OPTIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            app.registerReceiver(receiver, filter);
    }

    /** A recall keeps the message as it is and marks it instead. */
    private static void installRecall(ClassLoader loader) throws Throwable {
        Method recall = loader.loadClass(MESSAGE).getMethod("setRecalled", boolean.class);
        HookRuntime.hook(recall, "recall.keep", chain -> {
            if (!Config.antirecall || TAMPER == 2 || !Boolean.TRUE.equals(chain.getArg(0))) return chain.proceed();
            Object message = chain.getThisObject();
            RecallMessages.mark(RecallMessages.account(),
                    RecallMessages.messageText(message, "getChatId", ""),
                    RecallMessages.messageText(message, "getId", ""));
            Diag.w("[fucklark] 防撤回成功 3/3 recall kept: " + RecallMessages.messageText(message, "getId", ""));
            return null;
        });
        Diag.once("[fucklark] 防撤回进度 1/3 recall hook installed: " + recall.getDeclaringClass().getName());
    }

    static String describe(Throwable t) {
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    static String currentProcessName() {
        return Application.getProcessName();
    }
}
