/* Stand-in for the host app's account manager: the signed-in user and tenant, "" when signed out. */
package com.ss.android.lark.account;

public final class AccountManager {
    private static volatile String userId = "";
    private static volatile String tenantId = "";

    private AccountManager() {}

    public static void signIn(String user, String tenant) {
        userId = user;
        tenantId = tenant;
    }

    public static void signOut() {
        signIn("", "");
    }

    public static String getUserId() { return userId; }
    public static String getTenantId() { return tenantId; }
}
