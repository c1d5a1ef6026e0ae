/*
 * Stand-in for the host SDK's request sender. A read request reports its messages read in the
 * stand-in's read state, which the example prints.
 */
package com.ss.android.lark.sdk;

import java.util.ArrayList;
import java.util.List;

public final class SdkSender {
    /** The message ids reported read, in the order the requests went out. */
    public static final List<String> READ = new ArrayList<>();

    private SdkSender() {}

    public static void sendRequest(Object request) {
        if (!(request instanceof PutReadMessagesRequest) || ((PutReadMessagesRequest) request).channel == null) {
            throw new IllegalArgumentException("unsupported request");
        }
        READ.addAll(((PutReadMessagesRequest) request).message_ids);
    }
}
