/*
 * Stand-in for the host app's translation block under a message: binds the translation entry and
 * opens the translation on a click or a long click of it.
 */
package com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block;

import android.view.View;

import com.ss.android.lark.chat.entity.message.Message;
import com.ss.android.lark.translate.cell_ui.TranslationAnimationView;

import java.util.ArrayList;
import java.util.List;

public class MessageTranslateBlock {
    /** The ids of the messages whose translation the host opened. */
    public final List<String> opened = new ArrayList<>();

    public static class TranslateHolder {
        public TranslationAnimationView mTranslateShowOriginLV;

        public TranslateHolder(TranslationAnimationView view) {
            mTranslateShowOriginLV = view;
        }
    }

    public void bind(TranslateHolder holder, Message message) {
        holder.mTranslateShowOriginLV.setVisibility(View.VISIBLE);
    }

    public void onTranslateClick(TranslateHolder holder, Message message, View view) {
        opened.add(message.getId());
    }

    public boolean onTranslateLongClick(TranslateHolder holder, Message message, View view) {
        opened.add(message.getId());
        return true;
    }
}
