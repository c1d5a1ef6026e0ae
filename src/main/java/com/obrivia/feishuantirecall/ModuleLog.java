package com.obrivia.feishuantirecall;

/** Writes module events to the framework's log and to the diagnostic log. */
final class ModuleLog {
    static void log(String message) {
        AntiRecall module = AntiRecall.instance;
        if (module != null) module.log(message);
        Diag.w(message);
    }

    private ModuleLog() {}
}
