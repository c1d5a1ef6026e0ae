package com.obrivia.feishuantirecall;

import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Blocks clicks and long clicks on the translation entries of recalled messages. */
final class RecallActionGuard {
    interface Target {
        boolean blocked(Object receiver, List<Object> args) throws Throwable;
    }

    static final class Guard implements XposedInterface.Hooker {
        private final Target target;
        private final boolean longClick;

        Guard(Target target, boolean longClick) {
            this.target = target;
            this.longClick = longClick;
        }

        @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
            boolean blocked;
            try {
                blocked = target.blocked(chain.getThisObject(), chain.getArgs());
            } catch (Throwable t) {
                blocked = false;
            }
            if (!blocked) return chain.proceed();
            for (Object arg : chain.getArgs()) {
                if (arg instanceof View) {
                    BlockLog.record(longClick ? "撤回消息翻译长按" : "撤回消息翻译点击", (View) arg,
                            chain.getExecutable().getName());
                    break;
                }
            }
            // A long click handler reports the event as consumed.
            return longClick ? Boolean.TRUE : null;
        }
    }

    /** The single declared method with this return type and exactly these parameters. */
    static Method findMethod(Class<?> cls, Class<?> returnType, Class<?>... params) throws NoSuchMethodException {
        Method found = null;
        for (Method method : cls.getDeclaredMethods()) {
            if (method.isBridge() || method.getReturnType() != returnType
                    || !Arrays.equals(method.getParameterTypes(), params)) continue;
            if (found != null) throw new NoSuchMethodException("ambiguous " + returnType.getName() + " action");
            found = method;
        }
        if (found == null) throw new NoSuchMethodException(returnType.getName() + " action");
        found.setAccessible(true);
        return found;
    }

    static boolean blockedMessage(Object message) {
        if (message == null || !Config.antirecall || AntiRecall.TAMPER == 2) return false;
        return RecallMessages.marked(RecallMessages.account(),
                RecallMessages.messageText(message, "getChatId", ""),
                RecallMessages.messageText(message, "getId", ""));
    }

    private RecallActionGuard() {}
}
