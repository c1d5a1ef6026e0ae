/* Stand-in for the host's feed action progress states. */
package com.ss.android.lark.feed.export.feedcard.action;

public enum FeedActionStatus {
    START, END
}
