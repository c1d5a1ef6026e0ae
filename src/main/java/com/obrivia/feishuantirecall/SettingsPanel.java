package com.obrivia.feishuantirecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * 独立设置页：「核心」与「档案」两个标签，每次修改立即保存并同步到另一侧。
 * 飞书内的模块设置面板是同一页，另显示挂钩状态，诊断日志读取飞书进程的记录。
 */
final class SettingsPanel {
    interface TabChangedListener {
        void onTabChanged(int tab);
    }

    /** Checks a typed value; returns the error to show, or null to accept it. */
    private interface Check {
        String error(String value);
    }

    /** Stores a typed value; returns the value as stored. */
    private interface Apply {
        String set(String value);
    }

    static View buildStandalonePage(final Activity activity, int tab, final TabChangedListener listener) {
        final LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout tabs = new LinearLayout(activity);
        tabs.setGravity(Gravity.CENTER);
        page.addView(tabs);
        ScrollView scroll = new ScrollView(activity);
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        String[] names = {"核心", "档案"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            TextView label = new TextView(activity);
            label.setText(names[i]);
            label.setTextSize(16);
            label.setGravity(Gravity.CENTER);
            label.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 12), Ui.dp(activity, 24), Ui.dp(activity, 12));
            label.setOnClickListener(v -> {
                show(activity, tabs, body, index);
                listener.onTabChanged(index);
            });
            tabs.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        show(activity, tabs, body, tab == 1 ? 1 : 0);
        return page;
    }

    static final String HOST_SETTINGS = "com.ss.android.lark.setting.SettingActivity";

    /** Adds the module's row to the host's settings screen; a tap opens the panel there. */
    static void installHostEntry(ClassLoader loader) throws Throwable {
        Method create = loader.loadClass(HOST_SETTINGS).getDeclaredMethod("onCreate", Bundle.class);
        HookRuntime.hook(create, "host.settings", chain -> {
            Object result = chain.proceed();
            final Activity activity = (Activity) chain.getThisObject();
            View rows = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (rows instanceof LinearLayout) ((LinearLayout) rows).addView(Ui.navRow(activity, "飞书防撤回",
                    "模块设置、挂钩状态与诊断日志", Ui.titleColor(activity), v -> showHostPanel(activity)));
            return result;
        });
    }

    /** The standalone page inside the host's activity, under the host side's hook status. */
    static void showHostPanel(Activity activity) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView status = new TextView(activity);
        status.setText("撤回气泡：" + RecallBubbleUi.status() + "\n消息时间：" + MessageTimeDisplay.status());
        status.setTextColor(Ui.subColor(activity));
        int pad = Ui.dp(activity, 16);
        status.setPadding(pad, pad, pad, 0);
        panel.addView(status);
        panel.addView(buildStandalonePage(activity, 0, tab -> { }));
        Ui.showDialog(new AlertDialog.Builder(activity).setView(panel).setPositiveButton("关闭", null));
    }

    private static void show(Activity activity, LinearLayout tabs, LinearLayout body, int tab) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView label = (TextView) tabs.getChildAt(i);
            label.setTextColor(i == tab ? 0xff3b9eff : Ui.subColor(activity));
        }
        body.removeAllViews();
        if (tab == 1) ArchiveSettings.add(activity, body);
        else core(activity, body);
    }

    private static void core(final Context ctx, LinearLayout body) {
        body.addView(Ui.switchRow(ctx, "防撤回", "保留被撤回的消息并标记", Config.antirecall, v -> { Config.antirecall = v; Config.save(); }));
        body.addView(Ui.switchRow(ctx, "撤回提示", "在保留的消息上显示边框或提示", Config.showRecallHint, v -> { Config.showRecallHint = v; Config.save(); }));
        body.addView(Ui.dividerRow(ctx));
        final String[] modes = {"气泡内文字提示", "仅虚线边框"};
        body.addView(Ui.navRow(ctx, "撤回显示方式", modes[Config.recallDisplayMode], Ui.titleColor(ctx), v ->
                Ui.showDialog(new AlertDialog.Builder(ctx).setTitle("撤回显示方式").setItems(modes, (d, which) -> {
                    Config.recallDisplayMode = which;
                    Config.save();
                    ((TextView) ((LinearLayout) ((LinearLayout) v).getChildAt(0)).getChildAt(1)).setText(modes[which]);
                }))));
        body.addView(edit(ctx, "边框颜色", Config.recallBorderColor, "#RRGGBB 或 #AARRGGBB",
                value -> Config.sanitizeRecallBorderColor(value).equalsIgnoreCase(value.trim()) ? null : "请输入 #RRGGBB 或 #AARRGGBB",
                value -> Config.recallBorderColor = Config.sanitizeRecallBorderColor(value)));
        body.addView(edit(ctx, "撤回提示文字", Config.recallHintText, "留空使用默认文字",
                value -> null, value -> Config.recallHintText = value));
        body.addView(Ui.dividerRow(ctx));
        body.addView(Ui.switchRow(ctx, "消息时间常显", "每条消息下方始终显示时间", Config.messageTimeAlways, v -> { Config.messageTimeAlways = v; Config.save(); }));
        body.addView(Ui.switchRow(ctx, "格式化消息时间", "按下方格式显示，点击时间可切换", Config.messageTimeFormatting, v -> { Config.messageTimeFormatting = v; Config.save(); }));
        body.addView(edit(ctx, "时间格式", Config.messageTimePattern, "如 yyyy-MM-dd HH:mm:ss，{relative} 表示今天/昨天",
                value -> MessageTimeFormat.valid(value) ? null : "时间格式无效",
                value -> Config.messageTimePattern = value));
        body.addView(Ui.dividerRow(ctx));
        body.addView(Ui.switchRow(ctx, "离职同事统计", "记录组织成员的在职状态变化", Config.resign, v -> { Config.resign = v; Config.save(); HostArchive.restart(); }));
        body.addView(Ui.switchRow(ctx, "诊断日志", "记录挂钩过程，排查问题时开启", Config.diaglog, v -> { Config.diaglog = v; Config.save(); }));
        body.addView(Ui.navRow(ctx, "查看诊断日志", "挂钩与同步过程的记录", Ui.titleColor(ctx), v ->
                LogViewer.show(ctx, "诊断日志", Diag::read, Diag::clear, true)));
        body.addView(Ui.navRow(ctx, "屏蔽日志", "最近 200 条被拦截的操作", Ui.titleColor(ctx), v -> BlockLog.show(ctx)));
        body.addView(Ui.dividerRow(ctx));
        TextView version = new TextView(ctx);
        version.setText("版本 " + ModuleBuild.BUILD);
        version.setTextColor(Ui.subColor(ctx));
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16));
        body.addView(version);
    }

    /** A row whose subtitle shows the value; the dialog stays open while the check refuses. */
    private static View edit(final Context ctx, final String title, String value, final String hint,
            final Check check, final Apply apply) {
        final View row = Ui.navRow(ctx, title, value, Ui.titleColor(ctx), null);
        row.setOnClickListener(v -> {
            final TextView subtitle = (TextView) ((LinearLayout) ((LinearLayout) row).getChildAt(0)).getChildAt(1);
            final EditText input = new EditText(ctx);
            input.setSingleLine(true);
            input.setText(subtitle.getText());
            input.setHint(hint);
            final AlertDialog dialog = Ui.showDialog(new AlertDialog.Builder(ctx).setTitle(title).setView(input)
                    .setPositiveButton("保存", null).setNegativeButton("取消", null));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
                String text = input.getText().toString();
                String error = check.error(text);
                if (error != null) {
                    input.setError(error);
                    return;
                }
                String stored = apply.set(text);
                Config.save();
                subtitle.setText(stored);
                dialog.dismiss();
            });
        });
        return row;
    }

    private SettingsPanel() {}
}
