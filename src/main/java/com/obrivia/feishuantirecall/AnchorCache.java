package com.obrivia.feishuantirecall;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/** Saves the verified time binding per host build, so the next start skips the scan. */
final class AnchorCache {
    /** Package, version and install time of the host: a new build gives a new identity. */
    static String identity(Context app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        return app.getPackageName() + "|" + info.versionName + "|" + info.getLongVersionCode()
                + "|" + info.lastUpdateTime + "|" + ModuleBuild.VERSION_CODE;
    }

    /** The saved method, or null when nothing is saved, the identity differs or it no longer resolves. */
    static Method load(File file, String identity, ClassLoader loader) {
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            if (!identity.equals(p.getProperty("identity"))) return null;
            String[] names = p.getProperty("params", "").split(",");
            Class<?>[] params = new Class<?>[names[0].isEmpty() ? 0 : names.length];
            for (int i = 0; i < params.length; i++) params[i] = Class.forName(names[i], false, loader);
            Method method = Class.forName(p.getProperty("class"), false, loader)
                    .getDeclaredMethod(p.getProperty("method"), params);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }

    static void save(File file, String identity, Method method) throws Exception {
        Properties p = new Properties();
        p.setProperty("identity", identity);
        p.setProperty("class", method.getDeclaringClass().getName());
        p.setProperty("method", method.getName());
        StringBuilder params = new StringBuilder();
        for (Class<?> type : method.getParameterTypes()) {
            if (params.length() > 0) params.append(',');
            params.append(type.getName());
        }
        p.setProperty("params", params.toString());
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    private AnchorCache() {}
}
