/*
 * Stand-in for the host's binder of a conversation card's swipe actions: the left swipe shows the
 * action views in its container, the right swipe has one action view.
 */
package com.ss.android.lark.feed.shared.page.binder2;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ss.android.lark.feed.app.entity.UIFeedCard;
import com.ss.android.lark.feed.export.feedcard.action.FeedActionListener;
import com.ss.android.lark.feed.shared.page.swipe.BaseFeedSwipeActionView;

import java.util.ArrayList;
import java.util.List;

public class FeedSwipeBinder {
    private final ViewGroup actionContainer;

    public FeedSwipeBinder(LinearLayout actionContainer) {
        this.actionContainer = actionContainer;
    }

    public BaseFeedSwipeActionView createActionView() {
        return new BaseFeedSwipeActionView(actionContainer.getContext());
    }

    /** Binds the native left-swipe actions and returns their views. */
    public List<BaseFeedSwipeActionView> bindLeft(UIFeedCard card, int position, boolean pinned,
            FeedActionListener listener) {
        if (actionContainer.getChildCount() == 0) actionContainer.addView(createActionView());
        BaseFeedSwipeActionView pin = (BaseFeedSwipeActionView) actionContainer.getChildAt(0);
        pin.setAction(null, pinned ? "取消置顶" : "置顶", 0xff3b9eff);
        List<BaseFeedSwipeActionView> views = new ArrayList<>();
        views.add(pin);
        return views;
    }

    public void bindRight(UIFeedCard card, int position, boolean pinned, FeedActionListener listener,
            BaseFeedSwipeActionView view) {
        view.setAction(null, "完成", 0xff34c759);
    }
}
