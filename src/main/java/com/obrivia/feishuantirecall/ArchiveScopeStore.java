/*
 * Keeps one JSON state file under the root directory that maps each source name to its latest
 * revision and scope, plus a "selected" source. activate validates a new revision, creates that
 * scope's archive directory first, then records it. The other methods read or change the same
 * state. Every method that touches the state file is synchronized on the class, so
 * read-modify-write cycles in one process never interleave. Each write goes to a synced temp file
 * that is then renamed over the target, with an atomic NIO move as the fallback.
 */
package com.obrivia.feishuantirecall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

final class ArchiveScopeStore {
    /**
     * ensure creates each of these as "{}" inside a scope directory when it is absent.
     */
    static final String[] JSON_FILES = {"profiles.json", "resigned_all.json", "employment_events.json", "organization_tree.json"};

    /**
     * Returns false without writing when the stored revision is newer, or equal but with a
     * different session. For example, with stored revision 5: revision 4 gives false; 5 with the
     * same session gives true and rewrites nothing; 6 is stored and gives true.
     */
    static synchronized boolean activate(File root, String source, ArchiveScope scope, long revision) throws Exception {
        // The source must be a dotted name with at least two segments, so "a.b" passes and "a"
        // fails. A non-null scope must carry this exact source and revision.
        if (source == null || !source.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")
                || scope != null && (!source.equals(scope.source) || revision != scope.revision)) {
            throw new IllegalArgumentException();
        }
        JSONObject state = read(new File(root, "archive_scope_state.json"));
        JSONObject hosts = state.optJSONObject("hosts");
        if (hosts == null) hosts = new JSONObject();
        JSONObject old = hosts.optJSONObject(source);
        // A missing host entry counts as revision -1.
        long oldRevision = old == null ? -1L : old.optLong("revision", -1L);
        ArchiveScope oldScope = old == null ? null : ArchiveScope.from(old.optJSONObject("scope"));
        // Reject stale revisions and a different session under the same revision.
        if (revision < oldRevision || revision == oldRevision
                && (scope == null ? oldScope != null : !scope.sameSession(oldScope))) return false;
        // The directory is prepared before the state is recorded. If ensure throws, the state file
        // stays untouched.
        if (scope != null) ensure(root, scope);
        if (revision != oldRevision) {
            hosts.put(source, new JSONObject().put("revision", revision)
                    .put("scope", scope == null ? JSONObject.NULL : scope.json()));
            state.put("hosts", hosts);
            String selected = state.optString("selected", "");
            // Selection moves to this source only when nothing is selected yet or it is already
            // selected, so the user's choice of another source is kept.
            if (selected.isEmpty() || selected.equals(source)) state.put("selected", source);
            write(new File(root, "archive_scope_state.json"), state.toString());
        }
        return true;
    }

    /**
     * Any read or parse failure yields null instead of an exception.
     */
    static synchronized ArchiveScope active(File root) {
        try {
            JSONObject state = read(new File(root, "archive_scope_state.json"));
            return active(root, state.optString("selected", ""));
        } catch (Exception ignored) { return null; }
    }

    static synchronized ArchiveScope active(File root, String source) {
        try {
            JSONObject hosts = read(new File(root, "archive_scope_state.json")).optJSONObject("hosts");
            JSONObject live = hosts == null ? null : hosts.optJSONObject(source);
            return live == null ? null : ArchiveScope.from(live.optJSONObject("scope"));
        } catch (Exception ignored) { return null; }
    }

    /**
     * True only when the scope's session matches the one stored for its own source.
     */
    static synchronized boolean accepts(File root, ArchiveScope scope) {
        return scope != null && scope.sameSession(active(root, scope.source));
    }

    /**
     * Only sources already recorded by activate can be selected.
     */
    static synchronized void select(File root, String source) throws Exception {
        JSONObject state = read(new File(root, "archive_scope_state.json"));
        JSONObject hosts = state.optJSONObject("hosts");
        if (hosts == null || !hosts.has(source)) throw new IllegalArgumentException("Unknown source");
        state.put("selected", source);
        write(new File(root, "archive_scope_state.json"), state.toString());
    }

    /**
     * Returns an empty array when the state file is missing or unreadable.
     */
    static synchronized String[] sources(File root) {
        try {
            JSONObject hosts = read(new File(root, "archive_scope_state.json")).optJSONObject("hosts");
            ArrayList<String> result = new ArrayList<>();
            if (hosts != null) for (Iterator<String> keys = hosts.keys(); keys.hasNext(); ) result.add(keys.next());
            return result.toArray(new String[0]);
        } catch (Exception ignored) { return new String[0]; }
    }

    /**
     * Existing files are left unchanged, so repeated calls never wipe archive data.
     */
    static synchronized void ensure(File root, ArchiveScope scope) throws Exception {
        File dir = scope.directory(root);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create isolated archive");
        for (String name : JSON_FILES) {
            File file = new File(dir, name);
            if (!file.exists()) write(file, "{}");
        }
    }

    static JSONObject read(File file) throws Exception {
        if (!file.exists()) return new JSONObject();
        // The 16 MiB cap is checked both on the reported length and while reading, since the file
        // may grow between the two.
        if (file.length() > 16 * 1024 * 1024) throw new IOException("Archive too large");
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > 16 * 1024 * 1024) throw new IOException("Archive too large");
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        }
    }

    static void write(File file, String value) throws Exception {
        writeBytes(file, value.getBytes("UTF-8"));
    }

    static void writeBytes(File file, byte[] value) throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create archive directory");
        // The temp file sits in the same directory, so the rename stays on one filesystem. It is
        // synced before the rename so the new content is on disk first.
        File tmp = new File(parent, file.getName() + ".scope.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value);
            out.flush();
            out.getFD().sync();
        }
        // Fall back to an atomic NIO move when a plain rename fails.
        if (!tmp.renameTo(file)) {
            try {
                Replace26.move(tmp, file);
            } catch (Exception | LinkageError error) {
                tmp.delete();
                throw new IOException("Atomic archive replacement failed", error);
            }
        }
    }

    private ArchiveScopeStore() { }

    /**
     * Keeping the NIO calls in a nested class means they are resolved only when move actually
     * runs.
     */
    private static final class Replace26 {
        static void move(File tmp, File file) throws IOException {
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
