/*
 * Builds one merged, cached view of archived member profiles and resigned-member records from
 * every archive layout under an app files directory, then splits it into selectable scopes.
 * buildSnapshot merges data in a fixed order: host snapshot files, the global legacy tracker,
 * per-account legacy trackers, and every archive_v2 source/account/tenant bucket, with the current
 * scope's bucket merged last. It then derives the final resigned map, infers one company per
 * tenant and builds the ordered ScopeOption list. load reuses the static snapshot while a
 * fingerprint of file sizes, modification times and the current scope key is unchanged, and picks
 * or filters maps for the requested scope id. exportForHostSync runs the same merge without host
 * snapshot inputs and returns UTF-8 JSON bytes. Read and per-record merge failures are swallowed,
 * so a bad file adds nothing.
 */
package com.obrivia.feishuantirecall;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared scan + scope classification for历史档案 UI and 宿主 hook sharing.
 *
 * Scopes:
 *   all / current / v2:&lt;src&gt;:&lt;acc&gt;:&lt;tenant&gt; / tenant:&lt;tenant&gt; / other_tenants
 */
public final class HistoricalArchiveScanner {

  /** Reserved internal flag (not user data). Stored in profile record. */
  private static final String INTERNAL_TENANT_FALLBACK = "_fk_tenant_fallback";
  /**
   * Size limit of 16777216 bytes (16 MiB) for any archive file. readFileTextSafe checks it against
   * File.length and again while streaming, so a file that grows during the read is also rejected.
   */
  private static final int MAX_FILE_BYTES = 16777216;

  /**
   * Scope ids that appear in ScopeOption.id and that load accepts. There are two fixed ids, two
   * prefixes followed by a bucket key or a tenant id, and one catch-all for tenants that have no
   * option of their own.
   */
  public static final String SCOPE_ALL = "all";
  public static final String SCOPE_CURRENT = "current";
  public static final String PREFIX_TENANT = "tenant:";
  public static final String PREFIX_V2 = "v2:";
  public static final String SCOPE_OTHER_TENANTS = "other_tenants";

  /**
   * Directory under archive_v2/<source> (see hostSnapshotDir) that holds the two files
   * buildSnapshot merges first when host snapshots are included.
   */
  public static final String SNAPSHOT_DIR_NAME = "history_snapshot";
  public static final String SNAPSHOT_PROFILES = "history_profiles.json";
  public static final String SNAPSHOT_RESIGNED = "history_resigned.json";

  /**
   * Text fields copied by copyProfileFieldsInto. Empty values, the literal text null and
   * non-printable values are never copied, and company must also pass ProfileBulk.isValidCompany.
   */
  private static final String[] PROFILE_TEXT_FIELDS = {
    "name", "en_us_name", "alias", "another_name", "department", "position", "employee_id",
    "leader", "leader_id", "email", "phone", "nickname", "company"
  };
  /**
   * Text fields merged into resigned records, and copied from a matching profile in
   * combineAndEnrichAll when the resigned record has them empty. tenant_id is normalized before it
   * is merged.
   */
  private static final String[] RESIGNED_TEXT_FIELDS = {
    "name", "en_us_name", "tenant_id", "company", "department", "position", "employee_id",
    "leader", "leader_id", "email", "phone"
  };

  /**
   * Result of one buildSnapshot run, identified by cacheKey. The fields are final, but the JSON
   * objects are handed straight to every ScopedData, so any change a caller makes to them also
   * changes the cached copy.
   */
  private static final class CachedSnapshot {
    final String cacheKey;
    final JSONObject allProfiles;
    final JSONObject allResigned;
    final JSONObject currentProfiles;
    final JSONObject currentResigned;
    final int currentRosterCount;
    /**
     * Keyed by source:account:tenant in sorted key order. Holds every listed bucket, including the
     * active one.
     */
    final Map<String, V2Bucket> v2Buckets;
    final Map<String, String> tenantCompanies;
    /**
     * Filled by buildScopeOptions with each tenant that qualified for a tenant: option.
     * filterByTenant and countOtherTenants use it to decide which rows fall into other_tenants.
     */
    final Set<String> dedicatedTenants;
    final List<ScopeOption> options;

    CachedSnapshot(
        String cacheKey,
        JSONObject allProfiles,
        JSONObject allResigned,
        JSONObject currentProfiles,
        JSONObject currentResigned,
        int currentRosterCount,
        Map<String, V2Bucket> v2Buckets,
        Map<String, String> tenantCompanies,
        Set<String> dedicatedTenants,
        List<ScopeOption> options) {
      this.cacheKey = cacheKey;
      this.allProfiles = allProfiles;
      this.allResigned = allResigned;
      this.currentProfiles = currentProfiles;
      this.currentResigned = currentResigned;
      this.currentRosterCount = currentRosterCount;
      this.v2Buckets = v2Buckets;
      this.tenantCompanies = tenantCompanies;
      this.dedicatedTenants = dedicatedTenants;
      this.options = options;
    }
  }

  /**
   * What load returns for one scope: the selected maps, plus counts for the whole archive and for
   * the current scope. A count of -1 means not available.
   */
  public static final class ScopedData {
    public final String scopeId;
    public final String title;
    public final String shortLabel;
    /**
     * Cache key plus the view id. It changes whenever any scanned file's size or modification time
     * changes, the current scope changes, or a different view is chosen.
     */
    public final String revision;
    public final JSONObject profiles;
    public final JSONObject resigned;
    /**
     * member_count from organization_tree.json for the current and v2 scopes, otherwise -1.
     */
    public final int rosterCount;
    public final int totalResignedCount;
    public final int currentResignedCount;
    public final int totalProfileCount;
    public final int currentProfileCount;
    public final List<ScopeOption> options;

    ScopedData(
        String scopeId,
        String title,
        String shortLabel,
        String revision,
        JSONObject profiles,
        JSONObject resigned,
        int rosterCount,
        int totalResignedCount,
        int currentResignedCount,
        int totalProfileCount,
        int currentProfileCount,
        List<ScopeOption> options) {
      this.scopeId = scopeId;
      this.title = title;
      this.shortLabel = shortLabel;
      this.revision = revision;
      this.profiles = profiles;
      this.resigned = resigned;
      this.rosterCount = rosterCount;
      this.totalResignedCount = totalResignedCount;
      this.currentResignedCount = currentResignedCount;
      this.totalProfileCount = totalProfileCount;
      this.currentProfileCount = currentProfileCount;
      this.options = options;
    }
  }

  /**
   * One selectable scope entry. resignedCount counts entries in the resigned map; profileCount
   * counts only keys that pass ProfileBulk.isValidStoredKey, except the unconfirmed current
   * option, which carries zeros.
   */
  public static final class ScopeOption {
    public final String id;
    public final String title;
    public final String shortLabel;
    public final int resignedCount;
    public final int profileCount;

    ScopeOption(String id, String title, String shortLabel, int resignedCount, int profileCount) {
      this.id = id;
      this.title = title;
      this.shortLabel = shortLabel;
      this.resignedCount = resignedCount;
      this.profileCount = profileCount;
    }
  }

  /**
   * One archive_v2/<source>/accounts/<account>/tenants/<tenant> directory. profiles, resigned and
   * rosterCount stay unset until loadSingleV2Bucket fills them; a rosterCount of -1 means there is
   * no tree file or no member_count.
   */
  private static final class V2Bucket {
    final String source;
    final String account;
    final String tenant;
    final File dir;
    JSONObject profiles;
    JSONObject resigned;
    int rosterCount = -1;

    V2Bucket(String source, String account, String tenant, File dir) {
      this.source = source;
      this.account = account;
      this.tenant = tenant;
      this.dir = dir;
    }

    /**
     * Also serves as the suffix of a v2: scope id and as the sort key in listV2Buckets. For
     * example, source a.b, account 12 and tenant 34 give a.b:12:34.
     */
    String key() {
      return source + ":" + account + ":" + tenant;
    }

    /**
     * Returns false for a null scope, so with no current login no bucket is treated as active.
     */
    boolean matches(ArchiveScope s) {
      return s != null
          && source.equals(s.source)
          && account.equals(s.account)
          && tenant.equals(s.tenant);
    }
  }

  /**
   * Single-entry cache shared across threads. volatile makes a snapshot published by one thread
   * visible in full to the others. Two concurrent misses may both build a snapshot; the later
   * write wins.
   */
  private static volatile CachedSnapshot sCache;

