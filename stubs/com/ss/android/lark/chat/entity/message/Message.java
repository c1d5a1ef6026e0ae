/*
 * Stand-in for the host app's message model: only the members that the module calls. The real
 * class lives in the chat app and cannot be had here.
 */
package com.ss.android.lark.chat.entity.message;

public class Message {
    private final String id;
    private final String chatId;
    private final long createTime;
    private boolean recalled;

    public Message(String id, String chatId, long createTime) {
        this.id = id;
        this.chatId = chatId;
        this.createTime = createTime;
    }

    public String getId() { return id; }
    public String getChatId() { return chatId; }
    public long getCreateTime() { return createTime; }
    public boolean isRecalled() { return recalled; }
    public void setRecalled(boolean recalled) { this.recalled = recalled; }
}
