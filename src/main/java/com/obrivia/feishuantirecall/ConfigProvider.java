package com.obrivia.feishuantirecall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * The settings app's provider: the host side hands block log events here and reads them back,
 * takes the current config and archive options at its start, and stores its config and option changes here.
 */
public class ConfigProvider extends ContentProvider {
    static final String AUTHORITY = "com.obrivia.feishuantirecall.config";
    static final Uri URI = Uri.parse("content://" + AUTHORITY);

    @Override public boolean onCreate() { return true; }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        try {
            if ("blockLogAdd".equals(method)) {
                BlockLog.appendLocal(getContext(), extras == null ? null : extras.getString("json"));
                result.putBoolean("ok", true);
            } else if ("archivePush".equals(method) && extras != null) {
                ArchiveSync.receive(getContext(), extras);
                result.putBoolean("ok", true);
            } else if ("configGet".equals(method)) {
                File config = new File(getContext().getFilesDir(), "config.json");
                if (config.exists()) result.putString("json", Config.read(config));
                result.putString("options", ArchiveRuntime.json(ArchiveRuntime.options(getContext())));
            } else if ("configPut".equals(method) && extras != null) {
                // Stored only: an open settings page takes the config from the CONFIG_SYNC that follows.
                String json = extras.getString("json");
                if (json != null) Config.write(new File(getContext().getFilesDir(), "config.json"), json);
                String options = extras.getString("options");
                if (options != null) ArchiveRuntime.receiveOptions(getContext(), options);
                result.putBoolean("ok", true);
            } else if ("blockLogGet".equals(method)) {
                result.putString("text", BlockLog.readLocal(getContext()));
            } else {
                return null;
            }
        } catch (Exception e) {
            result.putBoolean("ok", false);
        }
        return result;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
