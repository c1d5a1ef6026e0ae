package com.obrivia.feishuantirecall;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Finds the row binders of the swipe settings page's list adapters. */
final class ConversationSwipeSettingsDiscovery {
	private ConversationSwipeSettingsDiscovery() {}

	/**
	 * The void (holder, int) methods of the activity's nested adapter classes. Bridges are left
	 * out, so each row is bound through one hook only.
	 */
	static List<Method> find(Class<?> activity, Class<?> adapter, Class<?> holder) {
		List<Method> found = new ArrayList<>();
		for (Class<?> nested : activity.getDeclaredClasses()) {
			if (!adapter.isAssignableFrom(nested)) continue;
			for (Method method : nested.getDeclaredMethods()) {
				Class<?>[] p = method.getParameterTypes();
				if (method.isBridge() || Modifier.isStatic(method.getModifiers())
						|| method.getReturnType() != void.class || p.length != 2
						|| !holder.isAssignableFrom(p[0]) || p[1] != int.class) continue;
				method.setAccessible(true);
				found.add(method);
			}
		}
		return found;
	}
}
