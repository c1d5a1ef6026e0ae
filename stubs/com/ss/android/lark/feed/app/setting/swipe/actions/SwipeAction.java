/* Stand-in for one choice on the host's swipe settings page. */
package com.ss.android.lark.feed.app.setting.swipe.actions;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.ss.android.lark.feed.export.feedcard.action.FeedActionType;

public class SwipeAction {
    private FeedActionType type = FeedActionType.UNKNOWN_ACTION_TYPE;
    private String label = "";

    public SwipeAction() {}

    public SwipeAction(FeedActionType type, String label) {
        this.type = type;
        this.label = label;
    }

    public FeedActionType getType() { return type; }
    public String getLabel() { return label; }
    public Drawable getIcon() { return new ColorDrawable(0xff3b9eff); }
}
