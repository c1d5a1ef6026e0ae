package com.obrivia.feishuantirecall;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 诊断日志：仅在开启「诊断日志」时写入 files/feishukit/diag.log。 */
final class Diag {
    private static final long MAX_BYTES = 512 * 1024;
    private static final Set<String> ONCE = ConcurrentHashMap.newKeySet();
    /** Once-messages that found the log off or without a file, written as soon as it takes them. */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    private static volatile File file;

    static void setFilesDir(File dir) {
        file = new File(dir, "feishukit/diag.log");
        flush();
    }

    static File file() {
        if (file == null && Config.cfgFile != null) setFilesDir(Config.cfgFile.getParentFile());
        return file;
    }

    static void w(String message) {
        Log.w("fucklark", message);
        if (write(message)) flush();
    }

    /** False when the log is off or has no file yet. */
    private static boolean write(String message) {
        File target = file();
        if (!Config.diaglog || target == null) return false;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + message + "\n";
        synchronized (Diag.class) {
            try {
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                boolean append = target.length() < MAX_BYTES;
                try (FileOutputStream out = new FileOutputStream(target, append)) {
                    out.write(line.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                Log.w("fucklark", "诊断日志写入失败", e);
            }
        }
        return true;
    }

    /** Logs each distinct message once per process, as soon as the log can take it. */
    static void once(String message) {
        if (!ONCE.add(message)) return;
        Log.w("fucklark", message);
        if (!write(message)) PENDING.add(message);
    }

    /** Writes the waiting once-messages, e.g. after the switch was turned on. */
    static void flush() {
        for (String message : PENDING) {
            if (!PENDING.remove(message) || write(message)) continue;
            PENDING.add(message);
            return;
        }
    }

    static String read() throws Exception {
        File target = file();
        return target == null || !target.exists() ? "" : Config.read(target);
    }

    static synchronized void clear() {
        File target = file();
        if (target != null) target.delete();
    }

    private Diag() {}
}
