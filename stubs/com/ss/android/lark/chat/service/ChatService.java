/* Stand-in for the host's chat service: the last message id of each chat the host has loaded. */
package com.ss.android.lark.chat.service;

import java.util.HashMap;
import java.util.Map;

public final class ChatService {
    private static final Map<String, String> LAST = new HashMap<>();

    private ChatService() {}

    /** The host records a chat's newest message as it arrives. */
    public static void onMessage(String chatId, String messageId) {
        LAST.put(chatId, messageId);
    }

    public static String getLastMessageId(String chatId) {
        return LAST.get(chatId);
    }
}
