/*
 * Hosts the standalone settings page full screen, padded for system bars, and rebuilds it on
 * configuration sync broadcasts and on returning to the foreground. It also installs the departure
 * banner and, on each resume, requests archive pulls up to three times. The selected tab survives
 * rebuilds through the tab listener and recreation through saved state. Handler work is gated by
 * resumed and removed on pause and destroy.
 */
package com.obrivia.feishuantirecall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/** Launcher entry showing the standalone settings page. */
public class LauncherActivity extends Activity {
    private static final String STATE_ACTIVE_TAB = "active_tab";

    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout host;
    private BroadcastReceiver configReceiver;
    private int activeTab = 0;
    /**
     * Reset on each resume so every foreground visit gets its own pull schedule.
     */
    private int archivePullAttempt;
    /** True between onResume and onPause; gates refresh. */
    private boolean resumed;
    /** The very first onResume must not refresh: the initial page is already current. */
    private boolean skipNextResumeRefresh;

    /**
     * Keeps activeTab current so each rebuild reopens the tab the user left.
     */
    private final SettingsPanel.TabChangedListener tabChangedListener =
            tab -> activeTab = tab;

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // A broadcast received while paused can still post this; onResume rebuilds the page
            // anyway.
            if (resumed) refreshPage();
        }
    };

    private final Runnable pullArchives = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            ArchiveSync.requestPull(LauncherActivity.this);
            // The first run is posted at resume, the second follows 2000 ms later and the third
            // 5000 ms after that; the third sets the counter to 3 and stops.
            if (++archivePullAttempt < 3) ui.postDelayed(this, archivePullAttempt == 1 ? 2000L : 5000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            activeTab = savedInstanceState.getInt(STATE_ACTIVE_TAB, 0);
        getWindow().setStatusBarColor(Ui.bg(this));
        getWindow().setNavigationBarColor(Ui.bg(this));
        // Dark bar icons are requested only in day mode; night mode clears the flags.
        getWindow().getDecorView().setSystemUiVisibility(Ui.isNight(this)
                ? 0 : (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        // Config needs the files directory and context before loadAndAnnounce and the page build
        // use it.
        Config.setFilesDir(getFilesDir());
        Config.setContext(this);
        configReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                if (!"com.obrivia.feishuantirecall.CONFIG_SYNC".equals(intent.getAction())) return;
                if (Config.onSyncReceive(intent.getStringExtra("json"))) {
                    // Removing before re-posting debounces a burst of sync broadcasts into one
                    // rebuild 250 ms after the last.
                    ui.removeCallbacks(refresh);
                    ui.postDelayed(refresh, 250);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.obrivia.feishuantirecall.CONFIG_SYNC");
        // From Android 13 a runtime receiver must declare whether it is exported; exported lets
        // other processes deliver the sync action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(configReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(configReceiver, filter);
        Config.loadAndAnnounce();
        // Safe on recreation, as install registers its callbacks only once per process.
        DepartureBanner.install(getApplication());
        host = new FrameLayout(this);
        host.setBackgroundColor(Ui.bg(this));
        host.setOnApplyWindowInsetsListener((v, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // Android 11 and later read system bar and display cutout insets; older releases use
            // the system window insets. The insets are returned unconsumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = i.left;
                top = i.top;
                right = i.right;
                bottom = i.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(left, top, right, bottom);
            return insets;
        });
        host.addView(SettingsPanel.buildStandalonePage(this, activeTab, tabChangedListener),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(host);
        // Forces the insets listener to run so the padding is applied on first layout.
        host.requestApplyInsets();
        // The page was just built with the current config, so the first onResume skips the
        // rebuild.
        skipNextResumeRefresh = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_ACTIVE_TAB, activeTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DataMigration gets the result before the superclass handles it.
        DataMigration.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (skipNextResumeRefresh) skipNextResumeRefresh = false;
        else refreshPage();
        archivePullAttempt = 0;
        ui.removeCallbacks(pullArchives);
        ui.post(pullArchives);
    }

    @Override
    protected void onPause() {
        // Cleared before removing callbacks, so any run already executing sees the activity as
        // paused.
        resumed = false;
        ui.removeCallbacks(refresh);
        ui.removeCallbacks(pullArchives);
        super.onPause();
    }

    /** Reloads the config and rebuilds the page. */
    private void refreshPage() {
        if (host == null) return;
        try {
            // Config.load runs before the old page is removed, so a load failure keeps the
            // existing page; all Throwables are swallowed.
            Config.load();
            host.removeAllViews();
            host.addView(SettingsPanel.buildStandalonePage(this, activeTab, tabChangedListener),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacks(refresh);
        ui.removeCallbacks(pullArchives);
        if (configReceiver != null) {
            // Unregister errors are ignored and the field cleared, so teardown finishes even if
            // the receiver is already gone.
            try { unregisterReceiver(configReceiver); } catch (Throwable ignored) {}
            configReceiver = null;
        }
        super.onDestroy();
    }
}
