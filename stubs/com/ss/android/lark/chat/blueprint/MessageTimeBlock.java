/*
 * Stand-in for the host app's Blueprint message time block: bind writes the host's short time
 * into the layout's time label, when the layout has one.
 */
package com.ss.android.lark.chat.blueprint;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.lark.chat.entity.message.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageTimeBlock {
    public void bind(Object owner, ViewGroup layout, Message data) {
        TextView time = layout.findViewWithTag("time_tv");
        if (time != null) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(data.getCreateTime() * 1000L)));
        }
    }
}