  /**
   * Serialized merged profile and resigned maps produced by exportForHostSync, both UTF-8 JSON.
   */
  public static final class HostExport {
    public final byte[] profilesBytes;
    public final byte[] resignedBytes;

    HostExport(byte[] profilesBytes, byte[] resignedBytes) {
      this.profilesBytes = profilesBytes;
      this.resignedBytes = resignedBytes;
    }
  }

  private HistoricalArchiveScanner() {}

  public static boolean isSnapshotFileName(String name) {
    return SNAPSHOT_PROFILES.equals(name) || SNAPSHOT_RESIGNED.equals(name);
  }

  /**
   * A negative total means loading failed. The current-account count is shown only when it is
   * non-negative and smaller than the total: 120 and 30 show both numbers, while 120 with -1, or
   * 120 with 120, show just 120.
   */
  public static String formatCountSubtitle(int total, int currentCount) {
    if (total < 0) return "读取失败，请刷新重试";
    if (currentCount >= 0 && currentCount < total) {
      return total + " 人（当前账号 " + currentCount + " 人）";
    }
    return total + " 人";
  }

  /** First valid numeric uid from the given uid, the profile record, then the resigned record. */
  public static String resolveProfileCardUid(String uid, JSONObject pr, JSONObject resignedEntry) {
    // Each candidate is trimmed before checking, so a padded uid comes back trimmed. The result is
    // empty when no candidate passes ProfileBulk.isValidNumericUid.
    if (uid != null && ProfileBulk.isValidNumericUid(uid.trim())) return uid.trim();
    if (pr != null) {
      String fromPr = pr.optString("id", "").trim();
      if (ProfileBulk.isValidNumericUid(fromPr)) return fromPr;
    }
    if (resignedEntry != null) {
      String fromRes = resignedEntry.optString("id", "").trim();
      if (ProfileBulk.isValidNumericUid(fromRes)) return fromRes;
    }
    return "";
  }

  /**
   * Same location that listHostSnapshotDirs scans. The source is not checked here, but the scan
   * only picks up dotted directory names.
   */
  public static File hostSnapshotDir(File filesDir, String source) {
    return new File(filesDir, "archive_v2/" + source + "/" + SNAPSHOT_DIR_NAME);
  }

  /**
   * Fallback chain: the given context, then the sync app context, then the config file's parent
   * directory, then ProfilePaths.filesDir for DataViews.PKG. Each step is skipped when it yields
   * null.
   */
  public static File resolveFilesDir(Context ctx) {
    if (ctx != null && ctx.getFilesDir() != null) return ctx.getFilesDir();
    Context app = Config.appContextForSync();
    if (app != null && app.getFilesDir() != null) return app.getFilesDir();
    if (Config.cfgFile != null && Config.cfgFile.getParentFile() != null)
      return Config.cfgFile.getParentFile();
    return ProfilePaths.filesDir(DataViews.PKG);
  }

  /**
   * Cache key for the UI view. It covers host snapshot files and appends the current scope key, so
   * switching login invalidates the cache even when no file changed.
   */
  public static String fingerprint(File filesDir, ArchiveScope currentScope) {
    return collectFingerprint(filesDir, true) + "|cur=" + (currentScope == null ? "none" : currentScope.key());
  }

  /**
   * Key without host snapshot files, matching exactly the inputs that exportForHostSync merges.
   */
  public static String hostRawFingerprint(File filesDir) {
    return collectFingerprint(filesDir, false);
  }

  /**
   * Always builds a fresh snapshot and leaves sCache unchanged. Its snapshot omits host snapshot
   * inputs, so it would never match the UI fingerprint anyway.
   */
  public static HostExport exportForHostSync(File filesDir, ArchiveScope currentScope)
      throws Exception {
    CachedSnapshot snap = buildSnapshot(filesDir, currentScope, false);
    byte[] pb = snap.allProfiles.toString().getBytes("UTF-8");
    byte[] rb = snap.allResigned.toString().getBytes("UTF-8");
    return new HostExport(pb, rb);
  }

  /**
   * A null context falls back to the sync app context when resolving the current scope. The files
   * directory has its own fallback chain in resolveFilesDir.
   */
  public static ScopedData load(Context ctx, String requestedScopeId) throws Exception {
    File filesDir = resolveFilesDir(ctx);
    ArchiveScope current = ArchiveRuntime.current(ctx != null ? ctx : Config.appContextForSync());
    return load(filesDir, current, requestedScopeId);
  }

  public static ScopedData load(File filesDir, ArchiveScope currentScope, String requestedScopeId)
      throws Exception {
    // Served from sCache while the fingerprint matches; otherwise every archive file is read and
    // merged again.
    CachedSnapshot snap = getOrBuildSnapshot(filesDir, currentScope);

    // Empty or unknown ids become all. An id is valid only if buildScopeOptions produced an option
    // for it. For example, a tenant: id for a tenant below the option thresholds falls back to
    // all.
    String sid = normalizeRequestedScope(requestedScopeId, snap);
    ScopeOption opt = findOption(snap.options, sid);
    // options.get(0) is always the all option, because buildScopeOptions adds it first.
    if (opt == null) {
      sid = SCOPE_ALL;
      opt = snap.options.get(0);
    }

    JSONObject profiles;
    JSONObject resigned;
    // Stays -1 for views without a single organization tree: all, tenant and other_tenants.
    int rosterCount = -1;

    if (SCOPE_ALL.equals(sid)) {
      profiles = snap.allProfiles;
      resigned = snap.allResigned;
    } else if (SCOPE_CURRENT.equals(sid)) {
      profiles = snap.currentProfiles;
      resigned = snap.currentResigned;
      rosterCount = snap.currentRosterCount;
    } else if (sid.startsWith(PREFIX_V2)) {
      // Options for v2 ids are built from this same bucket map, so a known v2 id normally finds
      // its bucket. A miss gives empty maps rather than the full archive.
      String key = sid.substring(PREFIX_V2.length());
      V2Bucket b = snap.v2Buckets.get(key);
      if (b != null) {
        profiles = b.profiles;
        resigned = b.resigned;
        rosterCount = b.rosterCount;
      } else {
        profiles = new JSONObject();
        resigned = new JSONObject();
      }
    } else if (sid.startsWith(PREFIX_TENANT)) {
      // Builds new objects that hold the same record instances. A record whose tenant is 1 is
      // treated as unassigned and never matches a tenant id.
      String tenant = sid.substring(PREFIX_TENANT.length());
      profiles = filterByTenant(snap.allProfiles, tenant, snap.dedicatedTenants, false);
      resigned = filterByTenant(snap.allResigned, tenant, snap.dedicatedTenants, false);
    } else if (SCOPE_OTHER_TENANTS.equals(sid)) {
      // Keeps rows with no tenant, or with a tenant that has no tenant: option of its own.
      profiles = filterByTenant(snap.allProfiles, "", snap.dedicatedTenants, true);
      resigned = filterByTenant(snap.allResigned, "", snap.dedicatedTenants, true);
    } else {
      profiles = snap.allProfiles;
      resigned = snap.allResigned;
    }

    // The total counts always describe the full archive, whatever scope is chosen. The current
    // counts are -1 without a current scope, so formatCountSubtitle shows only the total.
    return new ScopedData(
        sid,
        opt.title,
        opt.shortLabel,
        snap.cacheKey + "|view=" + sid,
        profiles,
        resigned,
        rosterCount,
        snap.allResigned.length(),
        currentScope == null ? -1 : snap.currentResigned.length(),
        countValidProfiles(snap.allProfiles),
        currentScope != null ? countValidProfiles(snap.currentProfiles) : -1,
        snap.options);
  }

  /**
   * Computing the fingerprint stats every archive file on each call, so even a cache hit costs one
   * directory walk.
   */
  private static CachedSnapshot getOrBuildSnapshot(File filesDir, ArchiveScope currentScope)
      throws Exception {
    String key = fingerprint(filesDir, currentScope);
    CachedSnapshot hit = sCache;
    if (hit != null && key.equals(hit.cacheKey)) return hit;
    // buildSnapshot recomputes this same key itself, so the stored cacheKey equals the one just
    // compared.
    CachedSnapshot built = buildSnapshot(filesDir, currentScope, true);
    sCache = built;
    return built;
  }

