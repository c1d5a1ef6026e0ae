/* Stand-in for the host's feed action gestures. */
package com.ss.android.lark.feed.export.feedcard.action;

public enum FeedActionEvent {
    LEFT_SWIPE, RIGHT_SWIPE_SHORT, RIGHT_SWIPE_LONG
}
