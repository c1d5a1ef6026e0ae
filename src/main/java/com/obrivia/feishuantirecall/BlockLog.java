package com.obrivia.feishuantirecall;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BlockLog {
    private static final int LIMIT = 200;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Map<View, String> LAST = new WeakHashMap<>();

    static void record(String kind, View view, String via) {
        Context context = Config.appContextForSync();
        if (context == null || view == null) return;
        record(kind, view, via, BlockedContent.read(view));
    }

    static void recordDeferred(String kind, View view, String via) {
        Context context = Config.appContextForSync();
        if (context == null || view == null) return;
        WeakReference<View> ref = new WeakReference<>(view);
        Handler main = new Handler(Looper.getMainLooper());
        // Give the view time to lay out its text before reading it.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                View target = ref.get();
                if (target == null) return;
                try {
                    record(kind, target, via, BlockedContent.read(target));
                } catch (Throwable ignored) {
                    record(kind, target, via, "");
                }
            }
        }, 350);
    }

    static void record(final String kind, View view, final String via, final String content) {
        final Context context = Config.appContextForSync();
        if (context == null || view == null) return;
        final long now = System.currentTimeMillis();
        String fingerprint = kind + "\n" + content;
        // Skip repeated events for the same view with unchanged content.
        synchronized (LAST) {
            if (fingerprint.equals(LAST.get(view))) return;
            LAST.put(view, fingerprint);
        }
        final String widget = view.getClass().getName();
        String resource = "";
        try {
            resource = view.getResources().getResourceEntryName(view.getId());
        } catch (Throwable ignored) {}
        final String id = resource;
        IO.execute(new Runnable() {
            @Override public void run() {
                boolean savedLocal = false;
                try {
                    JSONObject event = new JSONObject();
                    event.put("content", content);
                    event.put("contentStatus", content == null || content.isEmpty() ? "unavailable" : "visible");
                    event.put("time", now);
                    event.put("kind", kind);
                    event.put("via", via);
                    event.put("package", context.getPackageName());
                    event.put("widget", widget);
                    event.put("id", id);
                    event.put("process", Application.getProcessName());
                    try {
                        appendLocal(context, event.toString());
                        savedLocal = true;
                    } catch (Throwable localErr) {
                        Log.w("fucklark", "本地屏蔽日志写入失败", localErr);
                    }
                    Bundle args = new Bundle();
                    args.putString("json", event.toString());
                    Bundle result = context.getContentResolver().call(ConfigProvider.URI, "blockLogAdd", null, args);
                    // Fall back to a broadcast when the provider did not accept the event.
                    if (result == null || !result.getBoolean("ok")) sendEvent(context, event.toString());
                } catch (Throwable e) {
                    Log.w("fucklark", savedLocal ? "屏蔽日志跨进程发送失败；本地记录已保留" : "屏蔽日志保存失败", e);
                }
            }
        });
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "block_log.json");
    }

    static synchronized void appendLocal(Context context, String json) throws Exception {
        if (json == null) return;
        File logFile = file(context);
        JSONArray entries;
        try {
            entries = logFile.exists() ? new JSONArray(Config.read(logFile)) : new JSONArray();
        } catch (Throwable parseErr) {
            entries = new JSONArray();
        }
        JSONObject event = new JSONObject(json);
        int replace = -1;
        // Among the last few entries, merge near-simultaneous duplicates, preferring the one with content.
        for (int i = entries.length() - 1; i >= Math.max(0, entries.length() - 8); i--) {
            JSONObject previous = entries.optJSONObject(i);
            if (previous == null) continue;
            boolean same = previous.optString("kind").equals(event.optString("kind"))
                && previous.optString("process").equals(event.optString("process"))
                && previous.optString("id").equals(event.optString("id"))
                && Math.abs(event.optLong("time") - previous.optLong("time")) < 5000;
            if (!same) continue;
            if (event.optString("content").isEmpty() && !previous.optString("content").isEmpty()) return;
            if (previous.optString("content").isEmpty() && !event.optString("content").isEmpty()) {
                replace = i;
                break;
            }
        }
        JSONArray trimmed = new JSONArray();
        int existing = entries.length() - (replace >= 0 ? 1 : 0);
        int skip = Math.max(0, existing - LIMIT + 1);
        for (int i = 0; i < entries.length(); i++) {
            if (i == replace) continue;
            if (skip > 0) skip--; else trimmed.put(entries.get(i));
        }
        trimmed.put(event);
        Config.write(logFile, trimmed.toString());
    }

    static synchronized String readLocal(Context context) throws Exception {
        File logFile = file(context);
        JSONArray entries = logFile.exists() ? new JSONArray(Config.read(logFile)) : new JSONArray();
        if (entries.length() == 0) return "暂无屏蔽记录。开启屏蔽功能并出现提示后会自动记录。";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        StringBuilder out = new StringBuilder();
        for (int i = entries.length() - 1; i >= 0; i--) {
            if (out.length() > 180_000) {
                out.append("较早记录未在本次展示，文件仍保留最近 ").append(LIMIT).append(" 条。\n");
                break;
            }
            JSONObject event = entries.getJSONObject(i);
            out.append(format.format(new Date(event.optLong("time"))))
               .append(" · ").append(event.optString("kind")).append("\n")
               .append("屏蔽内容：\n")
               .append(event.optString("content").isEmpty() ? "此控件未提供可读取的文字（可能尚未布局或使用图片绘制）" : event.optString("content"))
               .append("\n\n")
               .append("进程：").append(event.optString("process")).append("\n")
               .append(event.optString("via")).append(" · ").append(event.optString("id")).append("\n\n");
        }
        return out.toString();
    }

    static void show(final Context ctx) {
        final TextView text = new TextView(ctx);
        text.setText("正在读取屏蔽日志…");
        text.setTextColor(Ui.titleColor(ctx));
        text.setTextSize(13);
        text.setTextIsSelectable(true);
        int padding = Ui.dp(ctx, 16);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
            .setTitle("屏蔽日志 · 最近 200 条")
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .show();
        Ui.styleDialog(dialog);
        IO.execute(new Runnable() {
            @Override public void run() {
                String result;
                try {
                    if ("com.obrivia.feishuantirecall".equals(ctx.getPackageName())) {
                        result = readLocal(ctx);
                    } else {
                        Bundle bundle = ctx.getContentResolver().call(ConfigProvider.URI, "blockLogGet", null, null);
                        String remote = bundle == null ? null : bundle.getString("text");
                        result = remote != null ? remote : localFallback(ctx);
                    }
                } catch (Throwable ignored) {
                    result = localFallback(ctx);
                }
                final String display = result;
                text.post(new Runnable() { @Override public void run() { text.setText(display); } });
            }
        });
    }

    static String localFallback(Context ctx) {
        try {
            return "模块配置源暂不可用，以下是当前应用的本地记录：\n\n" + readLocal(ctx);
        } catch (Throwable e) {
            return "本地屏蔽日志读取失败：" + e.getClass().getSimpleName();
        }
    }

    private static void sendEvent(Context context, String json) throws Exception {
        Intent intent = new Intent("com.obrivia.feishuantirecall.BLOCK_LOG_ADD");
        intent.setComponent(new ComponentName("com.obrivia.feishuantirecall", Receiver.class.getName()));
        intent.putExtra("json", json);
        context.sendBroadcast(intent);
    }

    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final PendingResult pending = goAsync();
            IO.execute(new Runnable() {
                @Override public void run() {
                    try {
                        if ("com.obrivia.feishuantirecall.BLOCK_LOG_ADD".equals(intent.getAction())) {
                            appendLocal(context, intent.getStringExtra("json"));
                        } else if ("com.obrivia.feishuantirecall.BLOCK_LOG_GET".equals(intent.getAction())) {
                            ResultReceiver reply = intent.getParcelableExtra("reply");
                            if (reply != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("text", readLocal(context));
                                reply.send(0, bundle);
                            }
                        }
                    } catch (Throwable t) {
                        Log.w("fucklark", "日志广播处理失败", t);
                    } finally {
                        pending.finish();
                    }
                }
            });
        }
    }

    private BlockLog() {}
}
