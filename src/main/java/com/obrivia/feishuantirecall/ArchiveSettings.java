/*
 * Fills the given layout with the archive controls: an enable switch, a refresh-frequency row that
 * opens a minutes dialog, and a refresh row whose subtitle follows the current account label.
 * Inside the module's own package it also adds a source picker. Each control reads fresh options
 * from ArchiveRuntime and saves a new ArchiveOptions that changes only one field. The source
 * picker lists the sources ArchiveScopeStore has recorded under the app's files directory and
 * selects one.
 */
package com.obrivia.feishuantirecall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ArchiveSettings {
    static void add(final Context context, LinearLayout body) {
        body.addView(Ui.switchRow(context, "定时更新组织档案", "飞书运行时检查当前账号、企业的成员状态", ArchiveRuntime.options(context).enabled, new Ui.OnToggle() {
            @Override public void on(boolean enabled) {
                ArchiveOptions current = ArchiveRuntime.options(context);
                try {
                    // Only the enabled flag changes and the current minutes are kept. On failure a
                    // toast appears, but the switch itself is not reverted here.
                    ArchiveRuntime.saveOptions(context, new ArchiveOptions(enabled, current.minutes));
                } catch (Exception e) {
                    Toast.makeText(context, "设置未同步，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        body.addView(Ui.dividerRow(context));
        final View frequencyRow = Ui.navRow(context, "自动更新频率", ArchiveRuntime.options(context).minutes + " 分钟 · 默认 60 分钟", 0xff3b9eff, null);
        frequencyRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setSingleLine(true);
                input.setText(String.valueOf(ArchiveRuntime.options(context).minutes));
                input.selectAll();
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                int pad = Ui.dp(context, 20);
                box.setPadding(pad, pad, pad, pad);
                box.addView(input);
                TextView tip = new TextView(context);
                tip.setText("单位：分钟，范围 1–10080。宿主关闭、退出账号或关闭档案功能时停止拉取。");
                tip.setTextColor(Ui.subColor(context));
                tip.setTextSize(12);
                box.addView(tip);
                // The positive listener is attached after the dialog is shown, not through the
                // builder, so invalid input keeps the dialog open instead of closing it on click.
                final AlertDialog dialog = Ui.showDialog(new AlertDialog.Builder(context)
                        .setTitle("自动更新频率").setView(box).setPositiveButton("保存", null).setNegativeButton("取消", null));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View ignored) {
                        try {
                            // NumberFormatException is a subclass of IllegalArgumentException, so
                            // it must be caught first. Any other IllegalArgumentException from
                            // building or saving the options is reported as out of range.
                            int minutes = Integer.parseInt(input.getText().toString());
                            ArchiveOptions current = ArchiveRuntime.options(context);
                            ArchiveRuntime.saveOptions(context, new ArchiveOptions(current.enabled, minutes));
                            // This relies on navRow's first child being a group whose second child
                            // is the subtitle TextView. The subtitle is updated only after the
                            // save succeeds.
                            TextView subtitle = (TextView) ((ViewGroup) ((ViewGroup) frequencyRow).getChildAt(0)).getChildAt(1);
                            subtitle.setText(minutes + " 分钟 · 默认 60 分钟");
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            input.setError("请输入整数分钟");
                        } catch (IllegalArgumentException e) {
                            input.setError("请输入 1 至 10080 分钟");
                        } catch (Exception e) {
                            input.setError("设置未同步，请重试");
                        }
                    }
                });
            }
        });
        body.addView(frequencyRow);
        body.addView(Ui.dividerRow(context));
        final View refreshRow = Ui.navRow(context, "立即刷新当前组织",
                AccountPaths.label(context), 0xff3b9eff, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // A refresh needs the resigned-colleague statistic switched on and a
                        // confirmed current scope. Otherwise it only shows a toast.
                        if (!Config.resign) {
                            Toast.makeText(context, "请先在「核心」开启「离职同事统计」", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArchiveScope active = ArchiveRuntime.current(context);
                        if (active == null) {
                            Toast.makeText(context, "当前账号或企业尚未确认，请先登录并重启飞书", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ArchiveSync.requestRefresh(context);
                        Toast.makeText(context, "已请求迁移旧档案并刷新当前组织", Toast.LENGTH_SHORT).show();
                    }
                });
        // This uses the same child-layout assumption as the frequency row, resolved once so the
        // polling loop can reuse it.
        final TextView refreshSubtitle = (TextView) ((ViewGroup) ((ViewGroup) refreshRow).getChildAt(0)).getChildAt(1);
        final Handler ui = new Handler(Looper.getMainLooper());
        // Keeps the account label current while the row is on screen.
        final Runnable refreshLabel = new Runnable() {
            @Override public void run() {
                // The loop ends once the row leaves the window, and reschedules itself every 2000
                // ms while the row stays attached.
                if (!refreshRow.isAttachedToWindow()) return;
                refreshSubtitle.setText(AccountPaths.label(context));
                ui.postDelayed(this, 2000);
            }
        };
        refreshRow.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // Pending runs are removed before posting, so repeated attaches never start two
                // loops.
                ui.removeCallbacks(refreshLabel);
                ui.post(refreshLabel);
            }
            @Override public void onViewDetachedFromWindow(View v) { ui.removeCallbacks(refreshLabel); }
        });
        body.addView(refreshRow);
        // Only the module's own process shows this picker, because the source list is read from
        // this app's files directory.
        if ("com.obrivia.feishuantirecall".equals(context.getPackageName())) {
            body.addView(Ui.dividerRow(context));
            body.addView(Ui.navRow(context, "档案来源应用", "多个飞书应用分别保存，选择当前查看的来源", 0xff3b9eff, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final String[] sources = ArchiveScopeStore.sources(context.getFilesDir());
                    if (sources.length == 0) {
                        Toast.makeText(context, "请先打开飞书同步当前范围", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new AlertDialog.Builder(context).setTitle("档案来源")
                            .setItems(sources, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int which) {
                                    // select throws for a source no longer in the state file, and
                                    // the user then sees a failure toast.
                                    try { ArchiveScopeStore.select(context.getFilesDir(), sources[which]); }
                                    catch (Exception e) { Toast.makeText(context, "切换失败", Toast.LENGTH_SHORT).show(); }
                                }
                            }).show();
                }
            }));
        }
    }

    private ArchiveSettings() { }
}
