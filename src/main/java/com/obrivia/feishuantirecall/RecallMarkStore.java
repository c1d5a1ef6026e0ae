package com.obrivia.feishuantirecall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps recall markers ("chat:id") per account in memory and persists each account to <uid>.marks.
 * All disk work runs on one worker thread, so reads, writes and flushes never overlap.
 */
final class RecallMarkStore {
    private final File directory;
    private final Disk disk;
    private final ConcurrentHashMap<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean flushQueued = new AtomicBoolean();
    private final ScheduledExecutorService worker;

    interface Disk {
        String[] accounts(File directory);
        Set<String> read(File directory, String uid) throws IOException;
        void write(File directory, String uid, Set<String> marks) throws IOException;
    }

    RecallMarkStore(File directory) {
        this(directory, new FileDisk());
    }

    RecallMarkStore(File directory, Disk disk) {
        this.directory = directory;
        this.disk = disk;
        worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "FeishuKit-recall-index");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Preload the markers of every account found on disk in the background.
        worker.execute(new Runnable() {
            @Override public void run() {
                for (String uid : RecallMarkStore.this.disk.accounts(directory)) {
                    load(uid, account(uid));
                }
            }
        });
    }

    /**
     * Lookups do not wait for loading. contains() may answer false until the background read has
     * finished.
     */
    private Account account(final String uid) {
        Account account = accounts.get(uid);
        if (account == null) {
            Account fresh = new Account();
            Account existing = accounts.putIfAbsent(uid, fresh);
            account = existing == null ? fresh : existing;
        }
        final Account value = account;
        // loadQueued is cleared after every attempt, so a failed read is queued again on the next
        // access.
        if (!value.loaded && value.loadQueued.compareAndSet(false, true)) {
            worker.execute(new Runnable() {
                @Override public void run() {
                    load(uid, value);
                }
            });
        }
        return value;
    }

    private void load(String uid, Account account) {
        if (account.loaded) return;
        try {
            // Merges into the live sets, keeping any marks added before the read completed.
            for (String mark : disk.read(directory, uid)) account.insert(mark);
            account.loaded = true;
        } catch (IOException exception) {
            ModuleLog.log("[fucklark] recall marker read failed: "
                    + exception.getClass().getSimpleName());
        } finally {
            account.loadQueued.set(false);
        }
    }

    String[] knownAccounts() {
        return accounts.keySet().toArray(new String[0]);
    }

    void afterLoad(final Runnable callback) {
        worker.execute(callback);
    }

    boolean contains(String uid, String chat, String id) {
        if (RecallMessages.key(uid, chat, id) == null) return false;
        return account(uid).marks.contains(chat + ':' + id);
    }

    boolean containsMessage(String uid, String id) {
        if (RecallMessages.positive(uid) <= 0L || RecallMessages.positive(id) <= 0L) return false;
        return account(uid).messages.contains(id);
    }

    void add(String uid, String chat, String id) {
        if (RecallMessages.key(uid, chat, id) == null) return;
        Account account = account(uid);
        String mark = chat + ':' + id;
        // A duplicate mark changes nothing and triggers no write. New marks are batched by the
        // 100ms delay.
        if (!account.marks.add(mark)) return;
        account.messages.add(id);
        dirty.add(uid);
        scheduleFlush(100L);
    }

    private void scheduleFlush(long delayMillis) {
        if (flushQueued.compareAndSet(false, true)) {
            worker.schedule(new Runnable() {
                @Override public void run() {
                    flush();
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void flush() {
        for (String uid : new ArrayList<String>(dirty)) {
            if (!dirty.remove(uid)) continue;
            Account account = account(uid);
            load(uid, account);
            // Writing an account that has not been loaded would replace the file with a partial
            // set, so it stays dirty and is retried.
            if (!account.loaded) {
                dirty.add(uid);
                continue;
            }
            try {
                disk.write(directory, uid, new HashSet<String>(account.marks));
            } catch (IOException exception) {
                dirty.add(uid);
                ModuleLog.log("[fucklark] recall marker write failed: "
                        + exception.getClass().getSimpleName());
            }
        }
        // Cleared before the dirty check, so marks added during this flush still get another
        // flush, one second later.
        flushQueued.set(false);
        if (!dirty.isEmpty()) {
            scheduleFlush(1_000L);
        }
    }

    void awaitIdle() throws Exception {
        Future<?> future = worker.submit(new Runnable() {
            @Override public void run() {
                flush();
            }
        });
        // Throws TimeoutException if queued work plus the flush take longer than 5 seconds.
        future.get(5, TimeUnit.SECONDS);
    }

    void closeForTest() throws Exception {
        awaitIdle();
        worker.shutdownNow();
    }

    private static final class Account {
        volatile boolean loaded;
        final Set<String> marks = ConcurrentHashMap.newKeySet();
        final Set<String> messages = ConcurrentHashMap.newKeySet();
        final AtomicBoolean loadQueued = new AtomicBoolean();

        void insert(String mark) {
            marks.add(mark);
            // The message id is everything after the first colon.
            messages.add(mark.substring(mark.indexOf(':') + 1));
        }
    }

    static final class FileDisk implements Disk {
        @Override public String[] accounts(File directory) {
            String[] children = directory.list();
            if (children == null) return new String[0];
            List<String> result = new ArrayList<String>();
            for (String child : children) {
                if (!child.endsWith(".marks")) continue;
                // The 6 is the length of ".marks": "123.marks" yields "123", and only positive
                // numeric names count as accounts.
                String value = child.substring(0, child.length() - 6);
                if (RecallMessages.positive(value) > 0L) result.add(value);
            }
            return result.toArray(new String[0]);
        }

        @Override public Set<String> read(File directory, String uid) throws IOException {
            Set<String> result = new HashSet<String>();
            File file = new File(directory, uid + ".marks");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A limit of -1 keeps empty parts, so "5:" yields two parts and the key check
                    // decides whether the line is kept.
                    String[] parts = line.split(":", -1);
                    if (parts.length != 2 || RecallMessages.key(uid, parts[0], parts[1]) == null) continue;
                    result.add(line);
                }
            } catch (FileNotFoundException missing) {
                // A missing file means no marks, but a file that exists and cannot be opened is
                // reported as a failure.
                if (file.exists()) throw missing;
            }
            return result;
        }

        @Override public void write(File directory, String uid, Set<String> marks) throws IOException {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("marker directory");
            }
            File target = new File(directory, uid + ".marks");
            File temporary = new File(directory, uid + ".tmp");
            try (FileOutputStream bytes = new FileOutputStream(temporary);
                    Writer writer = new OutputStreamWriter(bytes, "UTF-8")) {
                for (String mark : marks) {
                    writer.write(mark);
                    writer.write('\n');
                }
                writer.flush();
                // Synced and then atomically renamed, so a crash leaves either the old file or the
                // complete new one.
                bytes.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
