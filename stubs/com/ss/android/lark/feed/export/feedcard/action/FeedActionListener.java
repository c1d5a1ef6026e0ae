/* Stand-in for the host's listener that the conversation list gives its swipe actions. */
package com.ss.android.lark.feed.export.feedcard.action;

import com.ss.android.lark.feed.app.entity.UIFeedCard;

public interface FeedActionListener {
    void onActionStatus(UIFeedCard card, FeedActionType type, FeedActionStatus status, FeedActionEvent event);
}
