/*
 * Chooses, by reflection, which of a class's declared methods to use for a two-argument typed
 * method, preferring one unambiguous bridge.
 */
package com.obrivia.feishuantirecall;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Finds the single synthetic bridge method of the declaring class that accepts the
 * typed method's two arguments; falls back to the typed method when none or several match.
 */
final class MessageBindingEntry {
    private MessageBindingEntry() {}

    /**
     * Requires `typed` to have at least two parameters. For example, a typed (String, Foo) method
     * matches a void (Object, Object) bridge because each bridge parameter type is assignable from
     * the typed one.
     */
    static Method resolve(Method typed) {
        Method candidate = null;
        Class<?>[] parameters = typed.getParameterTypes();
        for (Method method : typed.getDeclaringClass().getDeclaredMethods()) {
            Class<?>[] accepted = method.getParameterTypes();
            if (!method.isBridge() || !method.isSynthetic() || Modifier.isStatic(method.getModifiers())
                    || method.getReturnType() != void.class
                    || accepted.length != 2
                    || !accepted[0].isAssignableFrom(parameters[0])
                    || !accepted[1].isAssignableFrom(parameters[1])) {
                continue;
            }
            // A second match makes the choice ambiguous, so the typed method is returned
            // immediately.
            if (candidate != null) return typed;
            candidate = method;
        }
        return candidate != null ? candidate : typed;
    }
}
