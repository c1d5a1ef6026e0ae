/*
 * Keeps the time label of each chat message visible and optionally reformatted by hooking the host
 * app's message binding methods. install starts a daemon thread, and scanAndInstall on that thread
 * either reuses a cached binding method or scans factory classes in the dex files for candidates.
 * It then hooks each candidate, the Blueprint binding, View.setVisibility and View.performClick.
 * Around each bind, the old label state is restored, the time_tv view is located, and the message
 * timestamp is read through a cached getter path. A State for that view is stored in VIEWS and
 * applied. The shared changing flag marks edits made by this class so the visibility and click
 * hooks pass them through.
 */
package com.obrivia.feishuantirecall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 为消息气泡的 time_tv 时间控件提供常显与格式化：普通消息挂钩扫描到的绑定方法，Blueprint 消息经 BlueprintTimeAccess 挂钩。
 */
final class MessageTimeDisplay {
  /**
   * Lets onConfigChanged run its view updates on the main thread, whatever thread reports the
   * change.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Weak keys let recycled or destroyed labels drop out without explicit cleanup; each value can
   * put back the label's original text and visibility.
   */
  private static final Map<TextView, State> VIEWS = new WeakHashMap<>();

  /**
   * Set only after every hook is in place, so a failed scan leaves it false and a later install
   * call scans again.
   */
  private static volatile boolean installed;
  private static volatile String installStatus = "未扫描";
  /**
   * True while this class itself edits a label, so the setVisibility and performClick hooks do not
   * record or intercept those edits.
   */
  private static boolean changing;
  private static boolean reportedBindingError;
  private static boolean reportedTimeView;
  /**
   * Blueprint labels that exist only because access.view was asked to create them, kept with their
   * owner so they can be removed when always-on display is switched off.
   */
  private static final Map<TextView, BlueprintOwner> BLUEPRINT_FORCED = new WeakHashMap<>();

  /**
   * Set before any hook is installed; confirmAnchor later uses these to persist the first binding
   * that actually reaches a time_tv.
   */
  private static File anchorFile;
  private static String anchorIdentity;
  private static volatile boolean anchorConfirmed;
  /**
   * Id of the last view whose resource entry name was time_tv; 0 means none has been found yet,
   * which forces findTime to walk the view tree.
   */
  private static volatile int timeViewId;
  /**
   * Records which candidates have already been logged, so each binding is reported once.
   */
  private static final Set<Method> SEEN_BINDINGS = new HashSet<>();

  private MessageTimeDisplay() {}

  static String status() { return installStatus; }

  /**
   * Scanning is reflective and may wait about 12 seconds for the context, so it runs off the
   * caller's thread. A second concurrent call blocks on the class lock and returns if the first
   * call succeeded.
   */
  static void install(final ClassLoader loader) {
    if (installed) return;
    Thread thread = new Thread(new Runnable() {
      public void run() { scanAndInstall(loader); }
    }, "message-time-anchor");
    thread.setDaemon(true);
    thread.start();
  }

