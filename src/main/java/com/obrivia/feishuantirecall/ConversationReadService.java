package com.obrivia.feishuantirecall;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Marks a conversation read on request. The host's own read request is remembered as it is built,
 * and a copy for the conversation's last message is sent through the host's request sender.
 */
final class ConversationReadService {
	static final String REQUEST = "com.ss.android.lark.sdk.PutReadMessagesRequest";
	static final String SENDER = "com.ss.android.lark.sdk.SdkSender";
	static final String CHATS = "com.ss.android.lark.chat.service.ChatService";

	interface Completion {
		void done(boolean success, String message);
	}

	private static volatile Object keepAliveRequest;
	private static volatile Method send;
	private static volatile Method lastMessage;

	private ConversationReadService() {}

	static void install(ClassLoader loader) throws Exception {
		Class<?> request = loader.loadClass(REQUEST);
		send = loader.loadClass(SENDER).getMethod("sendRequest", Object.class);
		lastMessage = loader.loadClass(CHATS).getMethod("getLastMessageId", String.class);
		for (Constructor<?> constructor : request.getDeclaredConstructors()) {
			ConversationSwipeHooks.hook(constructor, new ConversationSwipeHooks.Callback() {
				@Override void after(ConversationSwipeHooks.Param param) {
					keepAliveRequest = param.thisObject;
				}
			});
		}
	}

	static void mark(String chat, Completion completion) {
		Object template = keepAliveRequest;
		if (send == null || template == null) {
			completion.done(false, "尚未捕获已读请求，请先打开任一会话");
			return;
		}
		try {
			String messageId = String.valueOf(lastMessage.invoke(null, chat));
			send.invoke(null, ManualReadRequest.create(template, messageId));
			Diag.w("会话已读: manual-read read_req 补报 chat=" + chat);
			completion.done(true, "已标为已读");
		} catch (Throwable error) {
			Throwable cause = error.getCause() != null ? error.getCause() : error;
			Diag.w("会话已读: 标记失败 " + cause);
			completion.done(false, "标为已读失败: " + cause.getMessage());
		}
	}
}
