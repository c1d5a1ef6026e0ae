/* Stand-in for the host's swipe helper of the conversation list: it reloads on a settings change. */
package com.ss.android.lark.feed.shared.page.binder2;

import androidx.lifecycle.Observer;

import com.bytedance.lark.pb.feed.v1.FeedSlideActionSetting;

public class SwipeViewHelper {
    /** How often the helper reloaded its swipe actions. */
    public int reloads;
    private final Observer<FeedSlideActionSetting> settingObserver = value -> reloads++;
}
