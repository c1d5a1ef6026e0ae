/*
 * Collects contact rows from older JSON archive directories and folds them into a scope's profiles
 * file. scan visits a top-level resign_tracker directory plus one per account directory with a
 * valid name. For each directory it first gathers an id-to-tenant map from all three files, so
 * rows lacking a tenant can borrow one. It then filters rows by tenant through accept and combines
 * them with merge. migrateScope runs scan for one scope and passes the result to importRows, which
 * fills only missing fields of existing records under Config.PROFILES_LOCK, writes the file when
 * something changed and then calls ResignedArchive.update.
 */
package com.obrivia.feishuantirecall;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyArchiveMigration {
    /**
     * Profile text fields: accept copies them from legacy rows, and importRows uses them to fill
     * empty record fields; accept skips tenant_id because every row it builds gets the requested
     * tenant instead.
     */
    private static final String[] TEXT = {
            "name", "en_us_name", "alias", "another_name", "tenant_id",
            "department", "position", "employee_id", "leader", "leader_id",
            "email", "phone", "nickname", "company"};

    private LegacyArchiveMigration() {
    }

    public static JSONObject scan(File files, String tenant) throws Exception {
        return scan(files, tenant, "", false);
    }

    /**
     * Returns an object keyed by normalized numeric id. allowMissingTenantInAccountDir only
     * applies to account directories named after the normalized account or its MD5 hex, and the
     * top-level directory never accepts tenantless rows. profiles.json rows go through a
     * per-directory object before merging into the result, while the two resigned files merge
     * straight in with retired set.
     */
    public static JSONObject scan(File files, String tenant, String account,
                                  boolean allowMissingTenantInAccountDir) throws Exception {
        if (!ArchiveScope.validId(tenant)) {
            throw new IllegalArgumentException("Missing tenant");
        }
        JSONObject result = new JSONObject();
        Set<String> ownDirNames = ownAccountDirNames(account);
        ArrayList<File> directories = new ArrayList<>();
        // Parallel to directories, index for index, holding whether that directory may accept rows
        // without a tenant.
        ArrayList<Boolean> ownFlags = new ArrayList<>();
        directories.add(new File(files, "resign_tracker"));
        ownFlags.add(false);
        File[] accounts = new File(files, "accounts").listFiles();
        if (accounts != null) {
            for (File accountDir : accounts) {
                if (accountDir.isDirectory()
                        && accountDir.getName().matches("[A-Za-z0-9_-]{1,64}")) {
                    directories.add(new File(accountDir, "resign_tracker"));
                    ownFlags.add(allowMissingTenantInAccountDir
                            && ownDirNames.contains(accountDir.getName()));
                }
            }
        }
        // The count includes the top-level directory, so at most 999 account directories are
        // allowed before the scan fails.
        if (directories.size() > 1000) {
            throw new IOException("Too many legacy directories");
        }
        for (int i = 0; i < directories.size(); i++) {
            File dir = directories.get(i);
            boolean allowMissingTenant = ownFlags.get(i);
            JSONObject paired = new JSONObject();
            Map<String, String> knownTenants = new HashMap<>();
            File profilesFile = new File(dir, "profiles.json");
            File resignedAllFile = new File(dir, "resigned_all.json");
            File resignedLatestFile = new File(dir, "resigned_latest.json");
            // Tenants are collected from all three files before any row is read, so a row without
            // tenant_id in profiles.json can take the tenant recorded for the same id in a
            // resigned file.
            collectKnownTenants(profilesFile, knownTenants);
            collectKnownTenants(resignedAllFile, knownTenants);
            collectKnownTenants(resignedLatestFile, knownTenants);
            readInto(profilesFile, paired, tenant, false, knownTenants,
                    allowMissingTenant);
            for (String id : keys(paired)) {
                merge(result, paired.getJSONObject(id));
            }
            readInto(resignedAllFile, result, tenant, true, knownTenants,
                    allowMissingTenant);
            readInto(resignedLatestFile, result, tenant, true, knownTenants,
                    allowMissingTenant);
        }
        return result;
    }

    public static int migrateScope(File files, ArchiveScope scope) throws Exception {
        if (files == null || scope == null) return 0;
        ArchiveScopeStore.ensure(files, scope);
        JSONObject local = scan(files, scope.tenant, scope.account, true);
        if (local.length() == 0) return 0;
        File profiles = new File(scope.directory(files), "profiles.json");
        return importRows(profiles, local, scope.tenant,
                Collections.<String>emptySet(), Collections.<String>emptySet(), true);
    }

    /**
     * Gives the normalized account and its MD5 hex, e.g. "007" yields "7" and the hex digest of
     * "7"; an invalid account gives an empty set, so no account directory counts as its own.
     */
    static Set<String> ownAccountDirNames(String account) {
        Set<String> names = new HashSet<>();
        if (!ArchiveScope.validId(account)) return names;
        String normalized = Long.toString(Long.parseLong(account));
        names.add(normalized);
        String md5 = md5Hex(normalized);
        if (!md5.isEmpty()) names.add(md5);
        return names;
    }

    /**
     * Returns lowercase hex, two characters per digest byte, or an empty string on any failure,
     * which ownAccountDirNames then leaves out.
     */
    private static String md5Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                hex.append(String.format(Locale.US, "%02x",
                        item & 0xff));
            }
            return hex.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Missing, non-regular or empty files read as empty text, which callers treat as nothing to
     * import; the 16 MiB cap is checked on the reported length and again while reading in case the
     * file grows meanwhile.
     */
    private static String readFileText(File file) throws Exception {
        if (!file.isFile()) return "";
        if (file.length() == 0) return "";
        if (file.length() > 16 * 1024 * 1024) throw new IOException("Legacy archive too large");
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) {
                if (bytes.size() + size > 16 * 1024 * 1024) throw new IOException("Legacy archive grew");
                bytes.write(buffer, 0, size);
            }
            return new String(bytes.toByteArray(), "UTF-8").trim();
        }
    }

    /**
     * Every failure is swallowed here, so a bad file only loses its tenant hints; readInto reads
     * the same file again, logs JSON errors itself and lets read errors such as the size cap
     * propagate.
     */
    private static void collectKnownTenants(File file,
                                            Map<String, String> knownTenants) {
        try {
            String text = readFileText(file);
            if (text.isEmpty()) return;
            // In the array form each entry carries its own id; in the object form each key is an
            // id and must match its entry's id.
            if (text.startsWith("[")) {
                JSONArray list = new JSONArray(text);
                for (int i = 0; i < list.length(); i++) {
                    recordKnownTenant("", list.optJSONObject(i), knownTenants);
                }
            } else {
                JSONObject object = new JSONObject(text);
                for (String key : keys(object)) {
                    recordKnownTenant(key, object.optJSONObject(key),
                            knownTenants);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void recordKnownTenant(String key, JSONObject input,
                                          Map<String, String> knownTenants) {
        if (input == null) return;
        String id = uid(input.optString("id",
                input.optString("chatter_id", key)));
        // The id comes from id, then chatter_id, then the map key; when a key exists both must
        // normalize to the same number, e.g. key "012" and id "12" both become "12".
        if (id.isEmpty() || !(key.isEmpty() || id.equals(uid(key)))) return;
        String owner = normalizeTenant(input.optString("tenant_id", ""));
        if (owner.isEmpty()) return;
        String existing = knownTenants.get(id);
        // An id seen with two different tenants gets a sentinel; it is not empty after
        // normalizeTenant, so accept compares it against the requested tenant instead of treating
        // the row as tenantless.
        if (existing == null) knownTenants.put(id, owner);
        else if (!existing.equals(owner)) knownTenants.put(id, "__CONFLICT__");
    }

    private static String normalizeTenant(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // Blanks, "0" and "null" in any case count as no tenant, so such rows fall back to the
        // known-tenant map or to allowMissingTenant.
        if (trimmed.isEmpty() || "0".equals(trimmed)
                || "null".equalsIgnoreCase(trimmed)) return "";
        return trimmed;
    }

    /**
     * On a JSON error a warning is logged and the file is skipped and left on disk as it is; read
     * errors such as the size cap propagate to the caller.
     */
    private static void readInto(File file, JSONObject out, String tenant,
                                 boolean retired,
                                 Map<String, String> knownTenants,
                                 boolean allowMissingTenant) throws Exception {
        String text = readFileText(file);
        if (text.isEmpty()) return;
        try {
            if (text.startsWith("[")) {
                JSONArray list = new JSONArray(text);
                for (int i = 0; i < list.length(); i++) {
                    accept(out, "", list.optJSONObject(i), tenant, retired,
                            knownTenants, allowMissingTenant);
                }
            } else {
                JSONObject object = new JSONObject(text);
                for (String key : keys(object)) {
                    accept(out, key, object.optJSONObject(key), tenant, retired,
                            knownTenants, allowMissingTenant);
                }
            }
        } catch (JSONException e) {
            Log.w("LarkOrgApi", "旧档案格式损坏，保留原文件并跳过");
            Diag.once("旧档案文件格式损坏，已保留原文件并跳过");
        }
    }

    /**
     * Returns the canonical decimal form, e.g. "0042" becomes "42", or an empty string when
     * validId rejects the value.
     */
    private static String uid(String value) {
        if (!ArchiveScope.validId(value)) return "";
        return Long.toString(Long.parseLong(value));
    }

    /**
     * A row's explicit tenant_id, or else the known tenant for its id, must equal tenant; with
     * neither, the row is kept only when allowMissingTenant is set. Kept rows are rebuilt from a
     * fixed set of fields and always carry the requested tenant.
     */
    private static void accept(JSONObject out, String key, JSONObject input,
                               String tenant, boolean retired,
                               Map<String, String> knownTenants,
                               boolean allowMissingTenant) throws Exception {
        if (input == null) return;
        String id = uid(input.optString("id", input.optString("chatter_id", key)));
        if (id.isEmpty() || !(key.isEmpty() || id.equals(uid(key)))) return;
        String owner = normalizeTenant(input.optString("tenant_id", ""));
        if (owner.isEmpty() && knownTenants != null) {
            owner = normalizeTenant(knownTenants.get(id));
        }
        if (!owner.isEmpty()) {
            if (!tenant.equals(owner)) return;
        } else if (!allowMissingTenant) {
            return;
        }
        JSONObject row = new JSONObject().put("id", id).put("tenant_id", tenant);
        for (String field : TEXT) {
            if ("tenant_id".equals(field)) continue;
            String value = input.optString(field, "").trim();
            // Drops empty text, text longer than 8192 characters and the literal "null".
            if (!value.isEmpty() && value.length() <= 8192 && !"null".equals(value)) {
                row.put(field, value);
            }
        }
        int chatterType = input.optInt("chatter_type", 0);
        if (chatterType > 0) {
            row.put("chatter_type", chatterType);
        }
        for (String field : new String[]{"is_resigned", "is_frozen", "is_registered"}) {
            Object value = input.opt(field);
            // Accepts JSON booleans or the strings "true" and "false" in any case; other values
            // such as 1 are ignored.
            if (value instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(value))
                    || "false".equalsIgnoreCase(String.valueOf(value))) {
                row.put(field, Boolean.parseBoolean(String.valueOf(value)));
            }
        }
        for (String field : new String[]{"update_time", "resigned_at",
                "first_seen", "last_seen", "captured_at", "bulk_at",
                "roster_at"}) {
            // Zero, negative or non-numeric timestamps are dropped.
            long value = input.optLong(field, 0);
            if (value > 0) row.put(field, value);
        }
        // Rows from resigned files, or rows flagged resigned, get legacy_was_resigned; is_resigned
        // is set true only when absent, so an explicit false stays false; legacy_resigned_at
        // prefers resigned_at, then update_time.
        if (retired || row.optBoolean("is_resigned", false)) {
            row.put("legacy_was_resigned", true);
            if (!row.has("is_resigned")) row.put("is_resigned", true);
            long at = row.optLong("resigned_at", row.optLong("update_time", 0));
            if (at > 0) row.put("legacy_resigned_at", at);
        }
        merge(out, row);
    }

    /**
     * Merges one row into an object keyed by normalized id; a new id stores a copy made through
     * toString, so later changes to row don't reach all; a row whose tenant differs from the
     * stored one is ignored.
     */
    public static void merge(JSONObject all, JSONObject row) throws Exception {
        String id = uid(row.optString("id"));
        if (id.isEmpty()) return;
        JSONObject old = all.optJSONObject(id);
        if (old == null) {
            all.put(id, new JSONObject(row.toString()).put("id", id));
            return;
        }
        if (!old.optString("tenant_id").equals(row.optString("tenant_id"))) return;
        // update_time values are compared after seconds-to-milliseconds scaling; with equal or
        // missing times, ordinary fields are only added when absent, never overwritten.
        boolean newer = timestamp(row.optLong("update_time"))
                > timestamp(old.optLong("update_time"));
        for (String key : keys(row)) {
            // first_seen keeps the earliest positive value without scaling: stored 500 and
            // incoming 300 give 300, and an incoming 0 is ignored.
            if ("first_seen".equals(key)) {
                long value = row.optLong(key);
                long previous = old.optLong(key);
                if (value > 0 && (previous <= 0 || value < previous)) old.put(key, value);
            } else if ("last_seen".equals(key)
                    || "legacy_resigned_at".equals(key)) {
                if (timestamp(row.optLong(key)) > timestamp(old.optLong(key))) {
                    old.put(key, row.get(key));
                }
            } else if ("legacy_was_resigned".equals(key)) {
                // Once true, legacy_was_resigned is never cleared by a later row.
                if (row.optBoolean(key)) old.put(key, true);
            } else if (!old.has(key) || newer) {
                old.put(key, row.get(key));
            }
        }
    }

    /**
     * Returns how many records changed. Existing values are never overwritten; only empty text
     * fields and absent keys are filled. Candidates whose key isn't canonical or whose tenant
     * differs are skipped.
     */
    public static int importRows(File profiles, JSONObject candidates, String tenant,
                                 Set<String> rosterIds, Set<String> verifiedIds,
                                 boolean localHistory) throws Exception {
        // Read, change and write all happen under one lock, so another caller holding
        // Config.PROFILES_LOCK can't write between the read and the write.
        synchronized (Config.PROFILES_LOCK) {
            JSONObject current = ArchiveScopeStore.read(profiles);
            int changed = 0;
            for (String id : keys(candidates)) {
                JSONObject row = candidates.optJSONObject(id);
                if (row == null || !id.equals(uid(id))
                        || !tenant.equals(row.optString("tenant_id"))) continue;
                JSONObject record = current.optJSONObject(id);
                boolean gone = row.optBoolean("legacy_was_resigned", false);
                // 无现存记录且非本地历史时，仅导入名册成员或已核实的离职成员。
                if (record == null && !localHistory && !rosterIds.contains(id)
                        && !(gone && verifiedIds.contains(id))) continue;
                // Comparing string snapshots detects whether anything was added; a new record
                // starts from an empty snapshot, so it always counts as changed.
                String before = record == null ? "" : record.toString();
                if (record == null) record = new JSONObject()
                        .put("id", id).put("tenant_id", tenant).put("is_home", true);
                for (String key : TEXT) {
                    String value = row.optString(key);
                    if (record.optString(key).isEmpty() && !value.isEmpty()) record.put(key, value);
                }
                if (!record.has("chatter_type")
                        && row.optInt("chatter_type", 0) > 0) {
                    record.put("chatter_type", row.optInt("chatter_type"));
                }
                for (String key : new String[]{"is_resigned", "is_frozen",
                        "is_registered", "update_time", "resigned_at",
                        "first_seen", "last_seen"}) {
                    if (!record.has(key) && row.has(key)) record.put(key, row.get(key));
                }
                if (gone) {
                    record.put("legacy_was_resigned", true);
                    if (row.optLong("legacy_resigned_at") > 0
                            && !record.has("legacy_resigned_at")) {
                        record.put("legacy_resigned_at",
                                row.optLong("legacy_resigned_at"));
                    }
                }
                // employment_status is derived again from is_resigned on every import, which alone
                // can change a record whose other fields are unchanged.
                if (record.has("is_resigned")) {
                    record.put("employment_status",
                            record.optBoolean("is_resigned") ? "离职" : "在职");
                }
                if (!before.equals(record.toString())) {
                    // The stamp is added only after the comparison, so a rerun with no new data
                    // leaves both the record and the count unchanged.
                    record.put("legacy_imported_at", System.currentTimeMillis());
                    changed++;
                }
                current.put(id, record);
            }
            // The file is written only when a record changed, but ResignedArchive.update runs on
            // every call.
            if (changed > 0) ArchiveScopeStore.write(profiles, current.toString(1));
            ResignedArchive.update(profiles, current);
            return changed;
        }
    }

    /**
     * Values below 100,000,000,000 are taken as seconds and scaled to milliseconds, e.g. 1,234
     * becomes 1,234,000; larger values pass through as milliseconds, and zero or negative values
     * are unchanged.
     */
    static long timestamp(long time) {
        return time > 0 && time < 100_000_000_000L ? time * 1000L : time;
    }

    /**
     * Copies the keys into a list so callers can put into the object while looping over them.
     */
    public static ArrayList<String> keys(JSONObject object) {
        ArrayList<String> result = new ArrayList<>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) result.add(it.next());
        return result;
    }
}
