package com.obrivia.feishuantirecall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Settings shared by the settings app and the module side. Both keep one JSON file in their own
 * files dir and hand the whole config to the other side with the CONFIG_SYNC broadcast.
 */
final class Config {
    static final String ACTION_SYNC = "com.obrivia.feishuantirecall.CONFIG_SYNC";
    static final String DEFAULT_BORDER = "#FFFF9500";
    private static final Pattern COLOR = Pattern.compile("#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})");
    static final Object PROFILES_LOCK = new Object();

    static volatile boolean antirecall = true;
    static volatile boolean showRecallHint = true;
    /** 0: hint text under the bubble, 1: dashed border only. */
    static volatile int recallDisplayMode = 0;
    static volatile String recallBorderColor = DEFAULT_BORDER;
    static volatile String recallHintText = "撤回了一条消息";
    static volatile boolean messageTimeAlways = false;
    static volatile boolean messageTimeFormatting = false;
    static volatile String messageTimePattern = MessageTimeFormat.DEFAULT;
    static volatile boolean resign = false;
    static volatile boolean diaglog = false;

    static volatile File cfgFile;
    private static volatile Context appContext;

    static void setFilesDir(File dir) {
        cfgFile = new File(dir, "config.json");
    }

    static void setContext(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    static Context appContextForSync() {
        return appContext;
    }

    static String sanitizeRecallBorderColor(String color) {
        String value = color == null ? "" : color.trim();
        return COLOR.matcher(value).matches() ? value.toUpperCase() : DEFAULT_BORDER;
    }

    static JSONObject json() throws Exception {
        return new JSONObject()
                .put("antirecall", antirecall).put("showRecallHint", showRecallHint)
                .put("recallDisplayMode", recallDisplayMode)
                .put("recallBorderColor", recallBorderColor).put("recallHintText", recallHintText)
                .put("messageTimeAlways", messageTimeAlways)
                .put("messageTimeFormatting", messageTimeFormatting)
                .put("messageTimePattern", messageTimePattern)
                .put("resign", resign).put("diaglog", diaglog);
    }

    private static void apply(JSONObject o) {
        antirecall = o.optBoolean("antirecall", antirecall);
        showRecallHint = o.optBoolean("showRecallHint", showRecallHint);
        int mode = o.optInt("recallDisplayMode", recallDisplayMode);
        recallDisplayMode = mode == 1 ? 1 : 0;
        recallBorderColor = sanitizeRecallBorderColor(o.optString("recallBorderColor", recallBorderColor));
        recallHintText = o.optString("recallHintText", recallHintText);
        messageTimeAlways = o.optBoolean("messageTimeAlways", messageTimeAlways);
        messageTimeFormatting = o.optBoolean("messageTimeFormatting", messageTimeFormatting);
        String pattern = o.optString("messageTimePattern", messageTimePattern);
        messageTimePattern = MessageTimeFormat.valid(pattern) ? pattern : MessageTimeFormat.DEFAULT;
        resign = o.optBoolean("resign", resign);
        diaglog = o.optBoolean("diaglog", diaglog);
    }

    static synchronized void load() {
        File file = cfgFile;
        if (file == null || !file.exists()) return;
        try {
            apply(new JSONObject(read(file)));
        } catch (Exception e) {
            Diag.w("配置读取失败: " + e);
        }
    }

    /**
     * Writes the current settings and hands them to the other side; the host also applies them to
     * its message times and stores them in the settings app's ConfigProvider, which keeps them
     * while the settings app is not running.
     */
    static synchronized void save() {
        try {
            if (cfgFile != null) write(cfgFile, json().toString());
        } catch (Exception e) {
            Diag.w("配置保存失败: " + e);
        }
        Diag.flush();
        announce();
        Context context = appContext;
        if (context == null || !DataViews.PKG.equals(context.getPackageName())) return;
        // The host's own CONFIG_SYNC finds nothing changed, so its labels take the change here.
        MessageTimeDisplay.onConfigChanged();
        try {
            Bundle args = new Bundle();
            args.putString("json", json().toString());
            context.getContentResolver().call(ConfigProvider.URI, "configPut", null, args);
        } catch (Exception e) {
            Diag.w("配置交给设置应用失败: " + e);
        }
    }

    static void loadAndAnnounce() {
        load();
        announce();
    }

    private static void announce() {
        Context context = appContext;
        if (context == null) return;
        try {
            Intent intent = new Intent(ACTION_SYNC);
            intent.putExtra("json", json().toString());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Diag.w("配置同步失败: " + e);
        }
    }

    /** Applies a config from the other side; true when any setting changed. */
    static synchronized boolean onSyncReceive(String json) {
        if (json == null) return false;
        try {
            String before = json().toString();
            apply(new JSONObject(json));
            String after = json().toString();
            if (before.equals(after)) return false;
            if (cfgFile != null) write(cfgFile, after);
            Diag.flush();
            return true;
        } catch (Exception e) {
            Diag.w("配置同步解析失败: " + e);
            return false;
        }
    }

    static String read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    static void write(File file, String value) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("config directory");
        File tmp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.getBytes("UTF-8"));
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) throw new IOException("config replace");
    }

    private Config() {}
}
