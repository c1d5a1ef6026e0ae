/* Stand-in for the host's swipe action button under a conversation card. */
package com.ss.android.lark.feed.shared.page.swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.ss.android.lark.feed.app.entity.UIFeedCard;

public class BaseFeedSwipeActionView extends TextView {
    public interface FeedActionHandler {
        void onAction(UIFeedCard card, Object action, Object event);
    }

    private FeedActionHandler handler;

    public BaseFeedSwipeActionView(Context context) {
        super(context);
    }

    public void setAction(Drawable icon, String label, int color) {
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        setText(label);
        setBackgroundColor(color);
    }

    public FeedActionHandler getFeedActionHandler() { return handler; }
    public void setFeedActionHandler(FeedActionHandler handler) { this.handler = handler; }
}
