/*
 * Adds a "mark conversation read" swipe action to the host app's conversation feed, with a
 * settings row that turns it on per account and per swipe direction. install loads the host
 * classes and hooks the swipe-settings activity so a cloned action entry is appended and its
 * checkbox rows are rebound. It also records every SwipeViewHelper instance and starts a
 * background thread that scans dex entries for the single binder class that has both left and
 * right binding methods. Selections are stored in shared preferences under "account:direction"
 * keys. On each bind, decorate gives the swipe view its icon, label, click handler and a proxy
 * action handler that calls ConversationReadService.mark between START and END status callbacks.
 */
package com.obrivia.feishuantirecall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class ConversationSwipeRead {
	private static final String PREFS = "feishukit_conversation_swipe";
	private static final String LABEL = "\u6807\u4e3a\u5df2\u8bfb";
	private static final String ROOT = "com.ss.android.lark.feed.";

	/**
	 * Set in install before any hook that reads them can fire. volatile because binding and
	 * decorate read them from the scanner thread and from hook callbacks.
	 */
	private static volatile Class<?> baseView;
	private static volatile Class<?> cardType;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Maps each cloned action object to the Settings of the activity that appended it. Every hook
	 * tells the added action apart from native ones by membership in this map, and weak keys let
	 * entries go away with the action list.
	 */
	private static final Map<Object, Settings> CUSTOM = Collections.synchronizedMap(new WeakHashMap<Object, Settings>());
	/**
	 * Weak set of every constructed helper. A set backed by WeakHashMap is not thread-safe, so
	 * every access locks on the set itself.
	 */
	private static final Set<Object> HELPERS = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	static void install(final ClassLoader loader) {
		try {
			// A failure here is only logged, so the swipe UI still installs even though marking
			// would then fail.
			ConversationReadService.install(loader);
		} catch (Throwable error) {
			Diag.once("[fucklark] conversation-read service unavailable: " + error);
		}
		try {
			baseView = loader.loadClass(ROOT + "shared.page.swipe.BaseFeedSwipeActionView");
			cardType = loader.loadClass(ROOT + "app.entity.UIFeedCard");
			// If any class load or hook in this block throws, the remaining steps are skipped and
			// the failure is logged once.
			installSettings(loader);
			Class<?> helper = loader.loadClass(ROOT + "shared.page.binder2.SwipeViewHelper");
			for (Constructor<?> constructor : helper.getDeclaredConstructors()) {
				ConversationSwipeHooks.hook(constructor, new ConversationSwipeHooks.Callback() {
					@Override void after(ConversationSwipeHooks.Param param) {
						synchronized (HELPERS) {
							HELPERS.add(param.thisObject);
						}
					}
				});
			}
			// Walking every dex entry is slow, so it runs on a daemon thread. The binder hooks are
			// installed only after the scan finds exactly one candidate.
			Thread scanner = new Thread(new Runnable() {
				@Override public void run() {
					try {
						installBinder(findBinder(loader));
					} catch (Throwable error) {
						Diag.once("[fucklark] conversation swipe discovery failed: " + error);
					}
				}
			}, "conversation-swipe-anchor");
			scanner.setDaemon(true);
			scanner.start();
		} catch (Throwable error) {
			Diag.once("[fucklark] conversation swipe settings unavailable: " + error);
		}
	}

	private static void installSettings(final ClassLoader loader) throws Throwable {
		final Class<?> activity = loader.loadClass(ROOT + "app.setting.swipe.FeedSwipeSettingDetailActivity");
		final Class<?> actionType = loader.loadClass(ROOT + "app.setting.swipe.actions.SwipeAction");
		Method create = activity.getDeclaredMethod("onCreate", Bundle.class);
		ConversationSwipeHooks.hook(create, new ConversationSwipeHooks.Callback() {
			@Override @SuppressWarnings("unchecked")
			void before(ConversationSwipeHooks.Param param) throws Throwable {
				// Before onCreate, look for the List field whose first element is a SwipeAction.
				// Null or empty lists are skipped because their element type can't be checked.
				for (Field field : activity.getDeclaredFields()) {
					if (!List.class.isAssignableFrom(field.getType())) continue;
					field.setAccessible(true);
					Object value = field.get(param.thisObject);
					if (!(value instanceof List) || ((List<?>) value).isEmpty()
							|| !actionType.isInstance(((List<?>) value).get(0))) continue;
					List<Object> actions = (List<Object>) value;
					// If the list already holds a custom entry, for example when the same list
					// object is reused, return so no second row is added.
					for (Object action : actions) if (CUSTOM.containsKey(action)) return;
					Object original = null;
					// Picks the native action whose zero-argument enum getter returns
					// MARK_OR_CLEAR_UNREAD. The loop does not break, so the last match wins.
					for (Object action : actions) {
						for (Method method : action.getClass().getDeclaredMethods()) {
							if (method.getParameterTypes().length == 0 && method.getReturnType().isEnum()) {
								method.setAccessible(true);
								if ("MARK_OR_CLEAR_UNREAD".equals(String.valueOf(method.invoke(action)))) original = action;
							}
						}
					}
					if (original == null) throw new NoSuchMethodException("没有原生滑动动作样式");
					// The clone uses the same class's no-argument constructor so the row renders
					// like the native one. The presentation hooks then change label, icon and type
					// only for instances in CUSTOM.
					Constructor<?> constructor = original.getClass().getDeclaredConstructor();
					constructor.setAccessible(true);
					Object custom = constructor.newInstance();
					Settings state = new Settings((Activity) param.thisObject, actions);
					CUSTOM.put(custom, state);
					installActionPresentation(custom.getClass());
					actions.add(custom);
					Diag.w("\u4f1a\u8bdd\u6ed1\u52a8: \u5df2\u8ffd\u52a0\u6807\u4e3a\u5df2\u8bfb\u9009\u9879 direction=" + state.direction);
					return;
				}
			}
		});

		Class<?> adapter = loader.loadClass("androidx.recyclerview.widget.RecyclerView$Adapter");
		Class<?> holder = loader.loadClass("androidx.recyclerview.widget.RecyclerView$ViewHolder");
		// Each matched settings-row binder is hooked. Its args[0] is the view holder and args[1]
		// the row position, which is checked against the live action list before use.
		for (final Method method : ConversationSwipeSettingsDiscovery.find(activity, adapter, holder)) {
			Diag.once("[fucklark] conversation-read settings binder matched: " + method.toGenericString());
			ConversationSwipeHooks.hook(method, new ConversationSwipeHooks.Callback() {
				@Override void after(ConversationSwipeHooks.Param param) throws Throwable {
					Settings state = stateForAdapter(param.thisObject);
					if (state == null) return;
					int index = (Integer) param.args[1];
					List<Object> actions = state.actions.get();
					if (actions == null || index < 0 || index >= actions.size()) return;
					View root = itemView(param.args[0]);
					if (root == null) return;
					View check = checkbox(root);
					if (check == null) return;
					boolean custom = CUSTOM.containsKey(actions.get(index));
					// The custom row shows the stored selection. For direction 1, native rows are
					// shown unchecked while the custom one is selected, so only one right-swipe
					// choice looks active. Direction 0 leaves native rows as they are.
					if (custom) {
						checked(check, selected(state.account, state.direction));
						Diag.once("[fucklark] conversation-read settings row bound direction=" + state.direction);
					} else if (state.direction == 1
							&& selected(state.account, 1)) {
						checked(check, false);
					}
					// The current listener is read by reflection, and a SettingsClick from an
					// earlier bind is unwrapped, so rebinding never nests wrappers.
					View.OnClickListener original = listener(check);
					if (original instanceof SettingsClick) original = ((SettingsClick) original).original;
					check.setOnClickListener(new SettingsClick(state, param.thisObject, original, custom));
				}
			});
		}
	}

	/**
	 * Hooks every non-static, zero-argument method of the action class by return type. String
	 * returns LABEL, a Drawable return gets a green icon scaled by screen density, and an enum
	 * return gets UNKNOWN_ACTION_TYPE. Only instances in CUSTOM are overridden; calls on native
	 * instances run normally.
	 */
	private static void installActionPresentation(Class<?> type) {
		for (final Method method : type.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) continue;
			if (method.getReturnType() == String.class) {
				ConversationSwipeHooks.hook(method, new ConversationSwipeHooks.Callback() {
					@Override void before(ConversationSwipeHooks.Param param) {
						if (CUSTOM.containsKey(param.thisObject)) param.result(LABEL);
					}
				});
			} else if (Drawable.class.isAssignableFrom(method.getReturnType())) {
				ConversationSwipeHooks.hook(method, new ConversationSwipeHooks.Callback() {
					@Override void before(ConversationSwipeHooks.Param param) {
						Settings state = CUSTOM.get(param.thisObject);
						Activity activity = state == null ? null : state.activity.get();
						// If the activity has already been collected, the original drawable is
						// kept.
						if (activity == null) return;
						param.result(new ReadReceiptDrawable(Color.rgb(45, 138, 95),
								activity.getResources().getDisplayMetrics().density));
					}
				});
			} else if (method.getReturnType().isEnum()) {
				// Enums without an UNKNOWN_ACTION_TYPE field make getField throw, so that method
				// is left unhooked.
				final Object unknown;
				try {
					unknown = method.getReturnType().getField("UNKNOWN_ACTION_TYPE").get(null);
				} catch (Exception ignored) {
					continue;
				}
				ConversationSwipeHooks.hook(method, new ConversationSwipeHooks.Callback() {
					@Override void before(ConversationSwipeHooks.Param param) {
						if (CUSTOM.containsKey(param.thisObject)) param.result(unknown);
					}
				});
			}
		}
	}

	/**
	 * Walks the class loader chain. For each BaseDexClassLoader it reads
	 * pathList.dexElements[].dexFile and collects top-level class names in the binder2 package.
	 * LinkedHashSet keeps scan order and drops names seen through more than one loader.
	 */
	static Class<?> findBinder(ClassLoader loader) throws Throwable {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		Class<?> dexLoader = Class.forName("dalvik.system.BaseDexClassLoader");
		Field pathList = dexLoader.getDeclaredField("pathList");
		pathList.setAccessible(true);
		for (ClassLoader current = loader; current != null; current = current.getParent()) {
			if (!dexLoader.isInstance(current)) continue;
			Object paths = pathList.get(current);
			Field elements = paths.getClass().getDeclaredField("dexElements");
			elements.setAccessible(true);
			for (Object element : (Object[]) elements.get(paths)) {
				Field file = element.getClass().getDeclaredField("dexFile");
				file.setAccessible(true);
				Object dex = file.get(element);
				if (dex == null) continue;
				Enumeration<?> entries = (Enumeration<?>) dex.getClass().getMethod("entries").invoke(dex);
				while (entries.hasMoreElements()) {
					String name = String.valueOf(entries.nextElement());
					if (name.startsWith(ROOT + "shared.page.binder2.") && name.indexOf('$') < 0) names.add(name);
				}
			}
		}
		Class<?> found = null;
		for (String name : names) {
			try {
				// Loads each candidate without running its static initializer. A second class with
				// both bindings throws instead of guessing, and finding none throws too.
				Class<?> candidate = Class.forName(name, false, loader);
				Method left = binding(candidate, false);
				Method right = binding(candidate, true);
				if (left == null || right == null) continue;
				if (found != null) {
					throw new IllegalStateException("会话滑动绑定候选不唯一");
				}
				found = candidate;
			} catch (LinkageError ignored) {
				Diag.w("会话滑动: 跳过不可加载类 " + name);
			}
		}
		if (found == null) throw new NoSuchMethodException("会话滑动绑定候选为空");
		return found;
	}

	/**
	 * The left binding takes four parameters starting with the card type and returns a List. The
	 * right binding takes five, starting with the card type and ending with the base swipe view,
	 * and returns void. More than one match returns null, so an ambiguous class counts as no
	 * match.
	 */
	private static Method binding(Class<?> type, boolean right) {
		Method found = null;
		for (Method method : type.getDeclaredMethods()) {
			if (method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) continue;
			Class<?>[] args = method.getParameterTypes();
			if (args.length != (right ? 5 : 4) || args[0] != cardType) continue;
			if (right ? method.getReturnType() != void.class || args[4] != baseView
					: !List.class.isAssignableFrom(method.getReturnType())) continue;
			if (found != null) return null;
			method.setAccessible(true);
			found = method;
		}
		return found;
	}

	private static void installBinder(final Class<?> binder) {
		ConversationSwipeHooks.hook(binding(binder, false), new ConversationSwipeHooks.Callback() {
			@Override @SuppressWarnings("unchecked")
			void after(ConversationSwipeHooks.Param param) throws Throwable {
				// After the left binding, its result holds the native action views. The added view
				// is expected at the container child right after them: with 2 native views it is
				// child 2.
				Object card = param.args[0];
				if (!(param.result() instanceof List)) return;
				ViewGroup parent = null;
				// Exactly one ViewGroup field is expected in the binder; a second one throws.
				for (Field field : binder.getDeclaredFields()) {
					if (!ViewGroup.class.isAssignableFrom(field.getType())) continue;
					field.setAccessible(true);
					if (parent != null) throw new IllegalStateException("滑动容器不唯一");
					parent = (ViewGroup) field.get(param.thisObject);
				}
				if (parent == null) return;
				List<?> nativeViews = (List<?>) param.result();
				View custom = parent.getChildAt(nativeViews.size());
				// Left swipe is added only for CHAT cards, and only when direction 0 is selected
				// for the current account. Otherwise a view added by an earlier bind is removed.
				if (!selected(RecallMessages.account(), 0) || !isChat(card)) {
					if (custom != null) parent.removeView(custom);
					return;
				}
				if (custom == null) {
					// A missing view is created by the binder's first zero-argument method that
					// returns the base swipe view, then appended with wrap-content width and full
					// height.
					for (Method method : binder.getDeclaredMethods()) {
						if (method.getParameterTypes().length == 0 && method.getReturnType() == baseView) {
							method.setAccessible(true);
							custom = (View) method.invoke(param.thisObject);
							break;
						}
					}
					if (custom == null) return;
					parent.addView(custom, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				decorate(custom, card, param.args[3], false);
				// Returns a copy of the native list plus the added view so the caller treats it as
				// one more action. The container is measured again first so its size includes the
				// new child.
				List<Object> views = new ArrayList<Object>(nativeViews);
				views.add(custom);
				// Largest size a MeasureSpec can carry.
				int maxSize = (1 << 30) - 1;
				parent.measure(View.MeasureSpec.makeMeasureSpec(maxSize, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(maxSize, View.MeasureSpec.AT_MOST));
				param.result(views);
			}
		});
		// The right binding decorates the native view passed as args[4], replacing its action only
		// when direction 1 is selected and the card is a chat.
		ConversationSwipeHooks.hook(binding(binder, true), new ConversationSwipeHooks.Callback() {
			@Override void after(ConversationSwipeHooks.Param param) throws Throwable {
				if (!selected(RecallMessages.account(), 1)
						|| !isChat(param.args[0])) return;
				decorate((View) param.args[4], param.args[0], param.args[3], true);
			}
		});
		Diag.once("[fucklark] conversation swipe matched: " + binder.getName());
	}

	/**
	 * args[3] from either binding is the status listener passed through to status. The first
	 * public method taking (Drawable, String, int) sets icon, label and background colour.
	 */
	private static void decorate(View view, Object card, final Object status, boolean right) throws Throwable {
		final ClassLoader loader = card.getClass().getClassLoader();
        Drawable icon = new ReadReceiptDrawable(Color.WHITE,
                view.getResources().getDisplayMetrics().density);
		for (Method method : baseView.getMethods()) {
			Class<?>[] args = method.getParameterTypes();
			if (args.length == 3 && args[0] == Drawable.class && args[1] == String.class && args[2] == int.class) {
				method.invoke(view, icon, LABEL, Color.rgb(45, 138, 95));
				break;
			}
		}

		// The account and chat id are taken at bind time. trigger refuses to run once the current
		// account differs.
		final String account = RecallMessages.account();
		final String chat = String.valueOf(card.getClass().getMethod("getId").invoke(card));
		final String eventName = right ? "RIGHT_SWIPE_SHORT" : "LEFT_SWIPE";
		final Object event = enumValue(loader, ROOT + "export.feedcard.action.FeedActionEvent", eventName);
		// Sends START, asks the service to mark the chat read, then sends END right after mark
		// returns. The completion callback only shows the returned message. A status failure is
		// logged and does not stop the marking.
		final Runnable trigger = new Runnable() {
			@Override public void run() {
				if (!account.equals(RecallMessages.account())) {
					notice("账号已变化，请重新滑动会话");
					return;
				}
				try {
					status(status, card, event, "START");
				} catch (Throwable error) {
					Diag.w("会话已读: 开始状态通知失败 " + error);
				}
				ConversationReadService.mark(chat, new ConversationReadService.Completion() {
					@Override public void done(boolean success, String message) {
						notice(message);
					}
				});
				try {
					status(status, card, event, "END");
				} catch (Throwable error) {
					Diag.w("会话已读: 结束状态通知失败 " + error);
				}
			}
		};
		// A tap and any three-argument handler call whose first argument is a card both run the
		// same trigger.
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View ignored) { trigger.run(); }
		});
		Method setter = baseView.getMethod("setFeedActionHandler", baseView.getMethod("getFeedActionHandler").getReturnType());
		Class<?> handler = setter.getParameterTypes()[0];
		// The proxy answers Object methods itself so the host can store and compare it. Every
		// other call returns null.
		setter.invoke(view, Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[] {handler}, new InvocationHandler() {
			@Override public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
				if (args != null && args.length == 3 && cardType.isInstance(args[0])) trigger.run();
				return null;
			}
		}));
	}

	/**
	 * Calls the first public listener method whose four parameter types accept (card, CLEAR_UNREAD
	 * action, status, event). If none matches, nothing happens.
	 */
	private static void status(Object listener, Object card, Object event, String name) throws Throwable {
		ClassLoader loader = card.getClass().getClassLoader();
		Object action = enumValue(loader, ROOT + "export.feedcard.action.FeedActionType", "CLEAR_UNREAD");
		Object status = enumValue(loader, ROOT + "export.feedcard.action.FeedActionStatus", name);
		for (Method method : listener.getClass().getMethods()) {
			Class<?>[] args = method.getParameterTypes();
			if (args.length == 4 && args[0].isInstance(card) && args[1].isInstance(action)
					&& args[2].isInstance(status) && args[3].isInstance(event)) {
				method.setAccessible(true);
				method.invoke(listener, card, action, status, event);
				return;
			}
		}
	}

	private static boolean isChat(Object card) throws Exception {
		return "CHAT".equals(String.valueOf(card.getClass().getMethod("getType").invoke(card)));
	}

	private static Object enumValue(ClassLoader loader, String type, String value) throws Exception {
		return loader.loadClass(type).getField(value).get(null);
	}

	/**
	 * Takes the adapter's first Activity field and returns the Settings created by that activity.
	 * Iterating the values of a synchronized map requires holding its lock.
	 */
	private static Settings stateForAdapter(Object adapter) throws Exception {
		Activity owner = null;
		for (Field field : adapter.getClass().getDeclaredFields()) {
			if (!Activity.class.isAssignableFrom(field.getType())) continue;
			field.setAccessible(true);
			owner = (Activity) field.get(adapter);
			break;
		}
		if (owner == null) return null;
		synchronized (CUSTOM) {
			for (Settings value : CUSTOM.values()) if (value.activity.get() == owner) return value;
		}
		return null;
	}

	private static View itemView(Object holder) throws Exception {
		return (View) holder.getClass().getField("itemView").get(holder);
	}

	/**
	 * Depth-first search that checks the view itself before its children. It returns the first
	 * view that has a boolean isChecked and a setChecked(boolean).
	 */
	private static View checkbox(View root) {
		try {
			if (root.getClass().getMethod("isChecked").getReturnType() == boolean.class) {
				root.getClass().getMethod("setChecked", boolean.class);
				return root;
			}
		} catch (NoSuchMethodException ignored) {}
		if (!(root instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = checkbox(group.getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static void checked(View view, boolean value) throws Exception {
		view.getClass().getMethod("setChecked", boolean.class).invoke(view, value);
	}

	/**
	 * Reads the platform View's private mListenerInfo.mOnClickListener. Returns null when the view
	 * has never had listener info.
	 */
	private static View.OnClickListener listener(View view) throws Exception {
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object value = info.get(view);
		if (value == null) return null;
		Field click = value.getClass().getDeclaredField("mOnClickListener");
		click.setAccessible(true);
		return (View.OnClickListener) click.get(value);
	}

	/**
	 * Returns false when there is no context, the account is null or empty, or nothing is stored.
	 * Account "a1" with direction 1 reads key "a1:1".
	 */
	private static boolean selected(String account, int direction) {
		Context context = Config.appContextForSync();
		return context != null && account != null && !account.isEmpty()
				&& context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(account + ":" + direction, false);
	}

	/**
	 * apply writes to disk asynchronously. The helpers are then refreshed: an object decoded from
	 * an empty byte array is passed to onChanged of each Observer field of every recorded helper.
	 */
	private static void save(String account, int direction, boolean value) throws Throwable {
		Context context = Config.appContextForSync();
		if (context == null) throw new IllegalStateException("Application 尚未就绪");
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(account + ":" + direction, value).apply();
		Object adapter = baseView.getClassLoader()
				.loadClass("com.bytedance.lark.pb.feed.v1.FeedSlideActionSetting")
				.getField("ADAPTER").get(null);
		Object empty = adapter.getClass().getMethod("decode", byte[].class).invoke(adapter, (Object) new byte[0]);
		List<Object> helpers;
		// Takes a snapshot under the lock, so observer callbacks run without holding it and can't
		// change the set mid-iteration.
		synchronized (HELPERS) { helpers = new ArrayList<Object>(HELPERS); }
		for (Object helper : helpers) {
			for (Field field : helper.getClass().getDeclaredFields()) {
				if (!"androidx.lifecycle.Observer".equals(field.getType().getName())) continue;
				field.setAccessible(true);
				Object observer = field.get(helper);
				if (observer == null) continue;
				Method changed = observer.getClass().getMethod("onChanged", Object.class);
				changed.setAccessible(true);
				changed.invoke(observer, empty);
			}
		}
	}

	/**
	 * Proxy equals and hashCode use identity; toString and any other Object method return a fixed
	 * name.
	 */
	private static Object objectMethod(Object self, Method method, Object[] args) {
		if ("equals".equals(method.getName())) return args != null && args.length == 1 && self == args[0];
		if ("hashCode".equals(method.getName())) return System.identityHashCode(self);
		return "FeishuKitConversationRead";
	}

	/**
	 * Posts to the main looper because callers may run on the scanner thread, a hook thread or a
	 * service callback.
	 */
	private static void notice(final String message) {
		MAIN.post(new Runnable() {
			@Override public void run() {
				Context context = Config.appContextForSync();
				if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private ConversationSwipeRead() {}

	/**
	 * Snapshot taken at activity onCreate: the current account and the direction from intent extra
	 * "key_setting_type", defaulting to 0. Weak references stop the map from keeping the activity
	 * or the list alive.
	 */
	private static final class Settings {
		final WeakReference<Activity> activity;
		final WeakReference<List<Object>> actions;
		final String account;
		final int direction;
		Settings(Activity activity, List<Object> actions) {
			this.activity = new WeakReference<Activity>(activity);
			this.actions = new WeakReference<List<Object>>(actions);
			account = RecallMessages.account();
			direction = activity.getIntent().getIntExtra("key_setting_type", 0);
		}
	}

	/**
	 * A click on the custom row flips its stored flag. A click on a native row with direction 1
	 * clears the custom flag first, then runs the original listener. In both cases the adapter is
	 * notified so every row rebinds.
	 */
	private static final class SettingsClick implements View.OnClickListener {
		final Settings state;
		final Object adapter;
		final View.OnClickListener original;
		final boolean custom;
		SettingsClick(Settings state, Object adapter, View.OnClickListener original, boolean custom) {
			this.state = state;
			this.adapter = adapter;
			this.original = original;
			this.custom = custom;
		}
		@Override public void onClick(View view) {
			try {
				// Refuses to save when the account has changed since the activity opened or was
				// empty, since the key would then belong to the wrong account.
				if (!state.account.equals(RecallMessages.account()) || state.account.isEmpty()) {
					notice("账号已变化，请重新打开滑动设置");
					return;
				}
				if (custom) {
					boolean enabled = !selected(state.account, state.direction);
					save(state.account, state.direction, enabled);
					checked(view, enabled);
				} else {
					if (state.direction == 1) {
						save(state.account, 1, false);
					}
					if (original != null) original.onClick(view);
				}
				adapter.getClass().getMethod("notifyDataSetChanged").invoke(adapter);
			} catch (Throwable error) {
				Diag.once("[fucklark] conversation swipe selection failed: " + AntiRecall.describe(error));
				notice("滑动设置保存失败，请重新打开后重试");
			}
		}
	}
}
