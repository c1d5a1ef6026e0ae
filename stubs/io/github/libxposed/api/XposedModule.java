/*
 * Stand-in for the libxposed module base class: the framework constructs the entry class named in
 * META-INF/xposed/java_init.list with its XposedInterface and reports each loaded package.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {
    private final XposedInterface base;

    public interface PackageLoadedParam {
        String getPackageName();
        ClassLoader getClassLoader();
    }

    protected XposedModule(XposedInterface base) {
        this.base = base;
    }

    public void onPackageLoaded(PackageLoadedParam param) {}

    @Override public void hook(Executable origin, Hooker hooker) {
        base.hook(origin, hooker);
    }

    @Override public void log(String message) {
        base.log(message);
    }
}
