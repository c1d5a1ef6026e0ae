package com.obrivia.feishuantirecall;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Names the callbacks that the module leaves registered inside the host, for the diagnostic log. */
final class HotReloadSafety {
    private static final Set<String> CALLBACKS = ConcurrentHashMap.newKeySet();

    static void markExternalCallback(String name) {
        if (CALLBACKS.add(name)) Diag.w("外部回调已登记: " + name);
    }

    private HotReloadSafety() {}
}
