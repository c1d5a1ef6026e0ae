/* Stand-in for the host SDK's request channel: which connection a request goes out on. */
package com.ss.android.lark.sdk;

public class Channel {
    public final String name;

    public Channel(String name) {
        this.name = name;
    }
}
