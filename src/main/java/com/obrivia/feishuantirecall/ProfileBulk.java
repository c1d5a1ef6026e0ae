package com.obrivia.feishuantirecall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Checks on archived profile keys and values. */
final class ProfileBulk {
    /** No control characters, at most 512 characters. */
    static boolean isPrintableText(String value) {
        if (value == null || value.length() > 512) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return false;
        }
        return true;
    }

    /** Printable, not blank, at most 128 characters, and not a bare number. */
    static boolean isValidCompany(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 128
                && isPrintableText(value) && !value.trim().matches("[0-9]+");
    }

    static boolean isValidNumericUid(String value) {
        return ArchiveScope.validId(value);
    }

    /** A numeric uid or a "name:" key with printable text after the prefix. */
    static boolean isValidStoredKey(String key) {
        if (isValidNumericUid(key)) return true;
        return key != null && key.startsWith("name:") && key.length() > 5
                && !key.substring(5).trim().isEmpty() && isPrintableText(key);
    }

    /** Drops entries whose key is not a stored key or whose value is not an object. */
    static void pruneCorruptedEntries(JSONObject profiles) {
        List<String> bad = new ArrayList<>();
        for (Iterator<String> keys = profiles.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!isValidStoredKey(key) || profiles.optJSONObject(key) == null) bad.add(key);
        }
        for (String key : bad) profiles.remove(key);
    }

    private ProfileBulk() {}
}
