/*
 * Keeps a per-scope JSON file of departure events and the last seen resigned flag per member,
 * derived by comparing member rows before and after a profile update. observe records nothing
 * until completed has marked the baseline complete in the sibling meta file, so the first full
 * sync produces no notices. pending and acknowledged list event ids by acknowledgement state,
 * acknowledge sets the flag for given ids, and mergeReplica combines two copies of the state.
 * Event lists are capped at MAX_EVENTS by dropping the oldest entries.
 */
package com.obrivia.feishuantirecall;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable, scope-local employment acknowledgement queue. UI visibility is
 * deliberately not an acknowledgement; only an explicit user action persists it.
 */
public final class EmploymentEvents {
    static final int MAX_EVENTS = 500;

    /**
     * before and after map member id to row objects; the class lock serialises this with the other
     * synchronized readers and writers.
     */
    static synchronized void observe(File profilesFile, JSONObject before, JSONObject after)
            throws Exception {
        File dir = profilesFile.getParentFile();
        JSONObject meta = ArchiveScopeStore.read(new File(dir, "archive_sync_meta.json"));
        // Before the baseline exists even last_states stays unwritten.
        if (!meta.optBoolean("baselineComplete", false)) return;
        File eventFile = new File(dir, "employment_events.json");
        JSONObject state = ArchiveScopeStore.read(eventFile);
        JSONArray events = state.optJSONArray("events"); if (events == null) events = new JSONArray();
        JSONObject last = state.optJSONObject("last_states"); if (last == null) last = new JSONObject();
        boolean changed = false;
        Iterator<String> keys = after.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            JSONObject now = after.optJSONObject(id);
            JSONObject was = before.optJSONObject(id);
            // Without is_resigned a row carries no status to compare.
            if (now == null || !now.has("is_resigned")) continue;
            // Rows with chatter_type 2 and legacy-only rows never produce notices.
            if (now.optInt("chatter_type", 0) == 2 || isLegacyOnly(now)) continue;
            boolean resigned = now.optBoolean("is_resigned");
            // The earlier row counts as evidence only if it had the flag and was not legacy-only.
            boolean liveWas = was != null && was.has("is_resigned") && !isLegacyOnly(was);
            boolean known = last.has(id) || liveWas;
            // last_states takes priority over the earlier row when deciding the previous status.
            boolean wasResigned = last.has(id) ? last.optBoolean(id)
                    : (liveWas && was.optBoolean("is_resigned", false));
            // Any member seen for the first time is recorded here even if already resigned, so it
            // never yields an event for that state.
            if (!last.has(id) || last.optBoolean(id) != resigned) {
                last.put(id, resigned); changed = true;
            }
            // Only a known member moving from not resigned to resigned creates an event. For
            // example, last_states holding false for an id and now true adds one event; an id
            // absent from both last_states and before is only recorded.
            if (known && resigned && !wasResigned) {
                // Event ids come from a stored counter starting at 1, so ids increase within one
                // state file.
                long seq = state.optLong("sequence", 0) + 1;
                state.put("sequence", seq);
                events.put(new JSONObject().put("event_id", seq).put("member_id", id)
                        .put("at", System.currentTimeMillis()).put("acknowledged", false));
                changed = true;
            }
        }
        if (changed) {
            JSONArray bounded = new JSONArray();
            // With 502 events the loop starts at index 2, keeping the newest 500.
            for (int i = Math.max(0, events.length() - MAX_EVENTS); i < events.length(); i++)
                bounded.put(events.get(i));
            state.put("events", bounded).put("last_states", last)
                    .put("modified_at", System.currentTimeMillis());
            // The file is written only when a flag or event changed.
            ArchiveScopeStore.write(eventFile, state.toString());
        }
    }

    /** Only a successful run establishes the baseline for future notices. */
    public static void completed(File profilesFile, boolean recoveryCompleted) throws Exception {
        // A failed or partial run leaves the baseline unchanged, so observe stays silent.
        if (!recoveryCompleted) return;
        File dir = profilesFile.getParentFile();
        File metaFile = new File(dir, "archive_sync_meta.json");
        JSONObject meta = ArchiveScopeStore.read(metaFile);
        meta.put("baselineComplete", true).put("lastSuccess", System.currentTimeMillis());
        ArchiveScopeStore.write(metaFile, meta.toString());
    }

    /**
     * Returns unacknowledged ids in file order, or an empty list when the file has no events
     * array; read errors propagate to the caller.
     */
    static synchronized List<Long> pending(File dir) throws Exception {
        JSONArray events = ArchiveScopeStore.read(new File(dir, "employment_events.json")).optJSONArray("events");
        List<Long> out = new ArrayList<>();
        if (events != null) for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null && !e.optBoolean("acknowledged", false)) out.add(e.optLong("event_id"));
        }
        return out;
    }

    /** Persist acknowledgement for exactly the notices explicitly dismissed. */
    static synchronized void acknowledge(File dir, List<Long> ids) throws Exception {
        File f = new File(dir, "employment_events.json");
        JSONObject state = ArchiveScopeStore.read(f);
        JSONArray events = state.optJSONArray("events"); if (events == null) return;
        boolean changed = false;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            // Already acknowledged entries are skipped so an unchanged state is not rewritten.
            if (e != null && ids.contains(e.optLong("event_id")) && !e.optBoolean("acknowledged")) {
                e.put("acknowledged", true); changed = true;
            }
        }
        if (changed) ArchiveScopeStore.write(f, state.toString());
    }

    /**
     * Returns acknowledged ids as a primitive array in file order.
     */
    static synchronized long[] acknowledged(File dir) throws Exception {
        JSONArray events = ArchiveScopeStore.read(new File(dir, "employment_events.json")).optJSONArray("events");
        List<Long> ids = new ArrayList<>();
        if (events != null) for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null && e.optBoolean("acknowledged")) ids.add(e.optLong("event_id"));
        }
        long[] out = new long[ids.size()];
        for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
        return out;
    }

    /** Merges both replicas' events by id, keeping acknowledgements, into the newer state. */
    static JSONObject mergeReplica(JSONObject current, JSONObject incoming) throws Exception {
        // The TreeMap orders by event_id, so the result is ascending by id whatever order the
        // inputs had.
        TreeMap<Long, JSONObject> merged = new TreeMap<>();
        for (JSONObject s : new JSONObject[]{current, incoming}) {
            JSONArray events = s.optJSONArray("events"); if (events == null) continue;
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i); if (e == null) continue;
                long id = e.optLong("event_id"); JSONObject prior = merged.get(id);
                // Acknowledgement is sticky: if current has id 5 acknowledged and incoming has it
                // unacknowledged, the stored id 5 entry still ends up acknowledged. Incoming
                // entries replace current ones with the same id, and entries are modified in
                // place.
                if (prior != null && prior.optBoolean("acknowledged")) e.put("acknowledged", true);
                merged.put(id, e);
            }
        }
        // The copy with the later modified_at, or incoming on a tie, is modified in place and
        // supplies every other field, such as last_states.
        JSONObject first = incoming.optLong("modified_at") >= current.optLong("modified_at") ? incoming : current;
        JSONArray events = new JSONArray();
        // When over the cap, the lowest ids are skipped first.
        int skip = Math.max(0, merged.size() - MAX_EVENTS);
        for (JSONObject e : merged.values()) { if (skip-- <= 0) events.put(e); }
        // Taking the larger counter stops new events from reusing an id from either copy.
        first.put("events", events).put("sequence", Math.max(current.optLong("sequence"), incoming.optLong("sequence")));
        return first;
    }

    /** True for rows only imported from legacy data and never confirmed by the API or basic verification. */
    private static boolean isLegacyOnly(JSONObject row) {
        return row != null && row.optLong("legacy_imported_at", 0) > 0
                && row.optLong("api_at", 0) <= 0 && row.optLong("basic_verified_at", 0) <= 0;
    }

    private EmploymentEvents() {}
}
