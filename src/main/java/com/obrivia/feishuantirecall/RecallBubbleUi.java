package com.obrivia.feishuantirecall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Overlays a dashed border or a one-line hint on message bubbles whose message is marked as
 * recalled. Bindings are keyed weakly by bubble view, so collected views drop out of the map by
 * themselves.
 */
final class RecallBubbleUi {
    static final String BLOCK = "com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block.MessageGlobalBlock";
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final long POLL_BURST_MS = 2500L;
    private static final Map<View, Binding> bindings = new WeakHashMap<View, Binding>();
    private static volatile String hookStatus = "未安装";
    private static Handler handler;
    private static long pollUntil;
    private static boolean scheduled;
    private static Method outline;

    static String status() { return hookStatus; }

    /**
     * Matches by shape only: the single instance method taking four floats and returning a Path.
     * No match, or more than one, fails installation rather than guessing.
     */
    static Method findOutline(Class<?> layout) throws NoSuchMethodException {
        Method found = null;
        for (Method method : layout.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != Path.class
                    || !Arrays.equals(parameters, new Class[]{float.class, float.class,
                    float.class, float.class})) continue;
            if (found != null) throw new NoSuchMethodException("ambiguous bubble outline");
            found = method;
        }
        if (found == null) throw new NoSuchMethodException("bubble outline");
        found.setAccessible(true);
        return found;
    }

    /**
     * Picks the one non-private, non-synthetic instance method returning void with parameters
     * (holder, model), where the model exposes String getId() and String getChatId(). A second
     * candidate is an error, so a wrong hook is never installed silently.
     */
    static Method findBind(Class<?> block, Class<?> holder) throws Throwable {
        Method bind = null;
        for (Method method : block.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) && !Modifier.isPrivate(method.getModifiers())
                    && !method.isBridge() && !method.isSynthetic()
                    && method.getReturnType() == void.class && parameters.length == 2
                    && parameters[0] == holder) try {
                if (parameters[1].getMethod("getId").getReturnType() == String.class
                        && parameters[1].getMethod("getChatId").getReturnType() == String.class) {
                    if (bind != null) {
                        throw new IllegalStateException("ambiguous bubble bind");
                    }
                    bind = method;
                }
            } catch (NoSuchMethodException ignored) {
                // Not a message model; keep scanning.
            }
        }
        if (bind == null) {
            throw new NoSuchMethodException("bubble bind");
        }
        return bind;
    }

    static void install(ClassLoader cl) throws Throwable {
        outline = findOutline(cl.loadClass("com.larksuite.component.ui.layout.LKUIRoundLinearLayout"));

        Class<?> block = cl.loadClass(BLOCK);
        Class<?> holder = cl.loadClass(BLOCK + "$MessageGlobalViewHolder");
        Field bubble = holder.getField("mBubbleContentContainer");
        Method bind = findBind(block, holder);
        // 绑定事件先清除旧覆盖层，再判断标记，复用的 ViewHolder 不能残留历史视图。
        // 读取失败绝不能阻断飞书原有绑定流程。
        HookRuntime.hook(bind, "recall.bubble.bind",
                new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
                View view = null;
                try {
                    view = (View) bubble.get(chain.getArgs().get(0));
                    unbind(view);
                } catch (Throwable ignored) {
                    // 覆盖层不可用时，宿主绑定仍是最高优先级。
                }
                Object result = chain.proceed();
                try {
                    Object data = chain.getArgs().get(1);
                    // The view is null when the bubble field could not be read; the stale overlay
                    // was already cleared before proceed, so skipping here leaves the bubble
                    // plain.
                    if (view != null && data != null) {
                        RecallMessages.prepare(data);
                        bind(view, RecallMessages.account(),
                                RecallMessages.messageText(data, "getChatId", ""),
                                RecallMessages.messageText(data, "getId", ""));
                    }
                } catch (Throwable ignored) {
                    // 观察端异常同样不能破坏普通消息渲染。
                }
                return result;
            }
        });
        HotReloadSafety.markExternalCallback("recall.bubble.attach-layout-refresh");
        hookStatus = "已安装 " + bind.getDeclaringClass().getSimpleName() + "." + bind.getName();
        Diag.once("[fucklark] 撤回气泡: " + bind.getDeclaringClass().getName()
                + "." + bind.getName());
    }

    static void unbind(View view) {
        if (view == null) {
            return;
        }
        // Dropping the map entry first means a later refresh pass cannot find this binding while
        // it is torn down.
        Binding binding = bindings.remove(view);
        if (binding == null) {
            return;
        }
        binding.remove(view);
        binding.dispose();
        view.removeOnLayoutChangeListener(binding);
    }

    static void bind(View view, String account, String chat, String id) {
        unbind(view);
        // An invalid key still leaves the view unbound, so a recycled bubble never keeps the
        // previous message's overlay.
        if (RecallMessages.key(account, chat, id) == null) {
            return;
        }
        Binding binding = new Binding(view, account, chat, id);
        bindings.put(view, binding);
        binding.watch();
        view.addOnLayoutChangeListener(binding);
        binding.refresh(view, account);
        schedule();
    }

    /**
     * pollUntil and scheduled are unsynchronised, so off-main callers re-post themselves and all
     * state changes happen on the main thread.
     */
    static void schedule() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override public void run() {
                    schedule();
                }
            });
            return;
        }
        long now = System.currentTimeMillis();
        // The window is only opened when expired, so repeated binds do not stretch it. A bind at
        // t=0 sets pollUntil=2500 and gives ticks at 1000, 2000 and 3000, which is the last unless
        // translation refresh asks for more.
        if (now >= pollUntil) {
            pollUntil = now + POLL_BURST_MS;
        }
        if (scheduled) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        scheduled = true;
        handler.postDelayed(REFRESH, POLL_INTERVAL_MS);
    }

    /**
     * The handler is never null here, because this runnable is only posted after schedule() has
     * created it.
     */
    static final Runnable REFRESH = new Runnable() {
        @Override public void run() {
            scheduled = false;
            String account = RecallMessages.account();
            boolean keepPolling = RecallTranslationUi.refresh(account);
            keepPolling |= System.currentTimeMillis() < pollUntil;
            // Iterates over a snapshot so that map changes during refresh cannot disturb the loop.
            // Hidden views are skipped; they refresh again on attach.
            for (Map.Entry<View, Binding> item : new ArrayList<Map.Entry<View, Binding>>(bindings.entrySet())) {
                View view = item.getKey();
                if (!RecallVisibility.visible(view)) {
                    continue;
                }
                item.getValue().refresh(view, account);
            }
            if (keepPolling) {
                scheduled = true;
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    static final class Binding extends RecallVisibility implements View.OnLayoutChangeListener {
        final String uid;
        final String chat;
        final String id;
        Border border;
        int originalBottom;
        CharSequence description;
        CharSequence markedDescription;
        boolean hintMode;

        Binding(View view, String uid, String chat, String id) {
            super(view);
            this.uid = uid;
            this.chat = chat;
            this.id = id;
        }

        void refresh(View view, String account) {
            // The overlay shows only for the account the binding was made under, so switching
            // accounts removes it on the next refresh.
            boolean marked = Config.antirecall && Config.showRecallHint
                    && AntiRecall.TAMPER != 2 && uid.equals(account)
                    && RecallMessages.marked(uid, chat, id);
            if (!marked) {
                remove(view);
                return;
            }
            // The original padding and description are captured once, on the first mark, so later
            // refreshes never stack the extra padding.
            if (border == null) {
                originalBottom = view.getPaddingBottom();
                border = new Border(view, view.getResources().getDisplayMetrics().density);
                view.getOverlay().add(border);
                description = view.getContentDescription();
                markedDescription = (description == null ? "" : description + "，") + "已撤回，原文已保留";
                view.setContentDescription(markedDescription);
            }
            boolean withinHint = Config.recallDisplayMode == 0;
            // Mode 0 reserves 22dp under the content for the hint text. At density 3 that is 66px
            // added to the original bottom padding.
            int bottom = originalBottom + (withinHint
                    ? Math.round(22 * view.getResources().getDisplayMetrics().density) : 0);
            // Skips setPadding when nothing changed, because this runs on every poll tick.
            if (view.getPaddingBottom() != bottom) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), bottom);
            }
            hintMode = withinHint;
            border.hintMode = withinHint;
            border.setColor(Config.recallBorderColor);
            border.setBounds(0, 0, view.getWidth(), view.getHeight());
            border.invalidateSelf();
        }

        void remove(View view) {
            if (border == null) {
                return;
            }
            view.getOverlay().remove(border);
            border = null;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                    view.getPaddingRight(), originalBottom);
            // Restores the description only if the host has not replaced it since.
            // markedDescription is always set whenever border is non-null.
            if (markedDescription.equals(view.getContentDescription())) {
                view.setContentDescription(description);
            }
        }

        @Override public void onViewAttachedToWindow(View view) {
            super.onViewAttachedToWindow(view);
            refresh(view, RecallMessages.account());
        }

        @Override public void onViewDetachedFromWindow(View view) {
            super.onViewDetachedFromWindow(view);
            remove(view);
        }

        @Override public void onLayoutChange(View view, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (border != null) {
                border.setBounds(0, 0, view.getWidth(), view.getHeight());
            }
        }
    }

    /**
     * The host is held weakly so that this drawable, reachable from a WeakHashMap value, does not
     * keep its key view alive.
     */
    static final class Border extends Drawable {
        final WeakReference<View> host;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final Matrix transform = new Matrix();
        final RectF source = new RectF();
        final RectF target = new RectF();
        final TextPaint hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final float density;
        String cachedHint;
        CharSequence fittedHint;
        int cachedWidth = -1;
        boolean hintMode;

        Border(View view, float density) {
            host = new WeakReference<View>(view);
            this.density = density;
            setColor(Config.recallBorderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            paint.setPathEffect(new DashPathEffect(new float[] {4f * density, 3f * density}, 0f));
        }

        void setColor(String color) {
            int value = Color.parseColor(Config.sanitizeRecallBorderColor(color));
            if (paint.getColor() != value) {
                paint.setColor(value);
                invalidateSelf();
            }
        }

        @Override public void draw(Canvas canvas) {
            View view = host.get();
            if (hintMode && view != null) {
                String hint = Config.recallHintText;
                if (hint == null || hint.trim().isEmpty()) {
                    hint = "撤回了一条消息";
                }
                // Placeholders are stripped and newlines flattened because drawText renders a
                // single line.
                hint = hint.replace("{name}", "").replace("{sender}", "").replace('\n', ' ');
                hintPaint.setColor(Color.GRAY);
                hintPaint.setTextSize(11f * density);
                // Ellipsizing is redone only when the text or the width changes. The 12dp
                // subtracted matches the 6dp left margin plus an equal right margin.
                if (!hint.equals(cachedHint) || cachedWidth != view.getWidth()) {
                    cachedHint = hint;
                    cachedWidth = view.getWidth();
                    fittedHint = TextUtils.ellipsize(hint, hintPaint,
                            Math.max(0f, cachedWidth - 12f * density),
                            TextUtils.TruncateAt.END);
                }
                // The baseline sits 7dp above the bottom, inside the reserved 22dp band.
                canvas.drawText(fittedHint.toString(), 6f * density,
                        view.getHeight() - 7f * density, hintPaint);
                return;
            }
            // Insets by half the stroke so the stroke is not clipped at the edges. At density 2
            // the stroke is 3px, so a 100×40 view's outline is scaled into 1.5..98.5 by 1.5..38.5.
            float inset = paint.getStrokeWidth() / 2f;
            if (view == null || outline == null || getBounds().width() <= inset * 2f
                    || getBounds().height() <= inset * 2f) {
                return;
            }
            try {
                // The outline method is invoked on the bubble view itself. If the view is not of
                // the layout class it came from, the call throws and nothing is drawn.
                Path source = (Path) outline.invoke(view,
                        0f, 0f, (float) view.getWidth(), (float) view.getHeight());
                path.set(source);
                int width = view.getWidth();
                int height = view.getHeight();
                this.source.set(0f, 0f, width, height);
                target.set(inset, inset, width - inset, height - inset);
                transform.setRectToRect(this.source, target, Matrix.ScaleToFit.FILL);
                path.transform(transform);
                canvas.drawPath(path, paint);
            } catch (Throwable ignored) {
                // 边框只影响观察展示，不影响任何防撤回行为。
            }
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            // The dashes and the text leave most pixels uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
