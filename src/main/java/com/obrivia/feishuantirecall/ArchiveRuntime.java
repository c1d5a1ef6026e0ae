package com.obrivia.feishuantirecall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import org.json.JSONObject;

/** Archive options kept in the files dir, and the active scope of ArchiveScopeStore. */
final class ArchiveRuntime {
    static final String ACTION_OPTIONS = "com.obrivia.feishuantirecall.ARCHIVE_OPTIONS";

    private static File file(Context context) {
        return new File(context.getFilesDir(), "archive_options.json");
    }

    static ArchiveOptions options(Context context) {
        try {
            JSONObject o = ArchiveScopeStore.read(file(context));
            return new ArchiveOptions(o.optBoolean("enabled", false),
                    o.optInt("minutes", ArchiveOptions.DEFAULT_MINUTES));
        } catch (Exception e) {
            return new ArchiveOptions(false, ArchiveOptions.DEFAULT_MINUTES);
        }
    }

    static String json(ArchiveOptions options) throws Exception {
        return new JSONObject().put("enabled", options.enabled).put("minutes", options.minutes).toString();
    }

    /**
     * Saves the options and, from the settings app, hands them to the host as Config sync does;
     * on the host they are in force at once and stored in the settings app's ConfigProvider.
     */
    static void saveOptions(Context context, ArchiveOptions options) throws Exception {
        String json = json(options);
        ArchiveScopeStore.write(file(context), json);
        if (DataViews.PKG.equals(context.getPackageName())) {
            HostArchive.restart();
            Bundle args = new Bundle();
            args.putString("options", json);
            context.getContentResolver().call(ConfigProvider.URI, "configPut", null, args);
            return;
        }
        Intent intent = new Intent(ACTION_OPTIONS).setPackage(DataViews.PKG);
        context.sendBroadcast(intent.putExtra("json", json));
    }

    /** Host side: keeps the options that the settings app sent. */
    static void receiveOptions(Context host, String json) {
        try {
            JSONObject o = new JSONObject(json);
            new ArchiveOptions(o.getBoolean("enabled"), o.getInt("minutes"));
            ArchiveScopeStore.write(file(host), json);
        } catch (Exception e) {
            Diag.w("档案设置同步失败: " + e);
        }
    }

    static ArchiveScope current(Context context) {
        return context == null ? null : ArchiveScopeStore.active(context.getFilesDir());
    }

    private ArchiveRuntime() {}
}
