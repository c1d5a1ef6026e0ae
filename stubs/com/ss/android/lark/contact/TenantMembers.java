/*
 * Stand-in for the host app's tenant member directory: each member of a tenant with their
 * employment state, as the host's contact service holds them.
 */
package com.ss.android.lark.contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TenantMembers {
    public static final class Member {
        private final String id;
        private final String name;
        private final boolean resigned;

        public Member(String id, String name, boolean resigned) {
            this.id = id;
            this.name = name;
            this.resigned = resigned;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public boolean isResigned() { return resigned; }
    }

    private static final Map<String, Map<String, Member>> TENANTS = new LinkedHashMap<>();

    private TenantMembers() {}

    /** The host learns a member's state, e.g. from a directory update. */
    public static synchronized void put(String tenantId, Member member) {
        TENANTS.computeIfAbsent(tenantId, k -> new LinkedHashMap<>()).put(member.getId(), member);
    }

    public static synchronized List<Member> getMembers(String tenantId) {
        Map<String, Member> members = TENANTS.get(tenantId);
        return members == null ? new ArrayList<>() : new ArrayList<>(members.values());
    }
}
