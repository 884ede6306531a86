package cn.zennozo.support.runtime.android.libmewchan.rtti;

import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ties an object to its single Handle and keeps a per-object retain count.
 */
public class Placeholder {
	/**
	 * Keyed weakly by the object itself through its identity, so two equal objects get placeholders
	 * of their own and the entry goes once the object is unreachable.
	 */
	private static Map<Object, Placeholder> caches = new MapMaker().weakKeys().makeMap();

	/**
	 * Holds strong references to the objects it counts, so a retained object stays reachable while
	 * its entry remains.
	 */
	private static Map<Object, Integer> retainedObjects = new IdentityHashMap<Object, Integer>();
	private static Lock weakLock = new ReentrantLock();
	private static Lock retainLock = new ReentrantLock();

	public static Placeholder getPlaceholder (Object object) {
		weakLock.lock();
		// The identity map takes no null key, so a null object's placeholder is never cached.
		Placeholder placeholder = object != null ? caches.get(object) : null;

		// The lookup and the creation are done under one lock, so an object gets one placeholder.
		if (placeholder == null)
			placeholder = new Placeholder(object);
		weakLock.unlock();

		placeholder.retain();
		// The retain above is balanced by the next autorelease drain, which calls release through
		// the handle.
		placeholder.handle.autorelease();

		return placeholder;
	}

	private Handle handle;
	private WeakReference<Object> objectWeakReference;

	public Placeholder (Object object) {
		// The handle is created first because it keeps only a weak reference back to this
		// placeholder.
		handle = new Handle(this);

		weakLock.lock();
		if (object != null)
			caches.put(object, this);
		weakLock.unlock();
		objectWeakReference = new WeakReference<Object>(object);
	}

	public Handle getHandle () {
		return handle;
	}

	public Object getObject () {
		return objectWeakReference.get();
	}

	public void retain () {
		retainLock.lock();
		Object object = getObject();

		if (object != null) {
			int count = 0;

			if (retainedObjects.containsKey(object))
				count = retainedObjects.get(object);

			retainedObjects.put(object, count + 1);
		}

		handle.refresh();
		retainLock.unlock();
	}

	public void release () {
		retainLock.lock();
		Object object = getObject();

		if (object != null) {
			int count = 0;

			if (retainedObjects.containsKey(object))
				count = retainedObjects.get(object);

			// The entry is removed when its last retain is released. For example, one retain moves
			// the count from 0 to 1, and the release that follows removes the entry.
			if (count <= 1)
				retainedObjects.remove(object);
			else
				retainedObjects.put(object, count - 1);
		}

		retainLock.unlock();
	}

	@Override
	protected void finalize () throws Throwable {
		handle.onPlaceholderDestroyed();
		super.finalize();
	}

	// weakly holds an object, comparing wrappers by the identity of the held object
	static class HashWrapper {
		static Method hashCodeMethod;

		static {
			try {
				hashCodeMethod = Object.class.getMethod("hashCode");
			} catch (NoSuchMethodException e) {
			}
		}

		private WeakReference<Object> objectWeakReference;
		private int hashCode;

		public HashWrapper (Object object) {
			objectWeakReference = new WeakReference<Object>(object);
			try {
				// Invokes Object.hashCode reflectively, so any override on the object's class is
				// still used.
				hashCode = TypeSolution.castInteger(hashCodeMethod.invoke(object));
			} catch (IllegalAccessException | InvocationTargetException e) {
			}
		}

		@Override
		public int hashCode () {
			return hashCode;
		}

		@Override
		public boolean equals (Object object) {
			return object == this || (object instanceof HashWrapper && ((HashWrapper)object).objectWeakReference.get() == objectWeakReference.get());
		}

		public Object getObject () {
			return objectWeakReference.get();
		}
	}
}
