/*
 * Runs the main-thread side of the runtime: name registries for Methods and Functions, scheduling
 * of actions onto the main Looper, and an autorelease pool of handles. A Timer started when the
 * class loads posts a message to the main Looper every 100 ms. The handler then drains the pool on
 * the main thread, calling release once per queued entry. This balances the retain taken by each
 * lookup in Placeholder.getPlaceholder, so a looked-up object stays referenced until the next
 * drain.
 */
package cn.zennozo.support.runtime.android.libmewchan.rtti;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewchan.core.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class MainThread {
	// interval in milliseconds between autorelease pool drains
	private static final int AUTORELEASE_INTERVAL = 100;

	private static Map<String, Method> methods = new HashMap<String, Method>();
	private static Map<String, Function> functions = new HashMap<String, Function>();

	private static Queue<Handle> autoreleasePool = new LinkedList<Handle>();
	private static Timer autoreleaseTimer = new Timer();

	static {
		// Fixed-rate ticks run on the Timer's own thread, so each tick only posts an empty message
		// to a Handler bound to the main Looper, and the releases happen on the main thread.
		autoreleaseTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run () {
				new AutoreleaseHandler().sendEmptyMessage(0);
			}
		}, MainThread.AUTORELEASE_INTERVAL, MainThread.AUTORELEASE_INTERVAL);
	}

	public static void installMethod (String name, Method method, boolean skipInstalled) {
		// A name that is already taken is left unchanged when skipInstalled is true; otherwise it
		// raises an Error.
		if (!methods.containsKey(name))
			methods.put(name, method);
		else if (!skipInstalled)
			throw new Error("Method has already been installed with name: " + name);
	}

	public static void importFunction (String name, Function function) {
		// Unlike installMethod, a duplicate name always raises an Error.
		if (functions.containsKey(name))
			throw new Error("Function has already been imported with name: " + name);

		functions.put(name, function);
	}

	/**
	 * Returns null for a name that was never imported.
	 */
	public static Function getFunction (String name) {
		return functions.get(name);
	}

	public static Method getMethod (String name) {
		return methods.get(name);
	}

	public static void schedule (cn.zennozo.support.runtime.android.libmewchan.core.Thread.Action action) {
		// Each call creates a new Handler bound to the main Looper, which runs the action there
		// once; delayed is in milliseconds.
		new ActionHandler(action).sendEmptyMessage(0);
	}

	public static void schedule (cn.zennozo.support.runtime.android.libmewchan.core.Thread.Action action, long delayed) {
		new ActionHandler(action).sendEmptyMessageDelayed(0, delayed);
	}

	/**
	 * Handle.autorelease calls this only on the main thread, the same thread that drains the pool.
	 */
	public static void autorelease (Handle handle) {
		autoreleasePool.add(handle);
	}

	private static class AutoreleaseHandler extends Handler {
		public AutoreleaseHandler () {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage (Message message) {
			// The pool is copied and cleared before anything is released, so handles added during
			// the loop wait for the next drain. An object looked up twice in one interval is
			// queued twice and released twice.
			List<Handle> handles = new ArrayList<Handle>(autoreleasePool);
			autoreleasePool.clear();

			for (Handle handle : handles)
				handle.release();
		}
	}

	private static class ActionHandler extends Handler {
		private cn.zennozo.support.runtime.android.libmewchan.core.Thread.Action action;

		public ActionHandler (cn.zennozo.support.runtime.android.libmewchan.core.Thread.Action action) {
			super(Looper.getMainLooper());
			this.action = action;
		}

		@Override
		public void handleMessage (Message message) {
			action.act();
		}
	}
}