  private static CachedSnapshot buildSnapshot(
      File filesDir, ArchiveScope currentScope, boolean includeHostSnapshots) throws Exception {
    String cacheKey = includeHostSnapshots ? fingerprint(filesDir, currentScope) : hostRawFingerprint(filesDir);
    JSONObject allProfiles = new JSONObject();
    JSONObject rawResigned = new JSONObject();
    long now = System.currentTimeMillis();

    // Merge order matters. Incoming records win ties in mergeSingleProfile, so later sources
    // override earlier ones at equal timestamps. The order is: host snapshots, global tracker,
    // other accounts' legacy trackers, the current account's trackers, other v2 buckets, and
    // finally the active bucket.
    if (includeHostSnapshots && filesDir != null) {
      for (File snapDir : listHostSnapshotDirs(filesDir)) {
        mergeProfilesFile(new File(snapDir, SNAPSHOT_PROFILES), allProfiles);
        mergeResignedFile(new File(snapDir, SNAPSHOT_RESIGNED), rawResigned);
      }
    }

    if (filesDir != null) {
      File globalTracker = new File(filesDir, "resign_tracker");
      scanLegacyTrackerDir(globalTracker, allProfiles, rawResigned);
    }

    // LegacyArchiveMigration decides which legacy account directory names belong to the current
    // account. Those trackers are merged after all others, for the tie-breaking reason above.
    if (filesDir != null) {
      Set<String> currentDirs =
          currentScope != null
              ? LegacyArchiveMigration.ownAccountDirNames(currentScope.account)
              : Collections.<String>emptySet();
      List<File> otherLegacyTrackers = new ArrayList<>();
      List<File> currentLegacyTrackers = new ArrayList<>();
      for (File accDir : listLegacyAccountDirs(filesDir)) {
        File tr = new File(accDir, "resign_tracker");
        if (currentDirs.contains(accDir.getName())) {
          currentLegacyTrackers.add(tr);
        } else {
          otherLegacyTrackers.add(tr);
        }
      }
      for (File tr : otherLegacyTrackers) scanLegacyTrackerDir(tr, allProfiles, rawResigned);
      for (File tr : currentLegacyTrackers) scanLegacyTrackerDir(tr, allProfiles, rawResigned);
    }

    Map<String, V2Bucket> v2Buckets = new LinkedHashMap<>();
    V2Bucket activeV2 = null;
    // Each bucket keeps its own fully loaded maps because they back the v2 scope views and option
    // counts, not only the merged totals.
    for (V2Bucket b : listV2Buckets(filesDir)) {
      loadSingleV2Bucket(b, now);
      v2Buckets.put(b.key(), b);
      if (b.matches(currentScope)) {
        activeV2 = b;
      } else {
        mergeProfilesObject(b.profiles, allProfiles);
        mergeResignedObject(b.resigned, rawResigned);
      }
    }
    // The active bucket is merged last so that its records win equal-timestamp conflicts.
    if (activeV2 != null) {
      mergeProfilesObject(activeV2.profiles, allProfiles);
      mergeResignedObject(activeV2.resigned, rawResigned);
    }

    // The fallback flag is needed only while merging tenant ids. It is removed from the merged
    // profiles before they are exposed or exported.
    stripInternalFlags(allProfiles);
    // Runs before company inference, so profiles synthesized from resigned-only records also vote
    // for their tenant's company.
    JSONObject allResigned = combineAndEnrichAll(rawResigned, allProfiles, now);

    Map<String, String> tenantCompanies = inferTenantCompanies(allProfiles);
    backfillCompany(allProfiles, tenantCompanies);
    backfillCompany(allResigned, tenantCompanies);
    // Bucket maps are separate objects from the merged copies, so they need their own company
    // backfill.
    for (V2Bucket b : v2Buckets.values()) {
      backfillCompany(b.profiles, tenantCompanies);
      backfillCompany(b.resigned, tenantCompanies);
    }

    JSONObject currentProfiles = new JSONObject();
    JSONObject currentResigned = new JSONObject();
    int currentRosterCount = -1;
    if (currentScope != null) {
      // Reuses the active bucket when one was listed. Otherwise it loads the scope's own
      // directory, which yields empty maps and roster -1 when its files are missing.
      if (activeV2 != null) {
        currentProfiles = activeV2.profiles;
        currentResigned = activeV2.resigned;
        currentRosterCount = activeV2.rosterCount;
      } else {
        File currentDir = currentScope.directory(filesDir);
        V2Bucket tmp = new V2Bucket(currentScope.source, currentScope.account, currentScope.tenant, currentDir);
        loadSingleV2Bucket(tmp, now);
        backfillCompany(tmp.profiles, tenantCompanies);
        backfillCompany(tmp.resigned, tenantCompanies);
        currentProfiles = tmp.profiles;
        currentResigned = tmp.resigned;
        currentRosterCount = tmp.rosterCount;
      }
    }

    // Output parameter that buildScopeOptions fills while choosing tenant options.
    Set<String> dedicatedTenants = new LinkedHashSet<>();
    List<ScopeOption> options =
        buildScopeOptions(
            currentScope,
            allProfiles,
            allResigned,
            currentProfiles,
            currentResigned,
            v2Buckets,
            tenantCompanies,
            dedicatedTenants);

    return new CachedSnapshot(
        cacheKey,
        allProfiles,
        allResigned,
        currentProfiles,
        currentResigned,
        currentRosterCount,
        v2Buckets,
        tenantCompanies,
        dedicatedTenants,
        options);
  }

  /**
   * Each of the three files yields an empty object when missing or unreadable. If
   * ResignedArchive.combine throws, the raw resigned map is used as is. Entries rejected by
   * removeBotsFromResigned are then dropped.
   */
  private static void loadSingleV2Bucket(V2Bucket b, long now) {
    File profilesFile = new File(b.dir, "profiles.json");
    File resignedFile = new File(b.dir, "resigned_all.json");
    File treeFile = new File(b.dir, "organization_tree.json");

    JSONObject profiles = readJsonObjectSafe(profilesFile);
    ProfileBulk.pruneCorruptedEntries(profiles);

    JSONObject rawResigned = readJsonObjectSafe(resignedFile);
    JSONObject resigned;
    try {
      resigned = ResignedArchive.combine(rawResigned, profiles, now);
    } catch (Throwable ignored) {
      resigned = rawResigned;
    }
    removeBotsFromResigned(resigned, profiles);

    int rosterCount = -1;
    // rosterCount stays -1 when the tree file is absent or has no member_count.
    if (treeFile.isFile()) {
      rosterCount = readJsonObjectSafe(treeFile).optInt("member_count", -1);
    }

    b.profiles = profiles;
    b.resigned = resigned;
    b.rosterCount = rosterCount;
  }

  /**
   * Both resigned files merge into the same map. Conflicts between them are settled by the
   * timestamp rules of mergeSingleResigned, not by file order.
   */
  private static void scanLegacyTrackerDir(
      File dir, JSONObject allProfiles, JSONObject rawResigned) {
    if (dir == null || !dir.isDirectory()) return;
    mergeProfilesFile(new File(dir, "profiles.json"), allProfiles);
    mergeResignedFile(new File(dir, "resigned_all.json"), rawResigned);
    mergeResignedFile(new File(dir, "resigned_latest.json"), rawResigned);
  }

