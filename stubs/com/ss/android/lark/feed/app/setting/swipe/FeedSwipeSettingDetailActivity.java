/*
 * Stand-in for the host's swipe settings page of one direction (extra "key_setting_type"): a list
 * of swipe actions, one row with a check box each; checking a row selects that action.
 */
package com.ss.android.lark.feed.app.setting.swipe;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ss.android.lark.feed.app.setting.swipe.actions.SwipeAction;
import com.ss.android.lark.feed.export.feedcard.action.FeedActionType;

import java.util.ArrayList;
import java.util.List;

public class FeedSwipeSettingDetailActivity extends Activity {
    private final List<SwipeAction> actions = new ArrayList<>();
    public SwipeAction selected;

    public FeedSwipeSettingDetailActivity() {
        actions.add(new SwipeAction(FeedActionType.MARK_OR_CLEAR_UNREAD, "标为未读"));
        actions.add(new SwipeAction(FeedActionType.DONE, "完成"));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("滑动设置");
    }

    public int getActionCount() { return actions.size(); }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public RowHolder(LinearLayout row) {
            super(row);
        }
    }

    public class ActionAdapter extends RecyclerView.Adapter<RowHolder> {
        final FeedSwipeSettingDetailActivity activity = FeedSwipeSettingDetailActivity.this;

        public RowHolder create() {
            LinearLayout row = new LinearLayout(activity);
            row.addView(new TextView(activity));
            row.addView(new CheckBox(activity));
            return new RowHolder(row);
        }

        @Override public void onBindViewHolder(RowHolder holder, int position) {
            SwipeAction action = actions.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            ((TextView) row.getChildAt(0)).setText(action.getLabel());
            CheckBox check = (CheckBox) row.getChildAt(1);
            check.setChecked(action == selected);
            check.setOnClickListener(v -> {
                selected = action;
                notifyDataSetChanged();
            });
        }
    }
}
