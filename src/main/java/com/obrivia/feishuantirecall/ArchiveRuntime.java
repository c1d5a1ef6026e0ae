package com.obrivia.feishuantirecall;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/** Archive options kept in the files dir, and the active scope of ArchiveScopeStore. */
final class ArchiveRuntime {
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

    static void saveOptions(Context context, ArchiveOptions options) throws Exception {
        ArchiveScopeStore.write(file(context), new JSONObject()
                .put("enabled", options.enabled).put("minutes", options.minutes).toString());
    }

    static ArchiveScope current(Context context) {
        return context == null ? null : ArchiveScopeStore.active(context.getFilesDir());
    }

    private ArchiveRuntime() {}
}
