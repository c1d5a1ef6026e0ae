/* Stand-in for the host's swipe setting message and its decoder. */
package com.bytedance.lark.pb.feed.v1;

public final class FeedSlideActionSetting {
    public static final Adapter ADAPTER = new Adapter();

    /** The encoded size of the message it was decoded from. */
    public final int size;

    FeedSlideActionSetting(int size) {
        this.size = size;
    }

    public static final class Adapter {
        public FeedSlideActionSetting decode(byte[] bytes) {
            return new FeedSlideActionSetting(bytes.length);
        }
    }
}
