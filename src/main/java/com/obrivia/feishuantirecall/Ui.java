package com.obrivia.feishuantirecall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** 设置页共用的尺寸、配色与行控件，全部在代码里构建。 */
final class Ui {
    interface OnToggle {
        void on(boolean checked);
    }

    static int dp(Context ctx, float value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    static boolean isNight(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    static int bg(Context ctx) { return isNight(ctx) ? 0xFF151C28 : 0xFFF4F6FA; }

    static int titleColor(Context ctx) { return isNight(ctx) ? 0xFFEFF3FA : 0xFF1F2329; }

    static int subColor(Context ctx) { return isNight(ctx) ? 0xFF9AA6B8 : 0xFF646A73; }

    /** The first child is the text group: child 0 is the title, child 1 the subtitle. */
    private static LinearLayout row(Context ctx, String title, String subtitle, int titleColor) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(ctx, 56));
        row.setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(ctx);
        name.setText(title);
        name.setTextSize(16);
        name.setTextColor(titleColor);
        TextView sub = new TextView(ctx);
        sub.setText(subtitle);
        sub.setTextSize(12);
        sub.setTextColor(subColor(ctx));
        texts.addView(name);
        texts.addView(sub);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    static View navRow(Context ctx, String title, String subtitle, int color, View.OnClickListener listener) {
        LinearLayout row = row(ctx, title, subtitle, color);
        TextView arrow = new TextView(ctx);
        arrow.setText("›");
        arrow.setTextSize(20);
        arrow.setTextColor(subColor(ctx));
        row.addView(arrow);
        row.setClickable(true);
        if (listener != null) row.setOnClickListener(listener);
        return row;
    }

    static View switchRow(Context ctx, String title, String subtitle, boolean checked, final OnToggle toggle) {
        LinearLayout row = row(ctx, title, subtitle, titleColor(ctx));
        final Switch button = new Switch(ctx);
        button.setChecked(checked);
        button.setContentDescription(title);
        button.setOnCheckedChangeListener((view, value) -> toggle.on(value));
        row.addView(button);
        row.setOnClickListener(v -> button.toggle());
        return row;
    }

    static View dividerRow(Context ctx) {
        View line = new View(ctx);
        line.setBackgroundColor(isNight(ctx) ? 0xFF2B3545 : 0xFFE4E7EC);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(ctx, 0.5f))));
        return line;
    }

    static void styleDialog(AlertDialog dialog) {
        if (dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(bg(dialog.getContext())));
    }

    static AlertDialog showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        styleDialog(dialog);
        return dialog;
    }

    private Ui() {}
}
