/*
 * Stand-in for the framework side that loads the module. It keeps the hookers registered per
 * method or constructor and runs them, newest first, around the original whenever the host part
 * of the example calls that member through call(...), as the framework's trampolines do.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalFramework implements XposedInterface {
    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    @Override public void hook(Executable origin, Hooker hooker) {
        hooks.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(0, hooker);
    }

    @Override public void log(String message) {
        logs.add(message);
    }

    public boolean hooked(Executable member) {
        return hooks.containsKey(member);
    }

    /** Calls the member as the host would; for a constructor the result is the new object. */
    public Object call(Executable member, Object thisObject, Object... args) throws Throwable {
        List<Hooker> list = hooks.getOrDefault(member, new ArrayList<>());
        return new LocalChain(member, thisObject, args, list, 0).run();
    }

    private static final class LocalChain implements Chain {
        final Executable member;
        Object thisObject;
        final Object[] args;
        final List<Hooker> hookers;
        final int index;

        LocalChain(Executable member, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.member = member;
            this.thisObject = thisObject;
            this.args = args == null ? new Object[0] : args;
            this.hookers = hookers;
            this.index = index;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) return hookers.get(index).intercept(this);
            try {
                if (member instanceof Constructor) {
                    Constructor<?> constructor = (Constructor<?>) member;
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                }
                Method method = (Method) member;
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override public Executable getExecutable() { return member; }
        @Override public Object getThisObject() { return thisObject; }
        @Override public List<Object> getArgs() { return Arrays.asList(args); }
        @Override public Object getArg(int i) { return args[i]; }
        @Override public Object proceed() throws Throwable { return proceed(args); }

        @Override public Object proceed(Object[] next) throws Throwable {
            LocalChain chain = new LocalChain(member, thisObject, next, hookers, index + 1);
            Object result = chain.run();
            if (member instanceof Constructor && thisObject == null) thisObject = result;
            return result;
        }
    }
}
