/*
 * Shows a log in a dialog. `show` builds a `Panel`, puts its root view in the dialog and starts
 * the first load, and dismissing the dialog closes the panel. `Panel` reads (and optionally
 * clears) the log on a shared background thread, then posts the result to the main looper. There
 * `render` draws either monospace text or, in diagnostic mode, summary cards parsed by
 * `DiagLogSummary` with a category filter. A revision counter, bumped by every load and by close,
 * makes results from superseded loads or a closed panel get dropped.
 */
package com.obrivia.feishuantirecall;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 日志展示。 */
final class LogViewer {

    /**
     * Supplies the whole log as one string; a null result or the no-log placeholder counts as
     * empty, and any thrown exception shows the read-failure message.
     */
    interface Reader {
        String read() throws Exception;
    }

    /**
     * Empties the log before the next read; supplying one also turns on diagnostic mode, which
     * adds the tabs, the filter and the clear button.
     */
    interface Cleaner {
        void clear() throws Exception;
    }

    /**
     * One daemon thread runs every read and clear for all panels in submission order, so a slow
     * read delays later ones but never keeps the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "feishukit-log-reader");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The close button has a null listener, so it only dismisses; the first load starts after the
     * dismiss listener is attached, so closing always stops it.
     */
    static void show(Context context, String title, Reader reader, Cleaner cleaner, boolean newestAtEnd) {
        Panel panel = new Panel(context, reader, cleaner, newestAtEnd);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(panel.root)
                .setPositiveButton("关闭", null)
                .show();
        // The window can be null, in which case the default dialog background is kept.
        if (dialog.getWindow() != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Ui.isNight(context) ? 0xFF202939 : 0xFFFFFFFF);
            bg.setCornerRadius(Ui.dp(context, 24));
            dialog.getWindow().setBackgroundDrawable(bg);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.35f);
        }
        // Without this, a read still in flight would update views of a dialog that is gone.
        dialog.setOnDismissListener(d -> panel.close());
        panel.load(false);
    }

    private LogViewer() {}

    static final class Panel {
        private final Context context;
        private final Reader reader;
        private final Cleaner cleaner;
        private final boolean newestAtEnd;
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * True exactly when a cleaner was passed; the diagnostic-only views below are null
         * otherwise.
         */
        final boolean diagnostic;
        final LinearLayout root;
        final TextView status;
        final TextView overviewTab;
        final TextView rawTab;
        final Spinner filter;
        final ScrollView scroll;
        final TextView text;
        final LinearLayout cards;
        final Button refresh;
        final Button copy;
        final Button clear;
        /**
         * Last successfully loaded text, "" when empty. It is null before the first load, after a
         * failure and after close, and `render` and `copy` do nothing while it is null.
         */
        private String snapshot;
        private DiagLogSummary.Report report;
        private boolean rawMode;
        /**
         * Bumped by each load and by close; a load captures its value as a ticket and applies its
         * result only if the value is unchanged.
         */
        private int revision;
        private boolean closed;

        Panel(Context context, Reader reader, Cleaner cleaner, boolean newestAtEnd) {
            this.context = context;
            this.reader = reader;
            this.cleaner = cleaner;
            this.newestAtEnd = newestAtEnd;
            diagnostic = cleaner != null;
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Ui.isNight(context) ? 0xFF202939 : 0xFFFFFFFF);
            int pad = Ui.dp(context, 16);
            root.setPadding(pad, Ui.dp(context, 8), pad, 0);
            status = new TextView(context);
            status.setTextSize(12);
            status.setTextColor(Ui.subColor(context));
            status.setText("正在读取日志…");
            status.setPadding(0, 0, 0, Ui.dp(context, 8));
            root.addView(status);
            // Tabs and filter exist only in diagnostic mode; `updateModes` and `selectedFilter`
            // check for this before touching them.
            if (diagnostic) {
                LinearLayout tabs = new LinearLayout(context);
                tabs.setPadding(Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3));
                tabs.setBackground(round(context, Ui.isNight(context) ? 0xFF151C28 : 0xFFEDF2F9, 12));
                overviewTab = modeTab(context, tabs, "中文概览");
                rawTab = modeTab(context, tabs, "原始日志");
                root.addView(tabs);
                LinearLayout filterRow = new LinearLayout(context);
                filterRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView filterLabel = new TextView(context);
                filterLabel.setText("分类筛选");
                filterLabel.setTextSize(12);
                filterLabel.setTextColor(Ui.subColor(context));
                filterRow.addView(filterLabel);
                filter = new Spinner(context);
                // Subclassed only to recolour the item views for the current day or night theme.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        context,
                        android.R.layout.simple_spinner_item,
                        DiagLogSummary.FILTERS) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setTextColor(Ui.titleColor(context));
                        view.setTextSize(13);
                        return view;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                        view.setTextColor(Ui.titleColor(context));
                        view.setBackgroundColor(Ui.isNight(context) ? 0xFF202939 : 0xFFFFFFFF);
                        return view;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filter.setAdapter(adapter);
                filterRow.addView(filter, new LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1));
                root.addView(filterRow);
                overviewTab.setOnClickListener(v -> setRawMode(false));
                rawTab.setOnClickListener(v -> setRawMode(true));
                // Changing the category re-renders from the cached report without reading again;
                // if this fires before any load finishes, `render` returns early because
                // `snapshot` is still null.
                filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        render();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                overviewTab = null;
                rawTab = null;
                filter = null;
            }

            scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(true);
            scroll.setScrollbarFadingEnabled(false);
            scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            scroll.setBackgroundColor(Ui.isNight(context) ? 0xFF151C28 : 0xFFF3F6FA);
            text = new TextView(context);
            text.setTextSize(12);
            text.setTextColor(Ui.titleColor(context));
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextIsSelectable(true);
            text.setLineSpacing(Ui.dp(context, 3), 1f);
            int logPad = Ui.dp(context, 12);
            text.setPadding(logPad, logPad, logPad, logPad);
            // Text and cards share one scrolling column; `render` makes exactly one of them
            // visible.
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.addView(text);
            cards = new LinearLayout(context);
            cards.setOrientation(LinearLayout.VERTICAL);
            int cardPad = Ui.dp(context, 10);
            cards.setPadding(cardPad, cardPad, cardPad, cardPad);
            content.addView(cards);
            scroll.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The log area is the smaller of 360dp and 42% of the screen height. For example, on a
            // 2000px-tall screen at density 3: 360dp is 1080px and 42% is 840px, so it is 840px.
            // `Math.max` keeps the height at least 1.
            int height = Math.min(Ui.dp(context, 360), context.getResources()
                    .getDisplayMetrics().heightPixels * 42 / 100);
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, height)));

            LinearLayout actions = new LinearLayout(context);
            actions.setPadding(0, Ui.dp(context, 8), 0, 0);
            refresh = button(context, actions, "刷新");
            copy = button(context, actions, "复制");
            clear = cleaner == null ? null : button(context, actions, "清空");
            root.addView(actions);
            // Copying stays off until a load succeeds and `render` decides.
            copy.setEnabled(false);
            refresh.setOnClickListener(v -> load(false));
            copy.setOnClickListener(v -> copy());
            // Clearing reuses the load path with `clearLogs` set, so the view refreshes right
            // after the clear.
            if (clear != null) clear.setOnClickListener(v -> load(true));
            updateModes();
        }

        /**
         * Adds an equal-weight button to the action row, so two or three buttons split the width
         * evenly.
         */
        private static Button button(Context context, LinearLayout parent, String label) {
            Button button = new Button(context);
            button.setText(label);
            button.setTextSize(13);
            button.setAllCaps(false);
            button.setTextColor(0xFF3B9EFF);
            button.setStateListAnimator(null);
            button.setBackgroundTintList(ColorStateList
                    .valueOf(Ui.isNight(context) ? 0xFF2D3B52 : 0xFFEAF1FC));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(Ui.dp(context, 2), 0, Ui.dp(context, 2), 0);
            parent.addView(button, params);
            return button;
        }

        /**
         * Disables all buttons while the worker runs; only the result carrying the current ticket
         * re-enables them.
         */
        void load(boolean clearLogs) {
            if (closed) return;
            final int ticket = ++revision;
            status.setText(clearLogs ? "正在清空日志…" : "正在读取日志…");
            refresh.setEnabled(false);
            copy.setEnabled(false);
            if (clear != null) clear.setEnabled(false);
            IO.execute(() -> {
                boolean failed = false;
                String next = null;
                try {
                    // The clear runs before the read on the same thread, so the read sees the
                    // emptied log; an exception from either marks the load as failed.
                    if (clearLogs && cleaner != null) cleaner.clear();
                    next = reader.read();
                } catch (Exception e) {
                    failed = true;
                }
                // The "no log" placeholder is treated as empty content.
                final String loaded = next == null || "(暂无日志)".equals(next.trim()) ? "" : next;
                final boolean readFailed = failed;
                // Parsing happens off the main thread, and only in diagnostic mode after a
                // successful read.
                final DiagLogSummary.Report parsed = diagnostic && !failed ? DiagLogSummary.parse(loaded) : null;
                main.post(() -> {
                    // Results from an older load, or arriving after close, are discarded here.
                    if (closed || ticket != revision) return;
                    refresh.setEnabled(true);
                    if (clear != null) clear.setEnabled(true);
                    // On failure the cached text and report are cleared, so copy and later renders
                    // stay inactive until a successful refresh.
                    if (readFailed) {
                        snapshot = null;
                        report = null;
                        copy.setEnabled(false);
                        cards.removeAllViews();
                        text.setVisibility(View.VISIBLE);
                        status.setText("读取失败，点击刷新重试");
                        text.setText("当前日志暂不可用。");
                        return;
                    }
                    snapshot = loaded;
                    report = parsed;
                    render();
                    // Posted so scrolling runs after the new content has been laid out; the ticket
                    // is checked again because another load may have started meanwhile.
                    scroll.post(() -> {
                        if (!closed && ticket == revision) {
                            // Raw logs with newest entries at the end scroll to the bottom, everything else to the top.
                            scroll.fullScroll(rawMode && newestAtEnd ? View.FOCUS_DOWN : View.FOCUS_UP);
                        }
                    });
                });
            });
        }

        private static GradientDrawable round(Context context, int color, int radiusDp) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            background.setCornerRadius(Ui.dp(context, radiusDp));
            return background;
        }

        /**
         * Adds an equal-width centred label; `updateModes` styles it as selected or not.
         */
        private static TextView modeTab(Context context, LinearLayout parent, String label) {
            TextView tab = new TextView(context);
            tab.setText(label);
            tab.setTextSize(13);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, Ui.dp(context, 12), 0, Ui.dp(context, 12));
            parent.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return tab;
        }

        /**
         * Re-renders from the cached snapshot without reloading, so no ticket check is needed
         * before scrolling.
         */
        void setRawMode(boolean enabled) {
            rawMode = enabled;
            updateModes();
            render();
            scroll.post(() -> {
                if (!closed) {
                    scroll.fullScroll(rawMode && newestAtEnd ? View.FOCUS_DOWN : View.FOCUS_UP);
                }
            });
        }

        /**
         * Highlights the active tab and disables the filter in raw mode, where it has no effect on
         * the shown text.
         */
        private void updateModes() {
            if (!diagnostic) return;
            overviewTab.setBackground(round(context,
                    rawMode ? 0x00000000 : (Ui.isNight(context) ? 0xFF2D3B52 : 0xFFFFFFFF), 10));
            rawTab.setBackground(round(context,
                    rawMode ? (Ui.isNight(context) ? 0xFF2D3B52 : 0xFFFFFFFF) : 0x00000000, 10));
            overviewTab.setTextColor(rawMode ? Ui.subColor(context) : 0xFF3B9EFF);
            rawTab.setTextColor(rawMode ? 0xFF3B9EFF : Ui.subColor(context));
            overviewTab.setSelected(!rawMode);
            rawTab.setSelected(rawMode);
            filter.setEnabled(!rawMode);
        }

        /**
         * Falls back to "全部" when there is no filter or nothing is selected, and passes that label
         * to the report like any other.
         */
        private String selectedFilter() {
            return filter == null || filter.getSelectedItem() == null
                    ? DiagLogSummary.ALL : filter.getSelectedItem().toString();
        }

        /**
         * Rebuilds the view from cached state only, starting from text visible and cards hidden.
         */
        private void render() {
            if (snapshot == null || closed) return;
            updateModes();
            cards.removeAllViews();
            text.setVisibility(View.VISIBLE);
            cards.setVisibility(View.GONE);
            if (snapshot.isEmpty()) {
                copy.setEnabled(false);
                status.setText("暂无日志 · 0 条记录");
                // Running inside the module's own package gets a message pointing to the settings
                // panel inside the host app.
                if ("com.obrivia.feishuantirecall".equals(context.getPackageName())) {
                    text.setText("暂无当前应用的本地日志。\n\n"
                            + "飞书进程的诊断日志，请从飞书内的模块设置面板查看。");
                } else if (diagnostic && !Config.diaglog) {
                    text.setText("暂无日志\n\n诊断日志开关当前未开启，请先在「核心 → 诊断日志」打开后再复现。");
                } else {
                    text.setText("暂无日志");
                }
                return;
            }
            if (diagnostic && report != null) {
                status.setText("原始记录 " + report.records + " 条 · 合并重复 " + report.duplicates
                        + " 条\n异常记录 " + report.errors + " 条 · 最近更新 "
                        + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
                // In overview mode copying requires at least one entry under the current filter;
                // raw mode can always copy.
                List<DiagLogSummary.Entry> visible = report.select(selectedFilter());
                copy.setEnabled(rawMode || !visible.isEmpty());
                if (rawMode) {
                    text.setText(LogTextWindow.display(snapshot, newestAtEnd));
                } else {
                    text.setText(report.text(selectedFilter()));
                    if (visible.isEmpty()) {
                        text.setText("当前筛选下没有记录");
                    } else {
                        text.setVisibility(View.GONE);
                        cards.setVisibility(View.VISIBLE);
                        for (DiagLogSummary.Entry entry : visible) addCard(entry);
                        // When the report omitted older events, a note after the cards gives how
                        // many event types are shown and points to the raw log.
                        if (report.omitted > 0) {
                            TextView note = new TextView(context);
                            note.setText("仅展示最近 " + report.entries.size()
                                    + " 类事件；更早记录可在原始日志查看。");
                            note.setTextSize(12);
                            note.setTextColor(Ui.subColor(context));
                            cards.addView(note);
                        }
                    }
                }
            } else {
                // Non-diagnostic mode and a missing report both fall back to plain windowed text,
                // always copyable.
                copy.setEnabled(true);
                text.setText(LogTextWindow.display(snapshot, newestAtEnd));
                status.setText("最近记录在顶部 · 复制可获取本次完整快照");
            }
        }

        /**
         * Builds one card with a category line (red when the entry is an error, plus a count when
         * it occurred more than once), a bold title, a description and a time line.
         */
        private void addCard(DiagLogSummary.Entry entry) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            int pad = Ui.dp(context, 12);
            card.setPadding(pad, pad, pad, pad);
            card.setBackground(round(context, Ui.isNight(context) ? 0xFF252F40 : 0xFFFFFFFF, 12));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = Ui.dp(context, 8);
            cards.addView(card, cardParams);

            TextView category = new TextView(context);
            category.setText(entry.category + "  ·  " + (entry.error ? "需关注" : "运行记录")
                    + (entry.count > 1 ? "  ·  共 " + entry.count + " 次" : ""));
            category.setTextSize(11);
            category.setTextColor(entry.error ? 0xFFFF3B30 : 0xFF3B9EFF);
            card.addView(category);

            TextView title = new TextView(context);
            title.setText(entry.title);
            title.setTextSize(15);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setTextColor(Ui.titleColor(context));
            title.setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 4));
            card.addView(title);

            TextView desc = new TextView(context);
            desc.setText(entry.description);
            desc.setTextSize(12);
            desc.setTextColor(Ui.subColor(context));
            desc.setLineSpacing(Ui.dp(context, 2), 1f);
            card.addView(desc);

            TextView time = new TextView(context);
            // Repeated entries show the first time (or "未记录" if empty) and then the recent times;
            // single entries show only their times.
            time.setText(entry.count > 1
                    ? "首次 " + (entry.firstTime.isEmpty() ? "未记录" : entry.firstTime)
                    + "  ·  最近 " + entry.times() : entry.times());
            time.setTextSize(10);
            time.setTextColor(Ui.subColor(context));
            time.setPadding(0, Ui.dp(context, 8), 0, 0);
            card.addView(time);
        }

        /**
         * Overview mode copies the filtered summary text; in raw or non-diagnostic mode, or with
         * no report, it copies the raw snapshot.
         */
        String copyText() {
            return diagnostic && !rawMode && report != null ? report.text(selectedFilter()) : snapshot;
        }

        /**
         * Does nothing before a successful load; a missing clipboard service or any exception
         * shows the failure toast instead.
         */
        private void copy() {
            if (snapshot == null) return;
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) throw new IllegalStateException();
                clipboard.setPrimaryClip(ClipData.newPlainText("FeishuKit_log", copyText()));
                Toast.makeText(context, diagnostic && !rawMode ? "已复制当前分类的中文概览" : "已复制本次读取的完整原始日志", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(context, "复制失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Bumping the revision makes any in-flight result fail its ticket check, and `closed`
         * blocks later loads, renders and scrolls.
         */
        void close() {
            closed = true;
            revision++;
            snapshot = null;
            report = null;
            cards.removeAllViews();
        }
    }
}
