/* Stand-in for the host's conversation card model. */
package com.ss.android.lark.feed.app.entity;

public class UIFeedCard {
    private final String id;
    private final String type;

    public UIFeedCard(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() { return id; }
    public String getType() { return type; }
}
