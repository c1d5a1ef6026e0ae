/* Stand-in for the host's feed action types. */
package com.ss.android.lark.feed.export.feedcard.action;

public enum FeedActionType {
    UNKNOWN_ACTION_TYPE, MARK_OR_CLEAR_UNREAD, CLEAR_UNREAD, SHORTCUT, DONE
}
