package com.obrivia.feishuantirecall;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Visibility lifecycle shared by recall-owned short-lived UI. */
class RecallVisibility implements View.OnAttachStateChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {
    private final WeakReference<View> view;
    private WeakReference<ViewTreeObserver> observer = new WeakReference<>(null);

    RecallVisibility(View view) {
        this.view = new WeakReference<>(view);
    }

    static boolean visible(View view) {
        return view != null && view.isAttachedToWindow()
                && view.getWindowVisibility() == View.VISIBLE && view.isShown();
    }

    void watch() {
        View target = view.get();
        if (target == null) return;
        target.addOnAttachStateChangeListener(this);
        if (target.isAttachedToWindow()) observe(target);
    }

    private void observe(View target) {
        unobserve();
        ViewTreeObserver current = target.getViewTreeObserver();
        if (!current.isAlive()) return;
        current.addOnWindowFocusChangeListener(this);
        observer = new WeakReference<>(current);
    }

    private void unobserve() {
        ViewTreeObserver current = observer.get();
        if (current != null && current.isAlive()) current.removeOnWindowFocusChangeListener(this);
        observer.clear();
    }

    void dispose() {
        unobserve();
        View target = view.get();
        if (target != null) target.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View target) {
        observe(target);
        wake();
    }

    @Override
    public void onViewDetachedFromWindow(View target) {
        unobserve();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) wake();
    }

    boolean visible() {
        return visible(view.get());
    }

    private void wake() {
        if (visible()) RecallBubbleUi.schedule();
    }
}
