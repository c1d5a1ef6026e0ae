package com.obrivia.feishuantirecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

/** Archive views of the settings app. */
final class DataViews {
    /** The host app whose archive this app shows. */
    static final String PKG = "com.ss.android.lark";

    /**
     * The resigned colleagues of the current tenant, pulled host rows included, newest first as the
     * archive lists them. The scanner offers no tenant view when it equals the current scope's.
     */
    static void showResignedList(Activity activity) {
        StringBuilder out = new StringBuilder();
        String title = "离职同事";
        try {
            ArchiveScope scope = ArchiveRuntime.current(activity);
            String tenant = scope == null ? "" : HistoricalArchiveScanner.PREFIX_TENANT + scope.tenant;
            HistoricalArchiveScanner.ScopedData data = HistoricalArchiveScanner.load(activity, tenant);
            if (!data.scopeId.equals(tenant))
                data = HistoricalArchiveScanner.load(activity, HistoricalArchiveScanner.SCOPE_CURRENT);
            title = "离职同事 · " + data.title;
            for (Iterator<String> keys = data.resigned.keys(); keys.hasNext(); ) {
                String id = keys.next();
                JSONObject row = data.resigned.optJSONObject(id);
                JSONObject profile = data.profiles.optJSONObject(id);
                String name = row == null ? "" : row.optString("name");
                if (name.isEmpty() && profile != null) name = profile.optString("name");
                out.append(name.isEmpty() ? id : name).append("  ").append(id).append('\n');
            }
            if (out.length() == 0) out.append("暂无离职记录");
        } catch (Exception e) {
            out.append("读取失败，请刷新重试");
        }
        TextView text = new TextView(activity);
        text.setText(out.toString().trim());
        text.setTextColor(Ui.titleColor(activity));
        int pad = Ui.dp(activity, 16);
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        Ui.showDialog(new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setPositiveButton("关闭", null));
    }

    private DataViews() {}
}