  private static synchronized void scanAndInstall(ClassLoader loader) {
    if (installed) return;
    try {
      Context app = null;
      // Polls up to 120 times with 100 ms sleeps, roughly 12 seconds, until an application context
      // is available.
      for (int i = 0; i < 120 && app == null; i++) {
        app = Config.appContextForSync();
        if (app == null) Thread.sleep(100L);
      }
      if (app == null) throw new IllegalStateException("Application 尚未就绪，下次启动重试");
      String process = AntiRecall.currentProcessName();
      // Hooks go only into the process whose name equals the package name; any other process
      // records a status and stops.
      if (!app.getPackageName().equals(process)) {
        installStatus = "后台进程无需时间锚点";
        return;
      }
      File file = new File(app.getFilesDir(), "feishukit/anchors/time.properties");
      Diag.setFilesDir(app.getFilesDir());
      PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      Diag.w("时间锚点: 初始化 pkg=" + app.getPackageName() + " version=" +
          pkg.versionName + " code=" + pkg.versionCode + " process=" + process + " rule=time-footer-4");
      String identity = AnchorCache.identity(app);
      anchorFile = file;
      anchorIdentity = identity;
      // A cached binding is revalidated: its second parameter type must still expose the id
      // getters and a resolvable timestamp. Any failure discards it and falls back to a full scan.
      Method binding = AnchorCache.load(file, identity, loader);
      if (binding != null) {
        try {
          if (!hasMessageIdentity(binding.getParameterTypes()[1])) throw new NoSuchMethodException("消息身份锚点失效");
          resolveTimestamp(binding.getParameterTypes()[1]);
        } catch (Throwable t) {
          Diag.w("时间锚点: 缓存能力校验失败，重新扫描 " + t);
          binding = null;
        }
      }
      // The Blueprint hook is installed whether or not a cache hit occurred. An empty scan is
      // fatal only when this also failed.
      boolean blueprint = installBlueprint(loader);
      List<Method> candidates;
      if (binding != null) candidates = Collections.singletonList(binding);
      else {
        Diag.w("时间锚点: 开始后台扫描");
        long start = SystemClock.elapsedRealtime();
        candidates = findBindings(loader);
        Diag.w("时间锚点: 扫描结束 candidates=" + candidates.size() + " elapsedMs=" +
            (SystemClock.elapsedRealtime() - start));
        if (candidates.isEmpty() && !blueprint) throw new NoSuchMethodException("没有可用的时间绑定候选");
      }
      final HashSet<Method> installedEntries = new HashSet<>();
      // resolve may map a candidate to a different dispatch method, and installedEntries keeps one
      // entry from being hooked twice. The callback still passes the original candidate to
      // afterBind, so logs and the saved anchor name it.
      for (final Method method : candidates) { final Method entry = MessageBindingEntry.resolve(method);
          if (!installedEntries.add(entry)) continue;
          if (entry != method) Diag.w("时间锚点: 使用泛型分发入口 " + entry.toGenericString());
          ViewHookAdapter.hook(entry, new ViewHookAdapter.Callback() {
        protected void beforeHookedMethod(ViewHookAdapter.Param param) { beforeBind(param.args[0]); }
        protected void afterHookedMethod(ViewHookAdapter.Param param) {
          afterBind(method, param.args[0], param.args[1]);
        }
      });
      }
      // For a tracked label, the visibility the host asks for is kept in state.visibility so
      // restore can return to it. While the label has a positive timestamp, the request is then
      // replaced with VISIBLE.
      ViewHookAdapter.hook(View.class, "setVisibility", new ViewHookAdapter.Callback() {
        protected void beforeHookedMethod(ViewHookAdapter.Param param) {
          if (!Config.messageTimeAlways || changing) return;
          if (Looper.myLooper() != Looper.getMainLooper() || !(param.thisObject instanceof TextView)) return;
          State state = VIEWS.get(param.thisObject);
          if (state == null) return;
          state.visibility = (Integer) param.args[0];
          if (state.seconds > 0) param.args[0] = View.VISIBLE;
        }
      }, int.class);
      installTimeClick();
      installed = true;
      installStatus = "候选已安装 " + candidates.size() + "，等待 time_tv 验证";
      Diag.w("时间锚点: hook 已安装 candidates=" + candidates.size());
      ModuleLog.log("[fucklark] 消息时间候选 hook 已安装: " + installStatus);
    } catch (Throwable t) {
      // The status keeps the exception's simple name and message so it can be shown through
      // status().
      installStatus = "扫描失败: " + t.getClass().getSimpleName() + ": " + t.getMessage();
      Diag.w("时间锚点: " + installStatus);
      ModuleLog.log("[fucklark] 消息时间锚点扫描失败: " + installStatus);
    }
  }

