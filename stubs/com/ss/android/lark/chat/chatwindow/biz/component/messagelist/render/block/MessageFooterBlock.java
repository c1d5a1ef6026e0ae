/*
 * Stand-in for the host app's message footer block: its holder carries the message time label,
 * whose id the host's resources name time_tv, and bind writes the host's short time into it.
 */
package com.ss.android.lark.chat.chatwindow.biz.component.messagelist.render.block;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.TextView;

import com.ss.android.lark.chat.entity.message.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageFooterBlock {
    /** The host's R.id.time_tv. */
    public static final int TIME_TV = 0x7f0a0001;

    public static class FooterViewHolder {
        public TextView mTimeTv;

        public FooterViewHolder(Context context) {
            Resources base = context.getResources();
            // The host's resources: as the app's, with the id of the time label named.
            final Resources host = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override public String getResourceEntryName(int id) {
                    return id == TIME_TV ? "time_tv" : super.getResourceEntryName(id);
                }
            };
            mTimeTv = new TextView(new ContextWrapper(context) {
                @Override public Resources getResources() { return host; }
            });
            mTimeTv.setId(TIME_TV);
        }
    }

    public void bind(FooterViewHolder holder, Message message) {
        holder.mTimeTv.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(message.getCreateTime() * 1000L)));
    }
}