  /**
   * Accepts either an object keyed by uid or an array of records; any other text, or a parse
   * failure, adds nothing.
   */
  private static void mergeProfilesFile(File f, JSONObject allProfiles) {
    if (f == null || !f.isFile() || f.length() == 0) return;
    String text = readFileTextSafe(f);
    if (text.isEmpty()) return;
    try {
      if (text.startsWith("{")) {
        mergeProfilesObject(new JSONObject(text), allProfiles);
      } else if (text.startsWith("[")) {
        JSONArray arr = new JSONArray(text);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          if (o == null) continue;
          // Array entries are keyed by id, falling back to chatter_id. Entries whose key is
          // neither a numeric uid nor a name: key are dropped.
          String uid =
              canonicalProfileKey(o.optString("id", o.optString("chatter_id", "")));
          if (!uid.isEmpty()) mergeSingleProfile(allProfiles, uid, o);
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Keys are canonicalized, so equal numbers written differently merge into one record: 0012 and
   * 12 both become 12 if the uid checks accept them. When the map key is not usable, the record's
   * id or chatter_id is tried.
   */
  private static void mergeProfilesObject(JSONObject src, JSONObject dst) {
    if (src == null) return;
    java.util.Iterator<String> keys = src.keys();
    while (keys.hasNext()) {
      String k0 = keys.next();
      JSONObject rec = src.optJSONObject(k0);
      if (rec == null) continue;
      String k = canonicalProfileKey(k0);
      if (k.isEmpty()) {
        k = canonicalProfileKey(rec.optString("id", rec.optString("chatter_id", "")));
      }
      if (k.isEmpty()) continue;
      mergeSingleProfile(dst, k, rec);
    }
  }

  private static void mergeSingleProfile(JSONObject dst, String k, JSONObject incoming) {
    try {
      JSONObject prev = dst.optJSONObject(k);
      boolean incomingUnverifiedLegacyTenant = isUnverifiedLegacyTenantImport(incoming);
      // The first record for a key is copied rather than stored, so later merges never modify the
      // source object. id is set from the key only for numeric keys.
      if (prev == null) {
        JSONObject copy = new JSONObject();
        if (ProfileBulk.isValidNumericUid(k)) copy.put("id", k);
        String incTenant = normalizeTenant(incoming.optString("tenant_id", ""));
        if (!incTenant.isEmpty()) {
          copy.put("tenant_id", incTenant);
          // The flag marks a tenant that came only from an unverified legacy import, so that a
          // verified tenant can replace it later regardless of timestamps.
          copy.put(INTERNAL_TENANT_FALLBACK, incomingUnverifiedLegacyTenant);
        }
        copyProfileFieldsInto(copy, incoming, true);
        dst.put(k, copy);
        return;
      }
      long oldAt = effectiveProfileTimeMs(prev);
      long newAt = effectiveProfileTimeMs(incoming);
      // Ties go to the incoming record. Two records with no timestamps both score 0, so the
      // later-merged one wins.
      boolean incomingWins = newAt >= oldAt;
      if (!isEmpty(normalizeTenant(incoming.optString("tenant_id", "")))) {
        String prevTenant = normalizeTenant(prev.optString("tenant_id", ""));
        boolean prevFallback = prev.optBoolean(INTERNAL_TENANT_FALLBACK, false);
        // The incoming tenant replaces the stored one in three cases: none is stored, a verified
        // tenant replaces a fallback one, or both share the same fallback status and the incoming
        // record is at least as new. A fallback tenant never replaces a verified one.
        if (prevTenant.isEmpty()
            || (prevFallback && !incomingUnverifiedLegacyTenant)
            || (prevFallback == incomingUnverifiedLegacyTenant && incomingWins)) {
          prev.put("tenant_id", normalizeTenant(incoming.optString("tenant_id", "")));
          prev.put(INTERNAL_TENANT_FALLBACK, incomingUnverifiedLegacyTenant);
        }
      }
      // Field copying runs after any tenant update and uses the same winner flag.
      copyProfileFieldsInto(prev, incoming, incomingWins);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Fills empty fields from any record, and overwrites filled ones only when incomingNewer. Some
   * flags follow sticky rules instead of recency.
   */
  private static void copyProfileFieldsInto(
      JSONObject prev, JSONObject incoming, boolean incomingNewer) throws Exception {
    for (String key : PROFILE_TEXT_FIELDS) {
      String v = incoming.optString(key, "").trim();
      if (v.isEmpty() || "null".equalsIgnoreCase(v) || !ProfileBulk.isPrintableText(v)) continue;
      if ("company".equals(key) && !ProfileBulk.isValidCompany(v)) continue;
      String cur = prev.optString(key, "");
      if (cur.isEmpty() || incomingNewer) prev.put(key, v);
    }
    // Arrays are copied by reparsing their text, so the destination never shares an array with the
    // incoming record.
    for (String key : new String[] {"department_ids", "department_paths"}) {
      JSONArray a = incoming.optJSONArray(key);
      if (a != null && a.length() > 0 && (!prev.has(key) || incomingNewer)) {
        prev.put(key, new JSONArray(a.toString()));
      }
    }
    int ct = incoming.optInt("chatter_type", 0);
    if (ct > 0 && (prev.optInt("chatter_type", 0) <= 0 || incomingNewer)) {
      prev.put("chatter_type", ct);
    }
    // is_home is sticky: once true from any source it stays true. false only fills an absent
    // value.
    if (incoming.has("is_home")) {
      boolean home = incoming.optBoolean("is_home", false);
      if (home) prev.put("is_home", true);
      else if (!prev.has("is_home")) prev.put("is_home", false);
    }
    if (incoming.has("is_registered") && (!prev.has("is_registered") || incomingNewer)) {
      prev.put("is_registered", incoming.optBoolean("is_registered"));
    }
    if (incoming.optBoolean("legacy_was_resigned", false)) {
      prev.put("legacy_was_resigned", true);
    }
    // Employment status compares update_time when both records have one, so an incoming record
    // that is newer only by other timestamps cannot flip status. For example, incoming 1700000000
    // (seconds) normalizes to 1700000000000, which beats a stored 1600000000000, so it may
    // overwrite.
    long incomingUT = normalizeEpochMs(optLongFlexible(incoming, "update_time"));
    long prevUT = normalizeEpochMs(optLongFlexible(prev, "update_time"));
    boolean statusShouldOverwrite =
        incomingUT > 0L && prevUT > 0L ? incomingUT >= prevUT : incomingNewer;
    // A resigned value of true always sticks. A stored value changes to not resigned only when
    // status may overwrite and the incoming record has api_at. employment_status is rewritten to
    // match either way.
    if (incoming.has("is_resigned")) {
      boolean res = incoming.optBoolean("is_resigned", false);
      if (!prev.has("is_resigned") || res || (statusShouldOverwrite && incoming.optLong("api_at", 0L) > 0L)) {
        prev.put("is_resigned", res);
        prev.put("employment_status", res ? "离职" : "在职");
      }
    }
    // An absent value is filled, and true is always written; otherwise the value is overwritten
    // only when status may overwrite.
    if (incoming.has("is_frozen")
        && (!prev.has("is_frozen") || incoming.optBoolean("is_frozen", false) || statusShouldOverwrite)) {
      prev.put("is_frozen", incoming.optBoolean("is_frozen", false));
    }

    // Each timestamp keeps the later instant after seconds/milliseconds normalization, but stores
    // the raw incoming value, so a field may hold either unit.
    for (String ts :
        new String[] {
          "update_time", "resigned_at", "legacy_resigned_at", "last_seen", "captured_at", "bulk_at",
          "roster_at", "api_at", "basic_verified_at", "profile_verified_at", "profile_update_time",
          "legacy_imported_at"
        }) {
      long v = optLongFlexible(incoming, ts);
      if (v <= 0L) continue;
      long old = optLongFlexible(prev, ts);
      if (old <= 0L || normalizeEpochMs(v) > normalizeEpochMs(old)) {
        prev.put(ts, v);
      }
    }
    // first_seen keeps the earliest instant instead of the latest.
    long fs = optLongFlexible(incoming, "first_seen");
    if (fs > 0L) {
      long old = optLongFlexible(prev, "first_seen");
      if (old <= 0L || normalizeEpochMs(fs) < normalizeEpochMs(old)) {
        prev.put("first_seen", fs);
      }
    }
  }

  /**
   * Same accepted shapes as mergeProfilesFile, but keys must be numeric uids; name: keys are not
   * accepted for resigned records.
   */
  private static void mergeResignedFile(File f, JSONObject allResigned) {
    if (f == null || !f.isFile() || f.length() == 0) return;
    String text = readFileTextSafe(f);
    if (text.isEmpty()) return;
    try {
      if (text.startsWith("{")) {
        mergeResignedObject(new JSONObject(text), allResigned);
      } else if (text.startsWith("[")) {
        JSONArray arr = new JSONArray(text);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          if (o == null) continue;
          String uid =
              canonicalNumericUid(o.optString("id", o.optString("chatter_id", "")));
          if (!uid.isEmpty()) mergeSingleResigned(allResigned, uid, o);
        }
      }
    } catch (Throwable ignored) {
    }
  }

  private static void mergeResignedObject(JSONObject src, JSONObject dst) {
    if (src == null) return;
    java.util.Iterator<String> keys = src.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject rec = src.optJSONObject(key);
      if (rec == null) continue;
      String uid = canonicalNumericUid(key);
      if (uid.isEmpty()) {
        uid = canonicalNumericUid(rec.optString("id", rec.optString("chatter_id", "")));
      }
      if (uid.isEmpty()) continue;
      mergeSingleResigned(dst, uid, rec);
    }
  }

  /**
   * A missing entry starts as an empty record holding only id, so the merge below fills every
   * field from the first incoming record.
   */
  private static void mergeSingleResigned(JSONObject allResigned, String k, JSONObject incoming) {
    try {
      JSONObject prev = allResigned.optJSONObject(k);
      if (prev == null) {
        prev = new JSONObject();
        prev.put("id", k);
        allResigned.put(k, prev);
      }
      // Recency is the later of resigned_at and update_time after normalization, and a tie counts
      // as newer. A stored resigned_at of 1600000000 (seconds) equals an incoming update_time of
      // 1600000000000 (milliseconds), so the incoming text fields overwrite.
      long oldAt = normalizeEpochMs(Math.max(optLongFlexible(prev, "resigned_at"), optLongFlexible(prev, "update_time")));
      long newAt = normalizeEpochMs(Math.max(optLongFlexible(incoming, "resigned_at"), optLongFlexible(incoming, "update_time")));
      boolean incomingNewer = newAt >= oldAt;
      for (String key : RESIGNED_TEXT_FIELDS) {
        String v = incoming.optString(key, "").trim();
        // Normalizing first means placeholder tenants such as 0 or null are skipped as empty and
        // never replace a real tenant.
        if ("tenant_id".equals(key)) v = normalizeTenant(v);
        if (v.isEmpty() || "null".equalsIgnoreCase(v) || !ProfileBulk.isPrintableText(v)) continue;
        if ("company".equals(key) && !ProfileBulk.isValidCompany(v)) continue;
        String cur = prev.optString(key, "");
        if (cur.isEmpty() || incomingNewer) prev.put(key, v);
      }
      if (incoming.has("is_frozen")) {
        boolean frozen = incoming.optBoolean("is_frozen", false);
        // A frozen value of true always sticks; false overwrites only from a record counted as
        // newer.
        if (!prev.has("is_frozen") || frozen || incomingNewer) prev.put("is_frozen", frozen);
      }
      // legacy_imported only ever turns on.
      if (incoming.optBoolean("legacy_imported", false)) prev.put("legacy_imported", true);
      for (String ts : new String[] {"update_time", "resigned_at", "last_seen"}) {
        long v = optLongFlexible(incoming, ts);
        if (v <= 0L) continue;
        long old = optLongFlexible(prev, ts);
        if (old <= 0L || normalizeEpochMs(v) > normalizeEpochMs(old)) {
          prev.put(ts, v);
        }
      }
      long fs = optLongFlexible(incoming, "first_seen");
      if (fs > 0L) {
        long old = optLongFlexible(prev, "first_seen");
        if (old <= 0L || normalizeEpochMs(fs) < normalizeEpochMs(old)) {
          prev.put("first_seen", fs);
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Builds the final resigned map with ResignedArchive.combine and drops rejected entries, then
   * cross-links it with the profiles. Resigned records gain a tenant and missing text fields from
   * their profile. Profiles are marked resigned unless newer API data says otherwise. Resigned ids
   * with no profile get a synthesized one. Unlike loadSingleV2Bucket, a failure in combine
   * propagates to the caller.
   */
  private static JSONObject combineAndEnrichAll(JSONObject rawResigned, JSONObject allProfiles, long now)
      throws Exception {
    JSONObject allResigned = ResignedArchive.combine(rawResigned, allProfiles, now);
    removeBotsFromResigned(allResigned, allProfiles);

    // Iterating a sorted key copy gives a stable order while profiles are being added to
    // allProfiles.
    List<String> rk = sortedKeys(allResigned);
    for (int i = 0; i < rk.size(); i++) {
      String k = rk.get(i);
      JSONObject r = allResigned.optJSONObject(k);
      if (r == null) continue;
      JSONObject p = allProfiles.optJSONObject(k);
      if (p != null) {
        String pTenant = normalizeTenant(p.optString("tenant_id", ""));
        if (!pTenant.isEmpty() && normalizeTenant(r.optString("tenant_id", "")).isEmpty()) {
          r.put("tenant_id", pTenant);
        }
        // Only empty resigned fields are filled; the tenant was handled above with normalization.
        for (String f : RESIGNED_TEXT_FIELDS) {
          if ("tenant_id".equals(f)) continue;
          if (r.optString(f, "").isEmpty()) {
            String pv = p.optString(f, "");
            if (!pv.isEmpty()) r.put(f, pv);
          }
        }
        // A profile stays active only if its update_time backed by api_at is strictly later than
        // the resignation time and it explicitly says not resigned. Example: resignation at
        // 1600000000 (1600000000000 ms), profile with api_at set, update_time 1700000000000 and
        // is_resigned false stays active. Without api_at, pApiUT is 0 and the profile is marked
        // resigned.
        long rUT = normalizeEpochMs(Math.max(optLongFlexible(r, "resigned_at"), optLongFlexible(r, "update_time")));
        long pApiUT = p.optLong("api_at", 0L) > 0L ? normalizeEpochMs(optLongFlexible(p, "update_time")) : 0L;
        boolean resurrectedByApi =
            pApiUT > 0L
                && rUT > 0L
                && pApiUT > rUT
                && p.has("is_resigned")
                && !p.optBoolean("is_resigned", true);
        if (!resurrectedByApi && !p.optBoolean("is_resigned", false)) {
          p.put("is_resigned", true);
          p.put("employment_status", "离职");
          long ts = optLongFlexible(r, "resigned_at");
          if (ts <= 0) ts = optLongFlexible(r, "update_time");
          // resigned_at comes from the resigned record, falling back to its update_time, and is
          // set only if the profile has none.
          if (ts > 0 && optLongFlexible(p, "resigned_at") <= 0) p.put("resigned_at", ts);
        }
        if (r.optBoolean("is_frozen", false) && !p.has("is_frozen")) {
          p.put("is_frozen", true);
        }
      } else {
        // Synthesized profile for a resigned-only id, flagged legacy_was_resigned. Its copied
        // fields include tenant_id, so it appears in tenant counts and filters.
        JSONObject synth = new JSONObject();
        synth.put("id", k);
        synth.put("is_resigned", true);
        synth.put("employment_status", "离职");
        synth.put("legacy_was_resigned", true);
        for (String f : RESIGNED_TEXT_FIELDS) {
          String v = r.optString(f, "");
          if (!v.isEmpty()) synth.put(f, v);
        }
        if (r.has("is_frozen")) {
          synth.put("is_frozen", r.optBoolean("is_frozen", false));
        }
        long ts = optLongFlexible(r, "resigned_at");
        if (ts <= 0) ts = optLongFlexible(r, "update_time");
        if (ts > 0) {
          synth.put("update_time", ts);
          synth.put("resigned_at", ts);
        }
        allProfiles.put(k, synth);
      }
    }

    return allResigned;
  }

  /**
   * Drops entries whose key is not a valid numeric uid, and entries where either the resigned
   * record or the matching profile has chatter_type 2. Keys are collected first so the object is
   * not modified while its key iterator is in use.
   */
  private static void removeBotsFromResigned(JSONObject allResigned, JSONObject allProfiles) {
    if (allResigned == null) return;
    List<String> rk = new ArrayList<>();
    java.util.Iterator<String> it = allResigned.keys();
    while (it.hasNext()) {
      String uid = it.next();
      if (!ProfileBulk.isValidNumericUid(uid)) {
        rk.add(uid);
        continue;
      }
      JSONObject r = allResigned.optJSONObject(uid);
      JSONObject p = allProfiles != null ? allProfiles.optJSONObject(uid) : null;
      if ((r != null && r.optInt("chatter_type", 0) == 2)
          || (p != null && p.optInt("chatter_type", 0) == 2)) {
        rk.add(uid);
      }
    }
    for (int i = 0; i < rk.size(); i++) {
      allResigned.remove(rk.get(i));
    }
  }

  /**
   * Majority vote of valid company names per tenant across all profiles; empty tenants and tenant
   * 1 do not vote. Ties pick the lexicographically smallest name: votes A=2, B=2, C=1 give A.
   */
  private static Map<String, String> inferTenantCompanies(JSONObject allProfiles) {
    Map<String, Map<String, Integer>> votes = new HashMap<>();
    java.util.Iterator<String> keys = allProfiles.keys();
    while (keys.hasNext()) {
      JSONObject rec = allProfiles.optJSONObject(keys.next());
      if (rec == null) continue;
      String tenant = normalizeTenant(rec.optString("tenant_id", ""));
      if (tenant.isEmpty() || "1".equals(tenant)) continue;
      String company = rec.optString("company", "").trim();
      if (!ProfileBulk.isValidCompany(company)) continue;
      Map<String, Integer> vote = votes.get(tenant);
      if (vote == null) {
        vote = new HashMap<>();
        votes.put(tenant, vote);
      }
      Integer c = vote.get(company);
      vote.put(company, c == null ? 1 : c + 1);
    }
    Map<String, String> out = new HashMap<>();
    for (Map.Entry<String, Map<String, Integer>> e : votes.entrySet()) {
      String best = "";
      int bestC = 0;
      for (Map.Entry<String, Integer> cand : e.getValue().entrySet()) {
        int c = cand.getValue();
        if (c > bestC || (c == bestC && cand.getKey().compareTo(best) < 0)) {
          bestC = c;
          best = cand.getKey();
        }
      }
      if (!best.isEmpty()) out.put(e.getKey(), best);
    }
    return out;
  }

  /**
   * Fills only records with no company, looking up their normalized tenant. A record without a
   * tenant gets nothing, because inference never stores an empty tenant key.
   */
  private static void backfillCompany(JSONObject records, Map<String, String> tenantCompanies) {
    if (records == null || tenantCompanies == null || tenantCompanies.isEmpty()) return;
    java.util.Iterator<String> keys = records.keys();
    while (keys.hasNext()) {
      JSONObject rec = records.optJSONObject(keys.next());
      if (rec == null) continue;
      if (!rec.optString("company", "").isEmpty()) continue;
      String tenant = normalizeTenant(rec.optString("tenant_id", ""));
      String inferred = tenantCompanies.get(tenant);
      if (inferred != null && !inferred.isEmpty()) {
        try {
          rec.put("company", inferred);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Options come out in a fixed order: all, current, other non-empty v2 buckets in key order,
   * tenant options, then other_tenants. Tenant options are sorted by resigned count descending,
   * then profile count descending, then id.
   */
  private static List<ScopeOption> buildScopeOptions(
      ArchiveScope currentScope,
      JSONObject allProfiles,
      JSONObject allResigned,
      JSONObject currentProfiles,
      JSONObject currentResigned,
      Map<String, V2Bucket> v2Buckets,
      Map<String, String> tenantCompanies,
      Set<String> dedicatedTenants) {
    List<ScopeOption> out = new ArrayList<>();

    int totalProfiles = countValidProfiles(allProfiles);
    int totalResigned = allResigned.length();
    out.add(
        new ScopeOption(
            SCOPE_ALL,
            "全部账号（含过往存档）",
            "全部账号（含历史）",
            totalResigned,
            totalProfiles));

    // Computed even without a current scope (empty maps give 0), because the tenant loop below
    // compares against these counts.
    int curProfiles = countValidProfiles(currentProfiles);
    int curResigned = countValidResigned(currentResigned);
    if (currentScope != null) {
      String curTenant = currentScope.tenant;
      String curCompany = tenantCompanies.get(curTenant);
      // Only the last four characters of ids are shown; account 123456789 shows 6789. Labels
      // prefer the inferred company of the current tenant when one is known.
      String accTail = tail4(currentScope.account);
      String shortLabel;
      if (!isEmpty(curCompany)) {
        shortLabel = "仅当前账号 · " + curCompany;
      } else {
        shortLabel = "仅当前账号 · 尾号 " + accTail;
      }
      String title;
      if (!isEmpty(curCompany)) {
        title = "仅当前账号 · " + curCompany + "（尾号 " + accTail + "）";
      } else {
        title =
            "仅当前账号（账号 …"
                + accTail
                + " · 企业 …"
                + tail4(currentScope.tenant)
                + "）";
      }
      out.add(new ScopeOption(SCOPE_CURRENT, title, shortLabel, curResigned, curProfiles));
    } else {
      // A current option exists even without a confirmed login, with zero counts, so the current
      // id always resolves; load then returns the empty current maps.
      out.add(new ScopeOption(SCOPE_CURRENT, "仅当前账号（当前尚未确认登录身份）", "仅当前账号（未确认）", 0, 0));
    }

    for (V2Bucket b : v2Buckets.values()) {
      // The active bucket is represented by the current option instead. Buckets with no resigned
      // entries and no valid profiles get no option.
      if (b.matches(currentScope)) continue;
      int gr = b.resigned.length();
      int gp = countValidProfiles(b.profiles);
      if (gr <= 0 && gp <= 0) continue;
      String company = tenantCompanies.get(b.tenant);
      String accTail = tail4(b.account);
      String shortLabel;
      if (!isEmpty(company)) {
        shortLabel = "历史账号 · " + company;
      } else {
        shortLabel = "历史账号 · 尾号 " + accTail;
      }
      String title;
      if (!isEmpty(company)) {
        title = "历史登录账号 · " + company + "（尾号 " + accTail + "）";
      } else {
        title =
            "历史登录账号（账号 …"
                + accTail
                + " · 企业 …"
                + tail4(b.tenant)
                + "）";
      }
      out.add(new ScopeOption(PREFIX_V2 + b.key(), title, shortLabel, gr, gp));
    }

    Map<String, Integer> tenantResignedCount = new HashMap<>();
    Map<String, Integer> tenantProfileCount = new HashMap<>();
    Map<String, Integer> tenantHomeCount = new HashMap<>();
    Set<String> allTenants = new HashSet<>();
    // Tenants of any v2 bucket, plus the current tenant, qualify for a tenant option regardless of
    // their counts.
    for (V2Bucket b : v2Buckets.values()) allTenants.add(b.tenant);
    if (currentScope != null) allTenants.add(currentScope.tenant);

    java.util.Iterator<String> pit = allProfiles.keys();
    while (pit.hasNext()) {
      String k = pit.next();
      // Profile counts per tenant skip invalid stored keys, empty tenants and tenant 1, matching
      // how other profile counts are taken.
      if (!ProfileBulk.isValidStoredKey(k)) continue;
      JSONObject rec = allProfiles.optJSONObject(k);
      if (rec == null) continue;
      String tenant = normalizeTenant(rec.optString("tenant_id", ""));
      if (tenant.isEmpty()) continue;
      if ("1".equals(tenant)) continue;
      Integer c = tenantProfileCount.get(tenant);
      tenantProfileCount.put(tenant, c == null ? 1 : c + 1);
      if (rec.optBoolean("is_home", false)) {
        Integer hc = tenantHomeCount.get(tenant);
        tenantHomeCount.put(tenant, hc == null ? 1 : hc + 1);
      }
    }

    java.util.Iterator<String> rit = allResigned.keys();
    while (rit.hasNext()) {
      JSONObject rec = allResigned.optJSONObject(rit.next());
      if (rec == null) continue;
      String tenant = normalizeTenant(rec.optString("tenant_id", ""));
      if (tenant.isEmpty()) continue;
      if ("1".equals(tenant)) continue;
      Integer c = tenantResignedCount.get(tenant);
      tenantResignedCount.put(tenant, c == null ? 1 : c + 1);
    }

    Set<String> candidateTenants = new HashSet<>();
    candidateTenants.addAll(tenantProfileCount.keySet());
    candidateTenants.addAll(tenantResignedCount.keySet());

    List<String> tenantList = new ArrayList<>();
    for (String tid : candidateTenants) {
      int rc = intVal(tenantResignedCount.get(tid));
      int hc = intVal(tenantHomeCount.get(tid));
      // Other tenants need at least 3 home profiles or at least 3 resigned entries. Two resigned
      // entries and five non-home profiles are not enough, so those rows fall into other_tenants.
      boolean major = hc >= 3 || rc >= 3 || allTenants.contains(tid);
      if (major) tenantList.add(tid);
    }
    Collections.sort(
        tenantList,
        new Comparator<String>() {
          @Override
          public int compare(String a, String b) {
            // Counts are non-negative, so the subtractions cannot overflow; higher counts sort
            // first.
            int ra = intVal(tenantResignedCount.get(a));
            int rb = intVal(tenantResignedCount.get(b));
            if (ra != rb) return rb - ra;
            int pa = intVal(tenantProfileCount.get(a));
            int pb = intVal(tenantProfileCount.get(b));
            if (pa != pb) return pb - pa;
            return a.compareTo(b);
          }
        });

    for (String tid : tenantList) {
      int rc = intVal(tenantResignedCount.get(tid));
      int pc = intVal(tenantProfileCount.get(tid));
      // Skips tenants with nothing counted. A qualifying bucket tenant whose records carry no
      // tenant_id ends up here and stays non-dedicated.
      if (rc <= 0 && pc <= 0) continue;
      dedicatedTenants.add(tid);
      boolean isCurrent = currentScope != null && tid.equals(currentScope.tenant);
      // The current tenant's option is dropped when its counts equal the current scope's, since it
      // would show the same numbers. It is already recorded as dedicated, so its rows still stay
      // out of other_tenants.
      if (isCurrent && rc == curResigned && pc == curProfiles) continue;

      String company = tenantCompanies.get(tid);
      String prefix = isCurrent ? "当前企业全量 · " : "历史企业 · ";
      String shortLabel;
      if (!isEmpty(company)) {
        shortLabel = company;
      } else {
        shortLabel = "企业 …" + tail4(tid);
      }
      String title;
      if (!isEmpty(company)) {
        title = prefix + company + "（…" + tail4(tid) + "）";
      } else {
        title = prefix + "企业 …" + tail4(tid);
      }
      out.add(new ScopeOption(PREFIX_TENANT + tid, title, shortLabel, rc, pc));
    }

    // Counts rows outside the dedicated tenants, including rows with no tenant. Profile rows also
    // need a valid stored key; resigned rows do not.
    int otherResigned = countOtherTenants(allResigned, dedicatedTenants, false);
    int otherProfiles = countOtherTenants(allProfiles, dedicatedTenants, true);
    if (otherResigned > 0 || otherProfiles > 0) {
      out.add(
          new ScopeOption(
              SCOPE_OTHER_TENANTS,
              "其他外部企业 / 未归属历史记录",
              "其他外部/历史记录",
              otherResigned,
              otherProfiles));
    }

    return out;
  }

  /**
   * Returns a new object holding the same record instances as src. With otherOnly the tenant
   * argument is ignored.
   */
  private static JSONObject filterByTenant(
      JSONObject src, String tenant, Set<String> dedicatedTenants, boolean otherOnly) {
    JSONObject out = new JSONObject();
    if (src == null) return out;
    java.util.Iterator<String> keys = src.keys();
    while (keys.hasNext()) {
      String k = keys.next();
      JSONObject rec = src.optJSONObject(k);
      if (rec == null) continue;
      String recTenant = normalizeTenant(rec.optString("tenant_id", ""));
      // Tenant 1 is treated as no tenant, consistent with the counting code.
      if ("1".equals(recTenant)) recTenant = "";
      boolean keep;
      if (otherOnly) {
        keep = recTenant.isEmpty() || !dedicatedTenants.contains(recTenant);
      } else {
        keep = tenant.equals(recTenant);
      }
      if (!keep) continue;
      try {
        out.put(k, rec);
      } catch (Throwable ignored) {
      }
    }
    return out;
  }

  /**
   * Count other-tenant rows without cloning full JSONObject.
   * profile=true skips keys rejected by ProfileBulk.isValidStoredKey.
   */
  private static int countOtherTenants(
      JSONObject src, Set<String> dedicatedTenants, boolean profile) {
    if (src == null) return 0;
    int n = 0;
    java.util.Iterator<String> keys = src.keys();
    while (keys.hasNext()) {
      String k = keys.next();
      if (profile && !ProfileBulk.isValidStoredKey(k)) continue;
      JSONObject rec = src.optJSONObject(k);
      if (rec == null) continue;
      String t = normalizeTenant(rec.optString("tenant_id", ""));
      if ("1".equals(t)) t = "";
      if (t.isEmpty() || !dedicatedTenants.contains(t)) n++;
    }
    return n;
  }

  /**
   * Only ids that exactly match an option id are kept; anything else, including null, becomes all.
   */
  private static String normalizeRequestedScope(String requested, CachedSnapshot snap) {
    if (requested == null || requested.isEmpty()) return SCOPE_ALL;
    ScopeOption found = findOption(snap.options, requested);
    if (found != null) return requested;
    return SCOPE_ALL;
  }

  private static ScopeOption findOption(List<ScopeOption> options, String id) {
    for (int i = 0; i < options.size(); i++) {
      ScopeOption o = options.get(i);
      if (o.id.equals(id)) return o;
    }
    return null;
  }

  private static void stripInternalFlags(JSONObject profiles) {
    java.util.Iterator<String> keys = profiles.keys();
    while (keys.hasNext()) {
      JSONObject rec = profiles.optJSONObject(keys.next());
      if (rec != null) rec.remove(INTERNAL_TENANT_FALLBACK);
    }
  }

  /**
   * True for a record that has legacy_imported_at but none of basic_verified_at, api_at, bulk_at,
   * roster_at or captured_at. Only such records mark their tenant as a fallback.
   */
  private static boolean isUnverifiedLegacyTenantImport(JSONObject rec) {
    return rec.optLong("legacy_imported_at", 0L) > 0L
        && rec.optLong("basic_verified_at", 0L) <= 0L
        && rec.optLong("api_at", 0L) <= 0L
        && rec.optLong("bulk_at", 0L) <= 0L
        && rec.optLong("roster_at", 0L) <= 0L
        && rec.optLong("captured_at", 0L) <= 0L;
  }

  /**
   * Latest of the listed timestamps after normalization, or 0 when none is set. For example,
   * api_at 1650000000 (seconds) and update_time 1600000000000 give 1650000000000.
   */
  private static long effectiveProfileTimeMs(JSONObject rec) {
    long max = 0L;
    for (String k :
        new String[] {
          "api_at", "profile_verified_at", "basic_verified_at", "bulk_at", "roster_at",
          "captured_at", "update_time", "resigned_at"
        }) {
      long v = normalizeEpochMs(optLongFlexible(rec, k));
      if (v > max) max = v;
    }
    return max;
  }

  /**
   * Accepts numbers and numeric strings. Anything unparseable or of another type reads as 0, which
   * callers treat as absent.
   */
  private static long optLongFlexible(JSONObject o, String key) {
    if (o == null) return 0L;
    Object v = o.opt(key);
    if (v instanceof Number) return ((Number) v).longValue();
    if (v instanceof String) {
      try {
        return Long.parseLong(((String) v).trim());
      } catch (Throwable ignore) {
        return 0L;
      }
    }
    return 0L;
  }

  /**
   * Values below 100000000000 are taken as seconds, so 1700000000 becomes 1700000000000 while
   * 1700000000000 stays as is. Non-positive values map to 0.
   */
  private static long normalizeEpochMs(long ts) {
    if (ts <= 0L) return 0L;
    return ts < 100000000000L ? ts * 1000L : ts;
  }

  /**
   * The text must pass both ProfileBulk.isValidNumericUid and ArchiveScope.validId. parseLong then
   * removes leading zeros, so equal numbers share one key.
   */
  private static String canonicalNumericUid(String raw) {
    if (raw == null) return "";
    String s = raw.trim();
    if (!ProfileBulk.isValidNumericUid(s)) return "";
    if (ArchiveScope.validId(s)) {
      return Long.toString(Long.parseLong(s));
    }
    return "";
  }

  /**
   * A numeric uid wins. Otherwise only keys starting with name: that pass isValidStoredKey
   * survive, so profiles keyed by name stay separate from numeric ones.
   */
  private static String canonicalProfileKey(String raw) {
    if (raw == null) return "";
    String s = raw.trim();
    String uid = canonicalNumericUid(s);
    if (!uid.isEmpty()) return uid;
    if (ProfileBulk.isValidStoredKey(s) && s.startsWith("name:")) return s;
    return "";
  }

  /**
   * The placeholders 0, null (any case) and __CONFLICT__ all read as no tenant.
   */
  private static String normalizeTenant(String raw) {
    if (raw == null) return "";
    String t = raw.trim();
    if (t.isEmpty()) return "";
    if ("0".equals(t) || "null".equalsIgnoreCase(t) || "__CONFLICT__".equals(t)) return "";
    return t;
  }

  /**
   * Counts only keys that pass isValidStoredKey and hold an object.
   */
  private static int countValidProfiles(JSONObject profiles) {
    if (profiles == null) return 0;
    int n = 0;
    java.util.Iterator<String> it = profiles.keys();
    while (it.hasNext()) {
      String k = it.next();
      if (ProfileBulk.isValidStoredKey(k) && profiles.optJSONObject(k) != null) n++;
    }
    return n;
  }

  private static int countValidResigned(JSONObject resigned) {
    if (resigned == null) return 0;
    return resigned.length();
  }

  /**
   * Concatenates the absolute path with the length and lastModified of every file buildSnapshot
   * could read, walked in the same sorted directory order. Absent files add nothing, so creating
   * or deleting a file also changes the key. A null directory yields the fixed key null.
   */
  private static String collectFingerprint(File filesDir, boolean includeHostSnapshots) {
    if (filesDir == null) return "null";
    StringBuilder sb = new StringBuilder(256);
    sb.append(filesDir.getAbsolutePath());

    if (includeHostSnapshots) {
      for (File snapDir : listHostSnapshotDirs(filesDir)) {
        // Labels include the source directory name, so equal files under two sources still yield
        // distinct entries.
        appendFileStat(sb, "hs:" + snapDir.getParentFile().getName() + "/p", new File(snapDir, SNAPSHOT_PROFILES));
        appendFileStat(sb, "hs:" + snapDir.getParentFile().getName() + "/r", new File(snapDir, SNAPSHOT_RESIGNED));
      }
    }

    File global = new File(filesDir, "resign_tracker");
    appendTrackerStats(sb, "g", global);

    for (File accDir : listLegacyAccountDirs(filesDir)) {
      appendTrackerStats(sb, "a:" + accDir.getName(), new File(accDir, "resign_tracker"));
    }

    for (V2Bucket b : listV2Buckets(filesDir)) {
      String pfx = "v2:" + b.key();
      appendFileStat(sb, pfx + "/p", new File(b.dir, "profiles.json"));
      appendFileStat(sb, pfx + "/r", new File(b.dir, "resigned_all.json"));
      appendFileStat(sb, pfx + "/t", new File(b.dir, "organization_tree.json"));
    }
    return sb.toString();
  }

  private static void appendTrackerStats(StringBuilder sb, String pfx, File tr) {
    appendFileStat(sb, pfx + "/p", new File(tr, "profiles.json"));
    appendFileStat(sb, pfx + "/ra", new File(tr, "resigned_all.json"));
    appendFileStat(sb, pfx + "/rl", new File(tr, "resigned_latest.json"));
  }

  /**
   * Missing files are skipped entirely, rather than recorded as zero length.
   */
  private static void appendFileStat(StringBuilder sb, String pfx, File f) {
    if (f == null || !f.isFile()) return;
    sb.append('|').append(pfx).append(':').append(f.length()).append(':').append(f.lastModified());
  }

  /**
   * Source directory names must look like dotted identifiers such as a.b or x_1.y. Names are
   * sorted so that merge order and fingerprints do not depend on listFiles order.
   */
  private static List<File> listHostSnapshotDirs(File filesDir) {
    List<File> out = new ArrayList<>();
    File root = new File(filesDir, "archive_v2");
    File[] sources = root.isDirectory() ? root.listFiles() : null;
    if (sources == null) return out;
    List<String> names = new ArrayList<>();
    for (File src : sources) {
      if (!src.isDirectory()) continue;
      if (!src.getName().matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")) continue;
      names.add(src.getName());
    }
    Collections.sort(names);
    for (String name : names) {
      File snapDir = new File(new File(root, name), SNAPSHOT_DIR_NAME);
      if (snapDir.isDirectory()) out.add(snapDir);
    }
    return out;
  }

  /**
   * Account directory names are limited to 1 to 64 letters, digits, underscores or hyphens, and
   * are sorted by name for a stable merge and fingerprint order.
   */
  private static List<File> listLegacyAccountDirs(File filesDir) {
    List<File> out = new ArrayList<>();
    File root = new File(filesDir, "accounts");
    File[] dirs = root.isDirectory() ? root.listFiles() : null;
    if (dirs == null) return out;
    for (File d : dirs) {
      if (!d.isDirectory()) continue;
      if (!d.getName().matches("[A-Za-z0-9_-]{1,64}")) continue;
      out.add(d);
    }
    Collections.sort(out, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        return a.getName().compareTo(b.getName());
      }
    });
    return out;
  }

  /**
   * Walks archive_v2/<source>/accounts/<account>/tenants/<tenant>. Account and tenant names must
   * pass ArchiveScope.validId, and any level that is missing or cannot be listed is skipped.
   */
  private static List<V2Bucket> listV2Buckets(File filesDir) {
    List<V2Bucket> out = new ArrayList<>();
    if (filesDir == null) return out;
    File v2 = new File(filesDir, "archive_v2");
    File[] sources = v2.isDirectory() ? v2.listFiles() : null;
    if (sources == null) return out;
    for (File sourceDir : sources) {
      String source = sourceDir.getName();
      if (!sourceDir.isDirectory()) continue;
      if (!source.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")) continue;
      File accounts = new File(sourceDir, "accounts");
      File[] accDirs = accounts.isDirectory() ? accounts.listFiles() : null;
      if (accDirs == null) continue;
      for (File accDir : accDirs) {
        String account = accDir.getName();
        if (!accDir.isDirectory()) continue;
        if (!ArchiveScope.validId(account)) continue;
        File tenants = new File(accDir, "tenants");
        File[] tenantDirs = tenants.isDirectory() ? tenants.listFiles() : null;
        if (tenantDirs == null) continue;
        for (File tenantDir : tenantDirs) {
          String tenant = tenantDir.getName();
          if (!tenantDir.isDirectory() || !ArchiveScope.validId(tenant)) continue;
          out.add(new V2Bucket(source, account, tenant, tenantDir));
        }
      }
    }
    // Sorted by source:account:tenant key, giving deterministic merge order, option order and
    // fingerprints.
    Collections.sort(out, new Comparator<V2Bucket>() {
      @Override
      public int compare(V2Bucket a, V2Bucket b) {
        return a.key().compareTo(b.key());
      }
    });
    return out;
  }

  /**
   * Missing, empty, oversized, non-object or malformed files all give an empty object, so loading
   * a bucket never fails.
   */
  private static JSONObject readJsonObjectSafe(File f) {
    String text = readFileTextSafe(f);
    if (text.isEmpty() || !text.startsWith("{")) return new JSONObject();
    try {
      return new JSONObject(text);
    } catch (Throwable ignored) {
      return new JSONObject();
    }
  }

  /**
   * Returns trimmed UTF-8 text, or empty text for a missing, empty or oversized file and for any
   * read error. The size limit is checked both before and during the read.
   */
  private static String readFileTextSafe(File f) {
    if (f == null || !f.isFile() || f.length() <= 0 || f.length() > MAX_FILE_BYTES) return "";
    FileInputStream in = null;
    try {
      in = new FileInputStream(f);
      // The initial buffer is capped at 64 KiB, so a large reported length does not preallocate
      // the whole file up front.
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream((int) Math.min(f.length(), 65536));
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) != -1) {
        if (bo.size() + n > MAX_FILE_BYTES) return "";
        bo.write(buf, 0, n);
      }
      // Trimming lets the startsWith checks for { or [ work when the file has leading whitespace.
      return new String(bo.toByteArray(), "UTF-8").trim();
    } catch (Throwable ignored) {
      return "";
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Throwable ignored2) {
        }
      }
    }
  }

  private static List<String> sortedKeys(JSONObject obj) {
    List<String> out = new ArrayList<>();
    java.util.Iterator<String> it = obj.keys();
    while (it.hasNext()) out.add(it.next());
    Collections.sort(out);
    return out;
  }

  private static String tail4(String s) {
    if (s == null) return "";
    // Strings of four characters or fewer are returned whole; null gives empty text.
    return s.length() <= 4 ? s : s.substring(s.length() - 4);
  }

  /**
   * A missing map entry reads as a count of 0.
   */
  private static int intVal(Integer v) {
    return v == null ? 0 : v.intValue();
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
