package com.obrivia.feishuantirecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ss.android.lark.chat.service.ChatService;
import com.ss.android.lark.feed.app.setting.swipe.FeedSwipeSettingDetailActivity;
import com.ss.android.lark.feed.shared.page.binder2.SwipeViewHelper;
import com.ss.android.lark.sdk.Channel;
import com.ss.android.lark.sdk.PutReadMessagesRequest;
import com.ss.android.lark.sdk.SdkSender;

import io.github.libxposed.api.LocalFramework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "标为已读" swipe option on the host's swipe settings page, and the read request it sends. */
@RunWith(RobolectricTestRunner.class)
public class SwipeReadTest {
    @Test public void optionIsSavedAndChatsAreMarkedRead() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ArchiveScopeStore.activate(app.getFilesDir(), DataViews.PKG,
                new ArchiveScope(DataViews.PKG, "7", "9", 1L), 1L);
        LocalFramework framework = ModuleStartTest.start(app);
        SwipeViewHelper helper = (SwipeViewHelper) framework.call(
                SwipeViewHelper.class.getDeclaredConstructor(), null);

        // The host opens its left-swipe settings page and binds the rows.
        FeedSwipeSettingDetailActivity page = Robolectric.buildActivity(FeedSwipeSettingDetailActivity.class,
                new Intent().putExtra("key_setting_type", 0)).get();
        framework.call(FeedSwipeSettingDetailActivity.class.getDeclaredMethod("onCreate", Bundle.class), page, (Object) null);
        assertEquals(3, page.getActionCount());
        FeedSwipeSettingDetailActivity.ActionAdapter adapter = page.new ActionAdapter();
        FeedSwipeSettingDetailActivity.RowHolder row = adapter.create();
        framework.call(FeedSwipeSettingDetailActivity.ActionAdapter.class.getDeclaredMethod("onBindViewHolder",
                FeedSwipeSettingDetailActivity.RowHolder.class, int.class), adapter, row, 2);
        CheckBox check = (CheckBox) ((LinearLayout) row.itemView).getChildAt(1);
        check.performClick();
        assertTrue(check.isChecked());
        assertTrue(app.getSharedPreferences("feishukit_conversation_swipe", Context.MODE_PRIVATE).getBoolean("7:0", false));
        assertEquals(1, helper.reloads);

        // Opening a chat makes the host build a read request; the module keeps it as its template.
        framework.call(PutReadMessagesRequest.class.getConstructors()[0], null, new Channel("main"),
                new ArrayList<>(Arrays.asList("9000")), new ArrayList<Long>(), 0, 1, "", false);
        ChatService.onMessage("301", "9001");
        ChatService.onMessage("302", "9002");
        List<String> results = new ArrayList<>();
        for (String chat : new String[] {"301", "302", "303"})
            ConversationReadService.mark(chat, (ok, message) -> results.add(chat + " " + ok + " " + message));
        assertEquals(Arrays.asList("9001", "9002"), SdkSender.READ);
        assertEquals("303 false 标为已读失败: 无效消息 ID", results.get(2));
        System.out.println("swipe option saved for 7:0; read service marked " + SdkSender.READ + "\n" + String.join("\n", results));
    }
}