  /**
   * Reads the private pathList, dexElements and dexFile fields of BaseDexClassLoader to list every
   * class name, keeping those under the factory package in discovery order. If the loader is not
   * such a loader, the field access throws and the whole scan fails.
   */
  static List<Method> findBindings(ClassLoader loader) throws Throwable {
    LinkedHashSet<String> entries = new LinkedHashSet<>();
    Field pathList = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
    pathList.setAccessible(true);
    Object path = pathList.get(loader);
    Field dexElements = path.getClass().getDeclaredField("dexElements");
    dexElements.setAccessible(true);
    for (Object element : (Object[]) dexElements.get(path)) {
      Field dexFileField = element.getClass().getDeclaredField("dexFile");
      dexFileField.setAccessible(true);
      Object file = dexFileField.get(element);
      if (file == null) continue;
      Enumeration<?> names = (Enumeration<?>) file.getClass().getMethod("entries").invoke(file);
      while (names.hasMoreElements()) {
        String name = String.valueOf(names.nextElement());
        if (name.startsWith("com.ss.android.lark.chat.chatwindow.biz.component.messagelist." +
            "render.block.factory.")) entries.add(name);
      }
    }

    LinkedHashSet<Method> result = new LinkedHashSet<>();
    for (String name : entries) {
      try {
        // Classes are loaded without initialization. For a generic interface with exactly two type
        // arguments, the second argument's raw class is taken as the holder and its enclosing
        // class as the block. For example, Factory<X, Block.Holder> gives holder Block.Holder and
        // block Block.
        Class<?> factory = Class.forName(name, false, loader);
        for (Type generic : factory.getGenericInterfaces()) {
          if (!(generic instanceof ParameterizedType)) continue;
          Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
          if (args.length != 2) continue;
          Type rawHolder = args[1] instanceof ParameterizedType ? ((ParameterizedType) args[1])
              .getRawType() : args[1];
          if (!(rawHolder instanceof Class)) continue;
          Class<?> holder = (Class<?>) rawHolder;
          Class<?> block = holder.getEnclosingClass();
          if (block == null) continue;
          // Counts TextView fields across the holder's whole superclass chain; a holder with none
          // cannot own a time label.
          int textViews = 0;
          for (Class<?> c = holder; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
              if (TextView.class.isAssignableFrom(field.getType())) textViews++;
            }
          }
          if (textViews == 0) continue;
          for (Method method : block.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            int modifiers = method.getModifiers();
            // A candidate is a non-private, non-static, non-bridge void method on the block taking
            // (holder, model). The model must carry both message identity and a timestamp.
            if (parameters.length == 2 && parameters[0] == holder &&
                method.getReturnType() == Void.TYPE && !method.isBridge() &&
                !method.isSynthetic() && !Modifier.isPrivate(modifiers) &&
                !Modifier.isStatic(modifiers) && hasMessageIdentity(parameters[1]) &&
                hasTimestamp(parameters[1])) result.add(method);
          }
        }
      } catch (Throwable t) {
        // A factory that fails to load or reflect is logged and skipped without aborting the scan.
        Diag.w("时间锚点: 跳过工厂 " + name + " " + t);
      }
    }
    Diag.w("时间锚点: 工厂扫描完成 factories=" + entries.size() + " candidates=" + result.size());
    for (Method method : result) Diag.w("时间锚点: 候选 " + method.toGenericString());
    // Made accessible so the hooks can invoke non-public candidates.
    for (Method method : result) method.setAccessible(true);
    return new ArrayList<>(result);
  }

  /**
   * Requires public getId and getChatId methods that both return String; any lookup failure counts
   * as false.
   */
  private static boolean hasMessageIdentity(Class<?> model) {
    try {
      return model.getMethod("getId").getReturnType() == String.class &&
          model.getMethod("getChatId").getReturnType() == String.class;
    } catch (Throwable ignored) { return false; }
  }

  /**
   * The timestamp may sit on the model itself or on the object returned by its getMessage.
   */
  private static boolean hasTimestamp(Class<?> model) {
    if (findUniqueLongGetter(model) != null) return true;
    try {
      Method getMessage = model.getMethod("getMessage");
      return findUniqueLongGetter(getMessage.getReturnType()) != null;
    } catch (Throwable ignored) { return false; }
  }

  private static boolean isLongGetter(Method method) {
    return method.getParameterTypes().length == 0 && method.getReturnType() == Long.TYPE &&
        !Modifier.isStatic(method.getModifiers()) && !method.isBridge() && !method.isSynthetic();
  }

  /**
   * Tries getCreateTime first. Otherwise it takes the single long getter named by identity-bearing
   * interfaces, then a single public long getter not declared by Object. If the interfaces yield
   * two getters, the result is null with no fallback. A model with only getA and getB as long
   * getters also yields null.
   */
  private static Method findUniqueLongGetter(Class<?> model) {
    try { Method createTime = model.getMethod("getCreateTime"); if (isLongGetter(createTime)) return createTime; } catch (NoSuchMethodException ignored) {}
    LinkedHashSet<Method> contracts = new LinkedHashSet<>();
    collectTimestampContracts(model, model, contracts, new HashSet<Class<?>>());
    if (contracts.size() == 1) return contracts.iterator().next();
    if (contracts.size() > 1) return null;
    Method exact = null;
    for (Method method : model.getMethods()) {
      if (!isLongGetter(method) || method.getDeclaringClass() == Object.class) continue;
      if (exact != null) return null;
      exact = method;
    }
    return exact;
  }

  /**
   * Walks interfaces and superclasses depth first, and visited stops repeats. An interface counts
   * only if it has the identity getters and exactly one long getter. That getter is then looked up
   * by name on the model, so the model's public method is what gets stored.
   */
  private static void collectTimestampContracts(Class<?> model, Class<?> type, Set<Method> found,
      Set<Class<?>> visited) {
    if (type == null || !visited.add(type)) return;
    if (type.isInterface() && hasMessageIdentity(type)) {
      Method candidate = null;
      int count = 0;
      for (Method method : type.getMethods()) {
        if (isLongGetter(method)) { candidate = method; count++; }
      }
      if (count == 1) {
        try { found.add(model.getMethod(candidate.getName())); } catch (NoSuchMethodException ignored) {}
      }
    }
    for (Class<?> child : type.getInterfaces()) collectTimestampContracts(model, child, found, visited);
    collectTimestampContracts(model, type.getSuperclass(), found, visited);
  }

  /**
   * Maps each model class to {message getter or null, long getter}. It is filled from the scan
   * thread and from the bind hooks, hence the concurrent map.
   */
  private static final Map<Class<?>, Method[]> TIMESTAMPS = new ConcurrentHashMap<>();

  /**
   * Direct getters are stored as {null, direct}. Otherwise the path goes through getMessage, and
   * it throws when no unique getter exists there either.
   */
  private static void resolveTimestamp(Class<?> model) throws NoSuchMethodException {
    if (TIMESTAMPS.containsKey(model)) return;
    Method direct = findUniqueLongGetter(model);
    if (direct != null) { Diag.w("时间锚点: 消息时间 getter " + direct.toGenericString());
      TIMESTAMPS.put(model, new Method[]{null, direct}); return; }
    Method getter = model.getMethod("getMessage");
    Method timestamp = findUniqueLongGetter(getter.getReturnType());
    if (timestamp == null) throw new NoSuchMethodException("消息时间 getter 不唯一");
    TIMESTAMPS.put(model, new Method[]{getter, timestamp});
  }

  /**
   * data must be non-null. The raw long is returned unchanged; callers treat 0 or less as no time
   * and leave the label untouched.
   */
  private static long timestamp(Object data) throws Throwable {
    resolveTimestamp(data.getClass());
    Method[] path = TIMESTAMPS.get(data.getClass());
    Object message = path[0] == null ? data : path[0].invoke(data);
    return ((Number) path[1].invoke(message)).longValue();
  }

  /**
   * The BlueprintTimeAccess constructor throwing means Blueprint messages are unsupported, and
   * this returns false.
   */
  private static boolean installBlueprint(ClassLoader loader) {
    try {
      final BlueprintTimeAccess access = new BlueprintTimeAccess(loader);
      Method entry = access.binding;
      // 若存在编译器生成的桥接分发入口（前两个参数与 binding 相同、第三个参数为 Object），改挂该入口。
      for (Method method : entry.getDeclaringClass().getDeclaredMethods()) {
        Class<?>[] p = method.getParameterTypes();
        if (method.isBridge() && method.isSynthetic() && p.length == 3 &&
            p[2] == Object.class && p[0] == entry.getParameterTypes()[0] &&
            p[1] == entry.getParameterTypes()[1]) { entry = method; break; }
      }
      ViewHookAdapter.hook(entry, new ViewHookAdapter.Callback() {
        protected void beforeHookedMethod(ViewHookAdapter.Param param) {
          try {
            // Before the host rebinds, any label this class changed is restored and its forced
            // mark dropped, so the host sees the original state.
            TextView old = access.view(param.thisObject, param.args[1], false);
            if (old == null) return;
            State state = VIEWS.remove(old);
            if (state != null) restore(old, state);
            BLUEPRINT_FORCED.remove(old);
          } catch (Throwable ignored) {}
        }
        protected void afterHookedMethod(ViewHookAdapter.Param param) {
          if (!Config.messageTimeAlways && !Config.messageTimeFormatting) return;
          try {
            // Looks up the label once with false and again with the always-on flag. A label
            // present only after the second lookup was created here and is tracked in
            // BLUEPRINT_FORCED.
            boolean hadView = access.view(param.thisObject, param.args[1], false) != null;
            TextView tv = access.view(param.thisObject, param.args[1], Config.messageTimeAlways);
            if (tv == null) return;
            long seconds = timestamp(param.args[2]);
            if (seconds <= 0) return;
            State state = new State(seconds, tv);
            VIEWS.put(tv, state);
            apply(tv, state);
            if (!hadView && Config.messageTimeAlways) BLUEPRINT_FORCED.put(tv,
                new BlueprintOwner(access, param.thisObject, param.args[1]));
            installStatus = "已命中 Blueprint 消息时间";
            Diag.once("时间锚点: Blueprint 原生时间控件实际绑定成功");
          } catch (Throwable t) {
            // Diag.once keeps repeated failures from flooding the log.
            Diag.once("Blueprint 时间绑定失败: " + t.getClass().getSimpleName());
          }
        }
      });
      Diag.w("时间锚点: Blueprint 时间入口已安装 " + entry.toGenericString());
      return true;
    } catch (Throwable t) {
      Diag.once("Blueprint 时间入口不可用: " + t.getClass().getSimpleName());
      return false;
    }
  }

  /**
   * First checks the holder's non-static TextView fields for a view whose resource entry name is
   * time_tv. Next it tries the cached id under the holder's root view, then a breadth-first search
   * of that tree. Views whose ids have no resource name throw and are skipped.
   */
  private static TextView findTime(Object holder) {
    for (Class<?> c = holder == null ? null : holder.getClass(); c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) || !TextView.class.isAssignableFrom(field.getType())) continue;
        try {
          field.setAccessible(true);
          TextView view = (TextView) field.get(holder);
          if (view != null && "time_tv".equals(view.getResources().getResourceEntryName(view.getId()))) {
            timeViewId = view.getId();
            return view;
          }
        } catch (Throwable ignored) {}
      }
    }
    View root = holderRoot(holder);
    if (root == null) return null;
    if (timeViewId != 0) { View cached = root.findViewById(timeViewId); if (cached instanceof TextView) return (TextView) cached; }
    if (!(root instanceof ViewGroup)) return null;
    ArrayDeque<View> pending = new ArrayDeque<>();
    pending.add(root);
    while (!pending.isEmpty()) {
      View view = pending.removeFirst();
      if (view instanceof TextView) {
        try {
          if ("time_tv".equals(view.getResources().getResourceEntryName(view.getId()))) {
            timeViewId = view.getId(); return (TextView) view;
          }
        } catch (Throwable ignored) {}
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) pending.add(group.getChildAt(i));
      }
    }
    return null;
  }

  /**
   * Searches from the topmost superclass down, so a View field declared in a base class wins over
   * fields in subclasses.
   */
  private static View holderRoot(Object holder) {
    if (holder == null) return null;
    ArrayList<Class<?>> classes = new ArrayList<>();
    for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) classes.add(0, c);
    for (Class<?> c : classes) {
      for (Field field : c.getDeclaredFields()) {
        if (!View.class.isAssignableFrom(field.getType())) continue;
        try {
          field.setAccessible(true);
          View value = (View) field.get(holder);
          if (value != null) return value;
        } catch (Throwable ignored) {}
      }
    }
    return null;
  }

  /**
   * A recycled holder may still carry the previous message's edits; undoing them first lets the
   * host bind onto the original text and visibility.
   */
  private static void beforeBind(Object holder) {
    TextView tv = findTime(holder);
    if (tv == null) return;
    State old = VIEWS.remove(tv);
    if (old != null) restore(tv, old);
  }

  /**
   * The anchor is confirmed only after a time_tv is found and a positive timestamp is read, so a
   * cached anchor has been shown to work on a real message.
   */
  private static void afterBind(Method binding, Object holder, Object data) {
    if (!Config.messageTimeAlways && !Config.messageTimeFormatting) return;
    try {
      TextView tv = findTime(holder);
      if (Config.diaglog && SEEN_BINDINGS.add(binding)) Diag.w("时间锚点: 候选实际调用 " +
          binding.toGenericString() + " timeView=" + (tv != null));
      if (tv == null) return;
      long seconds = timestamp(data);
      if (seconds <= 0) return;
      confirmAnchor(binding);
      State state = new State(seconds, tv);
      VIEWS.put(tv, state);
      apply(tv, state);
      installStatus = "已命中 " + binding.getDeclaringClass().getName() + "." + binding.getName();
      if (!reportedTimeView && Config.diaglog) {
        reportedTimeView = true;
        Diag.w("时间锚点: 首次绑定 time_tv 成功 " + binding.toGenericString() +
            " always=" + Config.messageTimeAlways + " formatting=" + Config.messageTimeFormatting);
      }
    } catch (Throwable t) {
      if (!reportedBindingError && Config.diaglog) {
        reportedBindingError = true;
        Diag.w("时间锚点: 首次绑定失败 " + t);
      }
    }
  }

  /**
   * The first call sets the flag and saves on a daemon thread. A failed save clears the flag so a
   * later bind retries. Synchronization stops two binds from starting two saves.
   */
  private static synchronized void confirmAnchor(final Method binding) {
    if (!anchorConfirmed && anchorFile != null && anchorIdentity != null) { anchorConfirmed = true; Thread thread = new Thread(new Runnable() {
      public void run() { try { AnchorCache.save(anchorFile, anchorIdentity, binding); }
      catch (Throwable t) { anchorConfirmed = false; Diag.w("时间锚点: 保存已验证映射失败 " + t); }
    }}, "message-time-cache"); thread.setDaemon(true); thread.start(); }
  }

  /**
   * Holding changing during apply keeps the setVisibility hook from recording this class's own
   * visibility change as the host's.
   */
  private static void apply(TextView tv, State state) {
    changing = true;
    try {
      state.apply(tv, Config.messageTimeAlways, Config.messageTimeFormatting, Config.messageTimePattern);
    } finally { changing = false; }
  }

  private static void restore(TextView tv, State state) {
    changing = true;
    try { state.restore(tv); } finally { changing = false; }
  }

  /**
   * Snapshots a tracked label before the host's click runs. If the state is still current
   * afterwards, afterClick decides the outcome. A true result makes performClick return TRUE;
   * otherwise tracking stops and the label is restored. Untracked labels and labels rebound during
   * the click keep the host's result.
   */
  private static void installTimeClick() {
    try {
      HookRuntime.hook(View.class.getMethod("performClick"), "message.time.click",
          new XposedInterface.Hooker() {
            public Object intercept(XposedInterface.Chain chain) throws Throwable {
              Object target = chain.getThisObject();
              if (changing || Looper.myLooper() != Looper.getMainLooper() ||
                  !(target instanceof TextView)) return chain.proceed();
              TextView tv = (TextView) target;
              State state = VIEWS.get(tv);
              MessageTimeLabel.Click before = state == null ? null : state.beforeClick(tv);
              Object result = chain.proceed();
              if (before == null || VIEWS.get(tv) != state) return result;
              changing = true;
              try {
                if (state.afterClick(tv, before, Config.messageTimeAlways,
                    Config.messageTimeFormatting, Config.messageTimePattern)) {
                  Diag.once("消息时间点击切换已命中");
                  return Boolean.TRUE;
                }
                VIEWS.remove(tv);
                state.restore(tv);
              } finally { changing = false; }
              return result;
            }
          });
      Diag.once("消息时间点击切换入口已安装");
    } catch (Throwable t) {
      Diag.w("消息时间点击入口不可用，保留时间显示");
    }
  }

  /**
   * When always-on is off, forced Blueprint labels are removed through their owner and their state
   * is restored. Every remaining tracked label is then reapplied with the current settings. Key
   * sets are copied because the loop removes entries.
   */
  static void onConfigChanged() {
    MAIN.post(new Runnable() { public void run() {
      if (!Config.messageTimeAlways) {
        for (TextView key : new ArrayList<>(BLUEPRINT_FORCED.keySet())) {
          BlueprintOwner owner = BLUEPRINT_FORCED.remove(key); if (owner != null) owner.remove();
          State state = VIEWS.remove(key); if (state != null && key != null) restore(key, state);
        }
      }
      for (TextView tv : new ArrayList<>(VIEWS.keySet())) {
      State state = VIEWS.get(tv);
      if (tv != null && state != null) apply(tv, state);
      }
    }});
  }

  /**
   * Weak references keep this entry from holding the block and layout alive. removal happens only
   * while both are still reachable, and errors are ignored.
   */
  private static final class BlueprintOwner {
    final BlueprintTimeAccess access; final WeakReference<Object> block, layout;
    BlueprintOwner(BlueprintTimeAccess access, Object block, Object layout) {
      this.access=access; this.block=new WeakReference<>(block); this.layout=new WeakReference<>(layout);
    }
    void remove() { try { if (block.get()!=null && layout.get()!=null) access.remove(block.get(), layout.get()); } catch (Throwable ignored) {} }
  }

  /**
   * Adds nothing to MessageTimeLabel; it is the per-label record stored in VIEWS.
   */
  private static final class State extends MessageTimeLabel {
    State(long seconds, TextView current) { super(seconds, current); }
  }
}
