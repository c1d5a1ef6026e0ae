package com.obrivia.feishuantirecall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Reaches the time label of a Blueprint message block. The host block class and its bind method
 * are looked up once; the constructor throws when this host build has no Blueprint messages.
 */
final class BlueprintTimeAccess {
  static final String BLOCK = "com.ss.android.lark.chat.blueprint.MessageTimeBlock";
  static final String TAG = "time_tv";

  /** The block's bind(owner, layout, data) method; layout is the block's ViewGroup. */
  final Method binding;

  BlueprintTimeAccess(ClassLoader loader) throws Exception {
    Method found = null;
    for (Method method : loader.loadClass(BLOCK).getDeclaredMethods()) {
      Class<?>[] p = method.getParameterTypes();
      if (!method.getName().equals("bind") || method.isBridge() || p.length != 3
          || !ViewGroup.class.isAssignableFrom(p[1])) continue;
      if (found != null) throw new NoSuchMethodException("ambiguous Blueprint bind");
      found = method;
    }
    if (found == null) throw new NoSuchMethodException("Blueprint bind");
    binding = found;
  }

  /** The layout's time label; with create, one is added when the host left none. */
  TextView view(Object block, Object layout, boolean create) {
    ViewGroup group = (ViewGroup) layout;
    View found = group.findViewWithTag(TAG);
    if (found instanceof TextView) return (TextView) found;
    if (!create) return null;
    TextView tv = new TextView(group.getContext());
    tv.setTag(TAG);
    group.addView(tv);
    return tv;
  }

  /** Takes away a label that view(…, true) added. */
  void remove(Object block, Object layout) {
    ViewGroup group = (ViewGroup) layout;
    View found = group.findViewWithTag(TAG);
    if (found != null && found.getParent() instanceof ViewGroup) ((ViewGroup) found.getParent()).removeView(found);
  }
}
