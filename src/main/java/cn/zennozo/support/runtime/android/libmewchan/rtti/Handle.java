/*
 * Gives Java objects a string identity that a script side can hold, and converts values between
 * Java and a JSON-like form of maps, lists and boxed primitives. Each Handle belongs to one
 * Placeholder, gets a random UUID and is entered in a static weak cache under that UUID. That lets
 * jsonize emit {"!javaObject": true, "handle": uuid} and lets javaize turn such a map back into
 * the object. Every thread that obtains a handle is recorded, and when the handle or its
 * placeholder is finalized, each of those threads is sent "java.finalizeObject" with the UUID.
 */
package cn.zennozo.support.runtime.android.libmewchan.rtti;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewchan.core.WrappedFunction;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Handle {
	// cache of all handles, also changed by the finalizer thread
	private static Map<String, WeakReference<Handle>> caches = Collections.synchronizedMap(new HashMap<String, WeakReference<Handle>>());
	/**
	 * Cleared when the handle is destroyed; while false, getUUID, getObject and jsonize give null
	 * and both getHandle lookups return null. Placeholder.retain sets it back through refresh.
	 */
	private boolean alive = true;
	private String uuid;
	/**
	 * Weak, because the placeholder holds this handle strongly; a strong link back would keep the
	 * placeholder and its object from being collected.
	 */
	private WeakReference<Placeholder> placeholderWeakReference;
	/**
	 * Threads that obtained this handle through getHandle; onPlaceholderDestroyed sends the
	 * destroy notice to each of them.
	 */
	private Set<Thread> threads;

	public static Handle getHandle (Thread thread, Object object) {
		// Placeholder.getPlaceholder reuses or creates the object's placeholder, retains it and
		// queues an autorelease for the current thread, so this must run on the main thread or a
		// libmewchan core Thread.
		Handle handle = Placeholder.getPlaceholder(object).getHandle();
		if (handle.alive)
			handle.threads.add(thread);
		else
			handle = null;

		return handle;
	}

	public static Handle getHandle (Thread thread, String uuid) {
		Handle handle = null;
		WeakReference<Handle> reference = caches.get(uuid);

		if (reference != null) {
			// A handle that was collected or marked dead gives null, so the UUID of a destroyed
			// object no longer resolves.
			handle = reference.get();
			if (handle != null && handle.alive)
				handle.threads.add(thread);
			else
				handle = null;
		}

		return handle;
	}

	public static Object jsonize (final Thread thread, Object object) {
		if (object == null)
			object = null;
		else if (object instanceof Boolean
			|| object instanceof Character
			|| object instanceof Short
			|| object instanceof Integer
			|| object instanceof Long
			|| object instanceof Float
			|| object instanceof Double
			|| object instanceof String) {
			// no jsonizing needed
		}
		else if (object.getClass().isArray() || object instanceof Collection) {
			// Each element is converted recursively through CollectionSolution.map, so nested
			// lists and maps are walked to any depth.
			object = CollectionSolution.map(object, new CollectionSolution.MapFunctor() {
				@Override
				public Object convert (Object element, int index, Object collection) {
					return jsonize(thread, element);
				}
			});
		}
		else if (object instanceof Map) {
			// Keys are taken as strings and only the values are converted, into a new HashMap, so
			// the source map is not changed.
			Map<String, Object> map = TypeSolution.cast(object);
			Map<String, Object> result = new HashMap<String, Object>();

			for (String key : map.keySet())
				result.put(key, jsonize(thread, map.get(key)));

			object = result;
		}
		else {
			// Any other object is replaced by its handle's form, which also registers this thread
			// for the destroy notice; a dead handle gives null.
			Handle handle = getHandle(thread, object);

			if (handle != null)
				object = handle.jsonize(thread);
			else
				object = null;
		}

		return object;
	}

	public static Object javaize (final Thread thread, Object object) {
		if (object == null)
			object = null;

		else if (object instanceof Boolean
			|| object instanceof Character
			|| object instanceof Short
			|| object instanceof Integer
			|| object instanceof Long
			|| object instanceof Float
			|| object instanceof Double
			|| object instanceof String) {
			// no java"ize"ing needed
		}
		else if (object.getClass().isArray() || object instanceof Collection) {
			object = CollectionSolution.map(object, new CollectionSolution.MapFunctor() {
				@Override
				public Object convert (Object element, int index, Object collection) {
					return javaize(thread, element);
				}
			});
		}
		else if (object instanceof Map) {
			Map<String, Object> map = TypeSolution.cast(object);

			// A map whose "!javaObject" is true is resolved by its "handle" UUID back to the live
			// object, or to null if that handle is gone. If the marker is present but not true,
			// the map is copied like any other, marker included.
			if (map.containsKey("!javaObject")) {
				Object marked = map.get("!javaObject");

				if (marked instanceof Boolean && (Boolean)marked) {
					Handle handle = getHandle(thread, (String)map.get("handle"));

					if (handle != null)
						object = handle.getObject();
					else
						object = null;

					return object;
				}
			}
			else if (map.containsKey("!jsFunction")) {
				object = new WrappedFunction(map.get("!jsFunction"), thread);
				return object;
			}

			Map<String, Object> result = new HashMap<String, Object>();

			for (String key : map.keySet())
				result.put(key, javaize(thread, map.get(key)));

			object = result;
		}

		return object;
	}

	public Handle (Placeholder placeholder) {
		placeholderWeakReference = new WeakReference<Placeholder>(placeholder);
		// The random UUID is the key under which javaize finds this handle again.
		uuid = UUID.randomUUID().toString();
		threads = new HashSet<Thread>();
		caches.put(uuid, new WeakReference<Handle>(this));
	}

	/**
	 * The handle is collected with its placeholder, so whichever is finalized first tells the
	 * threads that the object died. Then the handle is marked dead and its cache entry dropped.
	 */
	@Override
	protected void finalize () throws Throwable {
		onPlaceholderDestroyed();
		alive = false;
		caches.remove(uuid);

		super.finalize();
	}

	public String getUUID () {
		return alive ? uuid : null;
	}

	public Object getObject () {
		Object object = null;

		if (alive) {
			Placeholder placeholder = placeholderWeakReference.get();
			if (placeholder != null)
				object = placeholder.getObject();
		}

		return object;
	}

	/**
	 * Follows the static jsonize for the handle's own object, with two extra cases: a
	 * WrappedFunction becomes {"!jsFunction": id}, and any other non-container object becomes
	 * {"!javaObject": true, "handle": uuid}. For example, a list holding 1 and a view object
	 * yields a list holding 1 and a marker map that carries that view's own handle UUID.
	 */
	@SuppressWarnings("unchecked")
	private Object jsonize (final Thread thread) {
		Object object = null;

		if (alive) {
			object = getObject();

			if (object == null)
				object = null;
			else if (object instanceof Boolean
				|| object instanceof Character
				|| object instanceof Short
				|| object instanceof Integer
				|| object instanceof Long
				|| object instanceof Float
				|| object instanceof Double
				|| object instanceof String) {
				// no jsonizing needed
			}
			else if (object.getClass().isArray() || object instanceof Collection) {
				object = CollectionSolution.map(object, new CollectionSolution.MapFunctor() {
					@Override
					public Object convert (Object element, int index, Object collection) {
						return jsonize(thread, element);
					}
				});
			}
			else if (object instanceof Map) {
				Map<String, Object> map = TypeSolution.cast(object);
				Map<String, Object> result = new HashMap<String, Object>();

				for (String key : map.keySet())
					result.put(key, jsonize(thread, map.get(key)));

				object = result;
			}
			else if (object instanceof Function) {
				if (object instanceof WrappedFunction) {
					object = CollectionSolution.generateMap("!jsFunction", ((WrappedFunction)object).getFunctionID());
				}
			}
			else
				object = CollectionSolution.generateMap("!javaObject", true, "handle", uuid);
		}

		return object;
	}

	/**
	 * Placeholder.retain calls this, so a handle marked dead becomes alive again when its object
	 * is looked up again.
	 */
	public void refresh () {
		alive = true;
	}

	public void autorelease () {
		Thread thread = Thread.currentThread();
		// On the main thread the handle joins MainThread's pool; any other thread must be a
		// libmewchan core Thread, or the cast throws ClassCastException.
		if (thread.equals(Looper.getMainLooper().getThread())) {
			MainThread.autorelease(this);
		}
		else {
			((cn.zennozo.support.runtime.android.libmewchan.core.Thread)thread).autorelease(this);
		}
	}

	public void retain () {
		// Does nothing once the placeholder has been collected.
		Placeholder placeholder = placeholderWeakReference.get();
		if (placeholder != null)
			placeholder.retain();
	}

	public void release () {
		Placeholder placeholder = placeholderWeakReference.get();
		if (placeholder != null)
			placeholder.release();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	void onPlaceholderDestroyed () {
		// Only the first transition to dead clears the cache and sends "java.finalizeObject" with
		// the UUID to each thread that obtained this handle. Any thread of another kind raises an
		// Error.
		if (alive) {
			alive = false;
			caches.remove(uuid);

			// notify js environment that the object is destroyed
			for (Thread thread : threads) {
				Function function;

				if (thread instanceof cn.zennozo.support.runtime.android.libmewchan.core.Thread) {
					function = ((cn.zennozo.support.runtime.android.libmewchan.core.Thread)thread).getFunction("java.finalizeObject");
					function.invoke(CollectionSolution.generateList(uuid), null);
				}
				else if (thread.equals(Looper.getMainLooper().getThread())) {
					function = MainThread.getFunction("java.finalizeObject");
					function.invoke(CollectionSolution.generateList(uuid), null);
				}
				else
					throw new Error("Incorrect thread object");
			}
		}

		alive = false;
	}
}
