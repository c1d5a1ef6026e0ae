/*
 * Stand-in for the host SDK's read request, which the host builds whenever it reports messages of
 * an open chat as read. Its fields and Builder have the shape the module copies.
 */
package com.ss.android.lark.sdk;

import java.util.List;

public class PutReadMessagesRequest {
    public final Channel channel;
    public final List<String> message_ids;
    public final List<Long> fold_ids;
    public final int position;
    public final int read_type;
    public final String cursor;
    public final boolean silent;

    public PutReadMessagesRequest(Channel channel, List<String> message_ids, List<Long> fold_ids,
            int position, int read_type, String cursor, boolean silent) {
        this.channel = channel;
        this.message_ids = message_ids;
        this.fold_ids = fold_ids;
        this.position = position;
        this.read_type = read_type;
        this.cursor = cursor;
        this.silent = silent;
    }

    public static final class Builder {
        public Channel channel;
        public List<String> message_ids;
        public List<Long> fold_ids;
        public int position;
        public int read_type;
        public String cursor;
        public boolean silent;

        public PutReadMessagesRequest build() {
            return new PutReadMessagesRequest(channel, message_ids, fold_ids, position, read_type, cursor, silent);
        }
    }
}
