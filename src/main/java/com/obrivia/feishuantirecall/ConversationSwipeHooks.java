package com.obrivia.feishuantirecall;

import java.lang.reflect.Executable;

/** Before/after callbacks on top of HookRuntime; a result set in before skips the original. */
final class ConversationSwipeHooks {
    static final class Param {
        Object thisObject;
        Object[] args;
        private Object result;
        private boolean hasResult;

        Object result() { return result; }

        void result(Object value) {
            result = value;
            hasResult = true;
        }
    }

    abstract static class Callback {
        void before(Param param) throws Throwable {}
        void after(Param param) throws Throwable {}
    }

    static void hook(Executable member, final Callback callback) {
        HookRuntime.hook(member, "swipe." + member.getDeclaringClass().getSimpleName() + "." + member.getName(), chain -> {
            Param param = new Param();
            param.thisObject = chain.getThisObject();
            param.args = chain.getArgs().toArray();
            try { callback.before(param); } catch (Throwable t) { Diag.once("[fucklark] swipe hook failed: " + AntiRecall.describe(t)); }
            if (param.hasResult) return param.result;
            param.result = chain.proceed(param.args);
            param.thisObject = chain.getThisObject();
            try { callback.after(param); } catch (Throwable t) { Diag.once("[fucklark] swipe hook failed: " + AntiRecall.describe(t)); }
            return param.result;
        });
    }

    private ConversationSwipeHooks() {}
}
