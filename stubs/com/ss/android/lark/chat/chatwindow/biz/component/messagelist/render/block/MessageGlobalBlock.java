/*
 * Stand-in for the host app's message block that binds a message into its bubble. Only the
 * holder's bubble container and the (holder, message) bind that the module hooks are here.
 */
package com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block;

import android.view.ViewGroup;

import com.ss.android.lark.chat.entity.message.Message;

public class MessageGlobalBlock {
    public static class MessageGlobalViewHolder {
        public ViewGroup mBubbleContentContainer;

        public MessageGlobalViewHolder(ViewGroup bubble) {
            mBubbleContentContainer = bubble;
        }
    }

    public void bind(MessageGlobalViewHolder holder, Message message) {
        holder.mBubbleContentContainer.setTag(message.getId());
    }
}
