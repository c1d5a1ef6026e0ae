package com.obrivia.feishuantirecall;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Host side of the organisation archive: confirms the signed-in account and tenant as the scope,
 * and while the scheduled update is on, reads the tenant's members and their employment state
 * once at start and then every ArchiveOptions.minutes.
 */
final class HostArchive {
    static final String ACCOUNT = "com.ss.android.lark.account.AccountManager";
    static final String MEMBERS = "com.ss.android.lark.contact.TenantMembers";
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-archive");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Context host;
    private static volatile ClassLoader loader;
    private static ScheduledFuture<?> next;
    /** Rises with each restart, so a tick still running from before schedules no second chain. */
    private static int generation;

    /** Called once the host app has started; schedules the first member status refresh. */
    static void start(Context context, ClassLoader hostLoader) {
        host = context;
        loader = hostLoader;
        restart();
    }

    /** Runs one refresh now and schedules the following ones from the current options. */
    static synchronized void restart() {
        if (host == null) return;
        if (next != null) next.cancel(false);
        final int current = ++generation;
        next = IO.schedule(() -> tick(current), 0, TimeUnit.MILLISECONDS);
    }

    private static void tick(int current) {
        try {
            ArchiveScope scope = confirm();
            ArchiveOptions options = ArchiveRuntime.options(host);
            // Stops while the update is off, the statistic is off or nobody is signed in.
            if (scope == null || !options.enabled || !Config.resign) return;
            refresh(scope);
            // The settings app's open page finds the new events without pulling.
            ArchiveSync.push(host);
            synchronized (HostArchive.class) {
                if (current == generation) next = IO.schedule(() -> tick(current), options.minutes, TimeUnit.MINUTES);
            }
        } catch (Throwable t) {
            Diag.w("档案成员状态刷新失败: " + AntiRecall.describe(t));
        }
    }

    /** The signed-in account and tenant as the active scope; its revision rises on a change. */
    static ArchiveScope confirm() throws Exception {
        Class<?> account = loader.loadClass(ACCOUNT);
        String user = String.valueOf(account.getMethod("getUserId").invoke(null));
        String tenant = String.valueOf(account.getMethod("getTenantId").invoke(null));
        if (!ArchiveScope.validId(user) || !ArchiveScope.validId(tenant)) return null;
        File files = host.getFilesDir();
        String source = host.getPackageName();
        ArchiveScope stored = ArchiveScopeStore.active(files, source);
        long revision = stored == null ? 1L
                : stored.account.equals(user) && stored.tenant.equals(tenant) ? stored.revision : stored.revision + 1;
        ArchiveScope scope = new ArchiveScope(source, user, tenant, revision);
        return ArchiveScopeStore.activate(files, source, scope, revision) ? scope : null;
    }

    /** Writes the tenant's members as live rows and records who resigned since the last run. */
    static void refresh(ArchiveScope scope) throws Exception {
        List<?> members = (List<?>) loader.loadClass(MEMBERS).getMethod("getMembers", String.class)
                .invoke(null, scope.tenant);
        File profiles = new File(scope.directory(host.getFilesDir()), "profiles.json");
        long now = System.currentTimeMillis();
        synchronized (Config.PROFILES_LOCK) {
            JSONObject before = ArchiveScopeStore.read(profiles);
            JSONObject after = new JSONObject(before.toString());
            for (Object member : members) {
                String id = text(member, "getId");
                if (!ArchiveScope.validId(id)) continue;
                boolean resigned = Boolean.TRUE.equals(member.getClass().getMethod("isResigned").invoke(member));
                JSONObject row = after.optJSONObject(id);
                if (row == null) row = new JSONObject();
                if (resigned && !row.optBoolean("is_resigned", false)) row.put("resigned_at", now);
                after.put(id, row.put("id", id).put("name", text(member, "getName"))
                        .put("tenant_id", scope.tenant).put("is_resigned", resigned).put("api_at", now));
            }
            ArchiveScopeStore.write(profiles, after.toString());
            ResignedArchive.update(profiles, after);
            EmploymentEvents.observe(profiles, before, after);
            EmploymentEvents.completed(profiles, true);
        }
        Diag.w("档案成员状态刷新完成 members=" + members.size());
    }

    private static String text(Object target, String getter) throws Exception {
        Method method = target.getClass().getMethod(getter);
        Object value = method.invoke(target);
        return value == null ? "" : value.toString();
    }

    private HostArchive() {}
}
