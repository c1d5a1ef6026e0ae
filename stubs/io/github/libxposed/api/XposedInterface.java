/*
 * Stand-in for the libxposed API (100+) interface that the framework hands the module. The real
 * framework is not served by the registries here; this keeps only the members the module calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** One intercepted call: the receiver, the arguments and the rest of the hook chain. */
    interface Chain {
        Executable getExecutable();
        Object getThisObject();
        List<Object> getArgs();
        Object getArg(int index);
        Object proceed() throws Throwable;
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    void hook(Executable origin, Hooker hooker);

    void log(String message);
}
