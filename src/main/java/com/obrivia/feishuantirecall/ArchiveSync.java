package com.obrivia.feishuantirecall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Moves archives between the two sides. The settings app asks the host with the ARCHIVE_PULL
 * broadcast; the host answers through ConfigProvider's "archivePush" with its export, its scope
 * and its employment events, which receive stores as that source's host snapshot.
 */
final class ArchiveSync {
    static final String ACTION_PULL = "com.obrivia.feishuantirecall.ARCHIVE_PULL";
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "archive-sync");
        thread.setDaemon(true);
        return thread;
    });

    static final String ACTION_REFRESH = "com.obrivia.feishuantirecall.ARCHIVE_REFRESH";

    /**
     * Migrates legacy rows into the current scope's profiles and records employment changes, and
     * asks the host for one member status refresh.
     */
    static void requestRefresh(final Context context) {
        context.sendBroadcast(new Intent(ACTION_REFRESH).setPackage(DataViews.PKG));
        IO.execute(() -> {
            try {
                refresh(context.getFilesDir(), ArchiveRuntime.current(context));
            } catch (Exception e) {
                Diag.w("档案刷新失败: " + e);
            }
        });
    }

    static int refresh(File files, ArchiveScope scope) throws Exception {
        if (scope == null) return 0;
        File profiles = new File(scope.directory(files), "profiles.json");
        JSONObject before = ArchiveScopeStore.read(profiles);
        int changed = LegacyArchiveMigration.migrateScope(files, scope);
        synchronized (Config.PROFILES_LOCK) {
            if (changed > 0) EmploymentEvents.observe(profiles, before, ArchiveScopeStore.read(profiles));
            // A finished refresh is the baseline that later changes are noticed against.
            EmploymentEvents.completed(profiles, true);
        }
        return changed;
    }

    static void requestPull(Context context) {
        Intent intent = new Intent(ACTION_PULL);
        intent.setPackage(DataViews.PKG);
        context.sendBroadcast(intent);
    }

    /** Host side: answers a pull with this app's archive export. */
    static void push(final Context host) {
        IO.execute(() -> {
            try {
                File files = host.getFilesDir();
                ArchiveScope scope = ArchiveRuntime.current(host);
                HistoricalArchiveScanner.HostExport export = HistoricalArchiveScanner.exportForHostSync(files, scope);
                Bundle args = new Bundle();
                args.putString("source", host.getPackageName());
                args.putByteArray("profiles", export.profilesBytes);
                args.putByteArray("resigned", export.resignedBytes);
                if (scope != null) {
                    args.putString("scope", scope.json().toString());
                    args.putString("events", ArchiveScopeStore.read(
                            new File(scope.directory(files), "employment_events.json")).toString());
                }
                host.getContentResolver().call(ConfigProvider.URI, "archivePush", null, args);
            } catch (Exception e) {
                Log.w("fucklark", "档案推送失败", e);
            }
        });
    }

    /** Settings side: stores a pushed export, activates its scope and merges its events. */
    static void receive(Context context, Bundle args) throws Exception {
        File files = context.getFilesDir();
        String source = args.getString("source", "");
        File dir = HistoricalArchiveScanner.hostSnapshotDir(files, source);
        ArchiveScopeStore.writeBytes(new File(dir, HistoricalArchiveScanner.SNAPSHOT_PROFILES), args.getByteArray("profiles"));
        ArchiveScopeStore.writeBytes(new File(dir, HistoricalArchiveScanner.SNAPSHOT_RESIGNED), args.getByteArray("resigned"));
        String json = args.getString("scope");
        ArchiveScope scope = json == null ? null : ArchiveScope.from(new JSONObject(json));
        if (scope == null || !ArchiveScopeStore.activate(files, source, scope, scope.revision)) return;
        synchronized (Config.PROFILES_LOCK) {
            File events = new File(scope.directory(files), "employment_events.json");
            JSONObject merged = EmploymentEvents.mergeReplica(ArchiveScopeStore.read(events),
                    new JSONObject(args.getString("events", "{}")));
            ArchiveScopeStore.write(events, merged.toString());
        }
    }

    private ArchiveSync() {}
}
