package com.obrivia.feishuantirecall;

import static com.obrivia.feishuantirecall.SettingsStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ss.android.lark.chat.service.ChatService;
import com.ss.android.lark.feed.app.entity.UIFeedCard;
import com.ss.android.lark.feed.app.setting.swipe.FeedSwipeSettingDetailActivity;
import com.ss.android.lark.feed.export.feedcard.action.FeedActionListener;
import com.ss.android.lark.feed.shared.page.binder2.FeedSwipeBinder;
import com.ss.android.lark.feed.shared.page.binder2.SwipeViewHelper;
import com.ss.android.lark.feed.shared.page.swipe.BaseFeedSwipeActionView;
import com.ss.android.lark.sdk.Channel;
import com.ss.android.lark.sdk.PutReadMessagesRequest;
import com.ss.android.lark.sdk.SdkSender;

import io.github.libxposed.api.LocalFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The "标为已读" swipe option on the host's swipe settings page, and the read request it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DexListing.class)
public class SwipeReadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The host's dex as DexListing reads it: the names of the swipe binder package's classes. */
    String hostDex() throws Exception {
        File dex = folder.newFile("classes.dex");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dex))) {
            for (Class<?> type : new Class<?>[] {FeedSwipeBinder.class, SwipeViewHelper.class}) {
                zip.putNextEntry(new ZipEntry(type.getName().replace('.', '/') + ".class"));
                zip.closeEntry();
            }
        }
        return dex.getPath();
    }

    @Test public void optionIsSavedAndChatsAreMarkedRead() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ArchiveScopeStore.activate(app.getFilesDir(), DataViews.PKG,
                new ArchiveScope(DataViews.PKG, "7", "9", 1L), 1L);
        LocalFramework framework = ModuleStartTest.start(app, hostDex());
        Method left = FeedSwipeBinder.class.getMethod("bindLeft", UIFeedCard.class, int.class, boolean.class,
                FeedActionListener.class);
        await(() -> framework.hooked(left));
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
        // The host binds the left swipe of three chat cards; the user taps the added action.
        List<String> statuses = new ArrayList<>();
        FeedActionListener listener = (card, type, status, event) -> statuses.add(card.getId() + " " + status);
        List<String> notices = new ArrayList<>();
        for (String chat : new String[] {"301", "302", "303"}) {
            FeedSwipeBinder binder = new FeedSwipeBinder(new LinearLayout(app));
            List<?> views = (List<?>) framework.call(left, binder, new UIFeedCard(chat, "CHAT"), 0, false, listener);
            BaseFeedSwipeActionView action = (BaseFeedSwipeActionView) views.get(1);
            assertEquals("标为已读", action.getText().toString());
            action.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            notices.add(chat + " " + ShadowToast.getTextOfLatestToast());
        }
        // A row that showed chat 304 is rebound to a card that is no chat: the added action goes.
        LinearLayout container = new LinearLayout(app);
        FeedSwipeBinder reused = new FeedSwipeBinder(container);
        framework.call(left, reused, new UIFeedCard("304", "CHAT"), 0, false, listener);
        framework.call(left, reused, new UIFeedCard("305", "DOC"), 0, false, listener);
        assertEquals(1, container.getChildCount());
        assertEquals(Arrays.asList("9001", "9002"), SdkSender.READ);
        assertEquals("303 标为已读失败: 无效消息 ID", notices.get(2));
        assertEquals(Arrays.asList("301 START", "301 END", "302 START", "302 END", "303 START", "303 END"), statuses);
        System.out.println("swipe option saved for 7:0; read service marked " + SdkSender.READ + "\n" + String.join("\n", notices));
    }
}
