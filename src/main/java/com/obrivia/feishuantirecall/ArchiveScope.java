package com.obrivia.feishuantirecall;

import java.io.File;

import org.json.JSONObject;

/** One confirmed login: the host app (source), its account and tenant, and the scope's revision. */
final class ArchiveScope {
    final String source;
    final String account;
    final String tenant;
    final long revision;

    ArchiveScope(String source, String account, String tenant, long revision) {
        this.source = source;
        this.account = account;
        this.tenant = tenant;
        this.revision = revision;
    }

    /** A positive decimal id that fits in a long, e.g. "7" or "123456"; "0", "-1", "a1" fail. */
    static boolean validId(String value) {
        if (value == null || !value.matches("[0-9]{1,19}")) return false;
        try {
            return Long.parseLong(value) > 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Null for a missing object or one without a valid source, account or tenant. */
    static ArchiveScope from(JSONObject o) {
        if (o == null) return null;
        String source = o.optString("source", "");
        String account = o.optString("account", "");
        String tenant = o.optString("tenant", "");
        if (source.isEmpty() || !validId(account) || !validId(tenant)) return null;
        return new ArchiveScope(source, account, tenant, o.optLong("revision", 0L));
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("source", source).put("account", account)
                .put("tenant", tenant).put("revision", revision);
    }

    String key() {
        return source + ":" + account + ":" + tenant;
    }

    boolean sameSession(ArchiveScope other) {
        return other != null && key().equals(other.key()) && revision == other.revision;
    }

    File directory(File root) {
        return new File(root, "archive_v2/" + source + "/accounts/" + account + "/tenants/" + tenant);
    }
}
