package com.obrivia.feishuantirecall;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

/** Message identity and the recall marks of the host side, kept in one RecallMarkStore. */
final class RecallMessages {
    private static volatile RecallMarkStore store;

    /** The current user id: the account of the confirmed archive scope, "" while unknown. */
    static String account() {
        ArchiveScope scope = ArchiveRuntime.current(Config.appContextForSync());
        return scope == null ? "" : scope.account;
    }

    /** The number, or 0 or less when the text is not a positive decimal id. */
    static long positive(String value) {
        if (value == null || !value.matches("[0-9]{1,19}")) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Null unless user, chat and message are all positive ids. */
    static String key(String uid, String chat, String id) {
        if (positive(uid) <= 0L || positive(chat) <= 0L || positive(id) <= 0L) return null;
        return uid + ":" + chat + ":" + id;
    }

    static boolean marked(String uid, String chat, String id) {
        RecallMarkStore marks = store();
        return marks != null && marks.contains(uid, chat, id);
    }

    static boolean markedMessage(String uid, String id) {
        RecallMarkStore marks = store();
        return marks != null && marks.containsMessage(uid, id);
    }

    /** Marks a message kept from a recall. */
    static void mark(String uid, String chat, String id) {
        RecallMarkStore marks = store();
        if (marks != null) marks.add(uid, chat, id);
    }

    /** Calls a no-argument getter; the fallback when it is missing, fails or returns null. */
    static String messageText(Object message, String getter, String fallback) {
        if (message == null) return fallback;
        try {
            Method method = message.getClass().getMethod(getter);
            Object value = method.invoke(message);
            return value == null ? fallback : String.valueOf(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Starts loading the current account's marks before a bound message is checked. */
    static void prepare(Object message) {
        RecallMarkStore marks = store();
        String uid = account();
        if (marks != null && message != null && !uid.isEmpty()) marks.containsMessage(uid, messageText(message, "getId", ""));
    }

    static RecallMarkStore store() {
        RecallMarkStore current = store;
        if (current != null) return current;
        Context context = Config.appContextForSync();
        if (context == null) return null;
        synchronized (RecallMessages.class) {
            if (store == null) store = new RecallMarkStore(new File(context.getFilesDir(), "feishukit/recall_marks"));
            return store;
        }
    }

    private RecallMessages() {}
}
