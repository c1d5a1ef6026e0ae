package com.obrivia.feishuantirecall;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/** The resigned-member map, built from raw resigned records and the profiles marked resigned. */
final class ResignedArchive {
    /** Raw records are kept; a resigned profile missing from them is added with its resign time. */
    static JSONObject combine(JSONObject rawResigned, JSONObject profiles, long now) throws Exception {
        JSONObject result = new JSONObject(rawResigned.toString());
        for (Iterator<String> keys = profiles.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject profile = profiles.optJSONObject(id);
            if (profile == null || result.has(id) || !profile.optBoolean("is_resigned", false)) continue;
            long at = profile.optLong("resigned_at", 0L);
            result.put(id, new JSONObject().put("id", id).put("name", profile.optString("name"))
                    .put("tenant_id", profile.optString("tenant_id"))
                    .put("resigned_at", at > 0 ? at : now));
        }
        return result;
    }

    /** Rewrites resigned_all.json beside the profiles file from the current profiles. */
    static void update(File profilesFile, JSONObject profiles) throws Exception {
        File file = new File(profilesFile.getParentFile(), "resigned_all.json");
        JSONObject before = ArchiveScopeStore.read(file);
        JSONObject after = combine(before, profiles, System.currentTimeMillis());
        if (after.length() != before.length()) ArchiveScopeStore.write(file, after.toString(1));
    }

    private ResignedArchive() {}
}
