/*
 * Shows a top-of-screen notice in the activity currently in the foreground whenever the current
 * archive scope has unacknowledged departure events, and stores acknowledgement only when the
 * close control is tapped. install registers lifecycle callbacks that track the resumed activity
 * and start a main-thread poll every 2000 ms. inspect reads pending event ids on a single
 * background thread, then posts back to the main thread to show, replace or remove the banner. The
 * mutable static view state is read and written on the main thread. A key built from scope key,
 * revision and pending ids stops identical results from rebuilding the view.
 */
package com.obrivia.feishuantirecall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Foreground-only, non-blocking departure notice. Disappearing is transient
 * presentation state; acknowledgement is persisted only after an explicit tap.
 */
final class DepartureBanner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs reads and acknowledgements in submission order, so an acknowledgement
     * queued after a read runs after it, and the thread does not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "archive-departure-banner"); t.setDaemon(true); return t;
    });
    private static boolean installed;
    /**
     * True while a background read is in flight, so each 2 s poll does not stack another read
     * behind a slow one.
     */
    private static boolean busy;
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    private static View shown;
    /**
     * Key of the banner on screen; the close handler keeps it after removing the view, so the same
     * pending list is not shown again.
     */
    private static String shownKey = "";
    /**
     * The loop stops itself once no foreground activity is held; onActivityPaused also removes
     * queued runs.
     */
    private static final Runnable POLL = new Runnable() { @Override public void run() {
        inspect(); if (foreground.get() != null) MAIN.postDelayed(this, 2000);
    }};

    static synchronized void install(Application app) {
        if (installed) return; installed = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {
                // A banner from the previous activity belongs to that activity's view tree, so it
                // is dropped first. removeCallbacks before post keeps a single poll chain.
                remove(); foreground = new WeakReference<>(a); MAIN.removeCallbacks(POLL); MAIN.post(POLL);
            }
            public void onActivityPaused(Activity a) {
                // Only the tracked activity's pause clears state, so a pause arriving after
                // another activity resumed leaves the newer tracking intact.
                if (foreground.get() == a) { foreground.clear(); remove(); MAIN.removeCallbacks(POLL); }
            }
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Can be called from any thread; the work is posted so that view and key state change only on
     * the main thread.
     */
    static void scopeChanged() { MAIN.post(() -> { remove(); inspect(); }); }

    private static void remove() {
        if (shown != null && shown.getParent() instanceof ViewGroup)
            ((ViewGroup) shown.getParent()).removeView(shown);
        // Clearing the key lets the next inspect show the same pending events again.
        shown = null; shownKey = "";
    }

    private static void inspect() {
        Activity activity = foreground.get();
        if (activity == null || activity.isFinishing()) return;
        ArchiveScope scope = ArchiveRuntime.current(activity);
        if (scope == null || !Config.resign) { remove(); return; }
        // The key starts with the scope key and a colon, so a banner from another scope is removed
        // at once, before the new read finishes.
        if (shown != null && !shownKey.startsWith(scope.key() + ":")) remove();
        if (busy) return; busy = true;
        IO.execute(() -> {
            List<Long> events;
            try {
                synchronized (Config.PROFILES_LOCK) {
                    events = EmploymentEvents.pending(scope.directory(activity.getFilesDir()));
                }
            } catch (Exception e) { events = new ArrayList<>(); }
            List<Long> result = events;
            MAIN.post(() -> {
                busy = false;
                // Drops the result if the activity changed or the archive session moved on while
                // the read ran.
                if (foreground.get() != activity || !scope.sameSession(ArchiveRuntime.current(activity))) return;
                if (result.isEmpty()) { remove(); return; }
                // For example scope key "a", revision 3 and ids 4 and 7 give "a:3:[4, 7]".
                String key = scope.key() + ":" + scope.revision + ":" + result.toString();
                // Matches both a banner already on screen and one just dismissed, so neither is
                // rebuilt until the pending list changes.
                if (key.equals(shownKey)) return;
                remove(); show(activity, scope, result); shownKey = key;
            });
        });
    }

    private static void show(Activity activity, ArchiveScope scope, List<Long> events) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The TOP gravity layout params need a FrameLayout parent; with any other content view no
        // banner is attached.
        if (!(content instanceof FrameLayout)) return;
        LinearLayout root = buildRow(activity, events.size());
        // Index 1 is the close view, as buildRow adds the text first and the close view second.
        TextView close = (TextView) root.getChildAt(1);
        root.setOnClickListener(v -> {
            if (scope.sameSession(ArchiveRuntime.current(activity)))
                DataViews.showResignedList(activity);
        });
        close.setOnClickListener(v -> {
            // The dismissed key stays, so a poll read still running from before the tap does not show it again.
            String key = shownKey; remove(); shownKey = key;
            // Acknowledges exactly the ids captured when this banner was shown, so events that
            // arrived later stay pending. Failures are swallowed, leaving the events pending.
            IO.execute(() -> {
                if (!scope.sameSession(ArchiveRuntime.current(activity))) return;
                try {
                    synchronized (Config.PROFILES_LOCK) {
                        EmploymentEvents.acknowledge(scope.directory(activity.getFilesDir()), events);
                    }
                } catch (Exception ignored) {}
            });
        });
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        p.setMargins(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), 0);
        content.addView(root, p); shown = root;
    }

    /**
     * The text takes the remaining width through weight 1. The close view gets a minimum 48 dp
     * square touch target, and colours follow night mode.
     */
    static LinearLayout buildRow(Context ctx, int count) {
        LinearLayout root = new LinearLayout(ctx);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Ui.isNight(ctx) ? 0xFF273F56 : 0xFFE7F1FF);
        card.setCornerRadius(Ui.dp(ctx, 14));
        root.setBackground(card); root.setElevation(Ui.dp(ctx, 12));
        TextView text = new TextView(ctx);
        text.setText("检测到 " + count + " 位新增离职成员 · 点击查看");
        text.setTextSize(14); text.setTextColor(Ui.titleColor(ctx));
        root.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(ctx); close.setText("×"); close.setTextSize(22);
        close.setTextColor(Ui.subColor(ctx)); close.setPadding(Ui.dp(ctx, 14), 0, Ui.dp(ctx, 14), 0);
        close.setContentDescription("关闭此次离职提醒"); close.setMinWidth(Ui.dp(ctx, 48));
        close.setMinHeight(Ui.dp(ctx, 48)); close.setGravity(Gravity.CENTER);
        root.addView(close);
        return root;
    }

    private DepartureBanner() {}
}
