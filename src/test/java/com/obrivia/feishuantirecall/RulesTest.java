package com.obrivia.feishuantirecall;

import static com.obrivia.feishuantirecall.SettingsStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: scope revisions, stored marks, synced settings, notices, time clicks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void scopeRevisionsNeverGoBack() throws Exception {
        File root = folder.getRoot();
        ArchiveScope first = new ArchiveScope("com.ss.android.lark", "7", "9", 5L);
        assertTrue(ArchiveScopeStore.activate(root, "com.ss.android.lark", first, 5L));
        assertFalse(ArchiveScopeStore.activate(root, "com.ss.android.lark",
                new ArchiveScope("com.ss.android.lark", "8", "9", 4L), 4L));
        assertFalse(ArchiveScopeStore.activate(root, "com.ss.android.lark",
                new ArchiveScope("com.ss.android.lark", "8", "9", 5L), 5L));
        assertTrue(first.sameSession(ArchiveScopeStore.active(root)));
        assertTrue(ArchiveScopeStore.activate(root, "com.ss.android.lark",
                new ArchiveScope("com.ss.android.lark", "8", "9", 6L), 6L));
        assertEquals("8", ArchiveScopeStore.active(root).account);
        try {
            ArchiveScopeStore.select(root, "com.other.app");
            throw new AssertionError("unknown source selected");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void recallMarksSurviveARestart() throws Exception {
        File dir = folder.newFolder("marks");
        RecallMarkStore store = new RecallMarkStore(dir);
        store.add("7", "202", "101");
        store.add("7", "0", "102");
        File file = new File(dir, "7.marks");
        await(file::exists);
        RecallMarkStore reloaded = new RecallMarkStore(dir);
        await(() -> reloaded.contains("7", "202", "101"));
        assertTrue(reloaded.contains("7", "202", "101"));
        assertFalse(reloaded.containsMessage("7", "102"));
        assertFalse(reloaded.contains("8", "202", "101"));
    }

    @Test public void syncedSettingsAreCheckedBeforeUse() throws Exception {
        Config.setFilesDir(folder.getRoot());
        Config.onSyncReceive("{\"messageTimePattern\":\"HH:mm\",\"recallBorderColor\":\"#FF112233\",\"recallDisplayMode\":1}");
        assertFalse(Config.onSyncReceive(Config.json().toString()));
        assertTrue(Config.onSyncReceive("{\"messageTimePattern\":\"yyyy qq\",\"recallBorderColor\":\"red\",\"recallDisplayMode\":5}"));
        assertEquals(MessageTimeFormat.DEFAULT, Config.messageTimePattern);
        assertEquals(Config.sanitizeRecallBorderColor("red"), Config.recallBorderColor);
        assertEquals(0, Config.recallDisplayMode);
        assertEquals(MessageTimeFormat.DEFAULT, new JSONObject(Config.read(Config.cfgFile)).getString("messageTimePattern"));
    }

    @Test public void onceMessagesWaitForTheLog() throws Exception {
        Config.diaglog = false;
        Diag.once("等待写入的一次性记录");
        Config.diaglog = true;
        Diag.setFilesDir(folder.getRoot());
        Diag.once("等待写入的一次性记录");
        assertEquals(1, Diag.read().split("等待写入的一次性记录", -1).length - 1);
    }

    @Test public void departuresAreNoticedOnlyAfterABaseline() throws Exception {
        File profiles = new File(folder.getRoot(), "profiles.json");
        JSONObject working = new JSONObject("{\"42\":{\"is_resigned\":false,\"name\":\"李四\"}}");
        JSONObject resigned = new JSONObject("{\"42\":{\"is_resigned\":true,\"name\":\"李四\"}}");
        EmploymentEvents.observe(profiles, working, resigned);
        assertTrue(EmploymentEvents.pending(folder.getRoot()).isEmpty());
        EmploymentEvents.completed(profiles, true);
        EmploymentEvents.observe(profiles, new JSONObject(), working);
        EmploymentEvents.observe(profiles, working, resigned);
        EmploymentEvents.observe(profiles, resigned, resigned);
        List<Long> pending = EmploymentEvents.pending(folder.getRoot());
        assertEquals(1, pending.size());
        EmploymentEvents.acknowledge(folder.getRoot(), pending);
        assertTrue(EmploymentEvents.pending(folder.getRoot()).isEmpty());
    }

    @Test public void timeClickSwitchesBetweenFormattedAndHostText() {
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        tv.setText("22:13");
        MessageTimeLabel label = new MessageTimeLabel(1700000000L, tv);
        label.apply(tv, true, true, "yyyy/MM/dd HH:mm");
        String formatted = MessageTimeFormat.format(1700000000L, "yyyy/MM/dd HH:mm");
        assertEquals(formatted, tv.getText().toString());
        assertTrue(label.afterClick(tv, label.beforeClick(tv), true, true, "yyyy/MM/dd HH:mm"));
        assertEquals("22:13", tv.getText().toString());
        assertTrue(label.afterClick(tv, label.beforeClick(tv), true, true, "yyyy/MM/dd HH:mm"));
        assertEquals(formatted, tv.getText().toString());
        // A host handler that changed the label keeps its result.
        MessageTimeLabel.Click before = label.beforeClick(tv);
        tv.setText("已编辑");
        assertFalse(label.afterClick(tv, before, true, true, "yyyy/MM/dd HH:mm"));
        assertEquals("已编辑", tv.getText().toString());
    }
}
