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
    private static volatile File file;

    static void setFilesDir(File dir) {
        file = new File(dir, "feishukit/diag.log");
    }

    static File file() {
        if (file == null && Config.cfgFile != null) setFilesDir(Config.cfgFile.getParentFile());
        return file;
    }

    static void w(String message) {
        Log.w("fucklark", message);
        File target = file();
        if (!Config.diaglog || target == null) return;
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
    }

    /** Logs each distinct message once per process. */
    static void once(String message) {
        if (ONCE.add(message)) w(message);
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
