package com.obrivia.feishuantirecall;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Member;

/** Installs a hooker through the framework that loaded the module, naming it in the log. */
final class HookRuntime {
    static void hook(Member member, String name, XposedInterface.Hooker hooker) {
        AntiRecall module = AntiRecall.instance;
        if (module == null) throw new IllegalStateException("module not loaded");
        module.hook((Executable) member, hooker);
        Diag.w("hook 已安装 " + name);
    }

    private HookRuntime() {}
}
