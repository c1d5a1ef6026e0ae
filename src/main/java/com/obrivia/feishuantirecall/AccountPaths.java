package com.obrivia.feishuantirecall;

import android.content.Context;

/** The label of the current account and tenant for the archive rows. */
final class AccountPaths {
    static String label(Context context) {
        ArchiveScope scope = ArchiveRuntime.current(context);
        if (scope == null) return "当前账号或企业尚未确认";
        return "账号 " + scope.account + " · 企业 " + scope.tenant + " · " + scope.source;
    }

    private AccountPaths() {}
}
