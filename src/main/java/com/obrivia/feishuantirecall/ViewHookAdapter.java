package com.obrivia.feishuantirecall;

import java.lang.reflect.Method;

/** Before/after callbacks on top of HookRuntime; a callback may change the arguments. */
final class ViewHookAdapter {
    static final class Param {
        Object thisObject;
        Object[] args;
        Object result;
    }

    abstract static class Callback {
        protected void beforeHookedMethod(Param param) throws Throwable {}
        protected void afterHookedMethod(Param param) throws Throwable {}
    }

    static void hook(Method method, final Callback callback) {
        HookRuntime.hook(method, "view." + method.getDeclaringClass().getSimpleName() + "." + method.getName(), chain -> {
            Param param = new Param();
            param.thisObject = chain.getThisObject();
            param.args = chain.getArgs().toArray();
            try { callback.beforeHookedMethod(param); } catch (Throwable t) { Diag.once("hook before failed: " + AntiRecall.describe(t)); }
            param.result = chain.proceed(param.args);
            try { callback.afterHookedMethod(param); } catch (Throwable t) { Diag.once("hook after failed: " + AntiRecall.describe(t)); }
            return param.result;
        });
    }

    static void hook(Class<?> type, String name, Callback callback, Class<?>... params) throws NoSuchMethodException {
        hook(type.getDeclaredMethod(name, params), callback);
    }

    private ViewHookAdapter() {}
}
