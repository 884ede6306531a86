/*
 * Exposes Java reflection to a script engine through named methods such as "java.getClass",
 * "java.invokeMethod" and "java.dispatch", which installOnThread installs on the main thread or a
 * telvenor thread. Each installed method turns its incoming arguments into Java values with
 * Handle.javaize, does the reflective work, and returns results through Handle.jsonize. To pick a
 * method or constructor overload, each argument is scored against the parameter types, then
 * converted. The static initializer registers the shared instance as a plugin, then on the main
 * thread starts the engine, pumps its loop every 50 ms, and runs any actions queued by
 * ensureReady. dispatch forwards a call to a target thread's "java.schedule" function, either
 * calling back or blocking until the result arrives.
 */
package cn.zennozo.support.runtime.android.libmewchan.rtti;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.core.Core;
import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewchan.core.Plugin;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.StorageSolution;
import cn.zennozo.support.runtime.android.libmewutil.StringSolution;
import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings("unused")
public class RTTI implements Plugin {

	/**
	 * Work to run once the engine has been started by the static initializer.
	 */
	public interface ReadyAction {
		public void act();
	}

	/**
	 * Both fields are guarded by the RTTI.class monitor; loaded switches to true exactly once, in
	 * the main-thread action of the static initializer.
	 */
	static private boolean loaded = false;
	/**
	 * Actions registered before loading; they are drained in FIFO order on the main thread.
	 */
	static private Queue<ReadyAction> readyActions = new LinkedList<ReadyAction>();

	/**
	 * Before loading, the action is queued and runs later on the main thread; after loading, it
	 * runs at once on the caller's thread. It is called outside the lock, so a long action never
	 * blocks other callers.
	 */
	static public void ensureReady(ReadyAction readyAction) {
		synchronized (RTTI.class) {
			if (loaded == false) {
				readyActions.add(readyAction);
				return;
			}
		}
		
		readyAction.act();
	}

	/**
	 * The scores of all arguments are summed and the highest total wins; INVALID rules a candidate
	 * out. For example, an Integer argument scores 10000 against Integer, 100 against Number and
	 * 50 against int, since int.class.isInstance is false for any object.
	 */
	static private final int INVALID = -1;
	static private final int UNKNOWN = 0;
	static private final int TYPE_POSSIBLE = 50;
	static private final int TYPE_INHERITED = 100;
	static private final int TYPE_MATCH = 10000;
	
	/**
	 * Returns how well one argument fits one parameter type. A null argument scores UNKNOWN (0),
	 * so it neither rules out a candidate nor favours one.
	 */
	static private int getArgumentScore(
		Object argument, 
		Class<?> parameterType
	) {
		int score = UNKNOWN;

		if (argument == null) {
			score = UNKNOWN;
		} else if (parameterType.equals(argument.getClass())) {
			score = TYPE_MATCH;
		} else if (parameterType.isInstance(argument)) {
			score = TYPE_INHERITED;
		} else if (
			argument instanceof Boolean ||
			argument instanceof Float ||
			argument instanceof Double ||
			argument instanceof Short ||
			argument instanceof Integer ||
			argument instanceof Long ||
			argument instanceof Character
		) {
			// Any of these seven boxed kinds can be converted to any of these boxed or primitive
			// types, so a Double argument fits an int parameter at score 50.
			if (
				parameterType.equals(Boolean.class) ||
				parameterType.equals(Float.class) ||
				parameterType.equals(Double.class) ||
				parameterType.equals(Short.class) ||
				parameterType.equals(Integer.class) ||
				parameterType.equals(Long.class) ||
				parameterType.equals(Character.class) ||
				parameterType.equals(boolean.class) ||
				parameterType.equals(float.class) ||
				parameterType.equals(double.class) ||
				parameterType.equals(short.class) ||
				parameterType.equals(int.class) ||
				parameterType.equals(long.class) ||
				parameterType.equals(char.class)
			) {
				score = TYPE_POSSIBLE;
			} else {
				score = INVALID;
			}
		} else if (
			(
				(argument instanceof List) ||
				(argument.getClass().isArray())
			) == false
		) {
			// An argument that is neither assignable, a listed boxed value, a List nor an array
			// has no conversion.
			score = INVALID;
		} else if (
			(
				TypeSolution.isSuperclass(parameterType, List.class) ||
				(parameterType.isArray())
			) == false
		) {
			// A List or array argument only fits a parameter that is a List type or an array.
			score = INVALID;
		} else {
			// Any list or array combination is possible; the element conversion happens later in
			// convertArgument.
			score = TYPE_POSSIBLE;
		}
		
		return score;
	}

	/**
	 * Applies the same rules as getArgumentScore, but returns the value actually passed. Values
	 * the parameter already accepts go through unchanged, boxed values are cast with TypeSolution,
	 * and lists or arrays are rebuilt with CollectionSolution.
	 */
	static private Object convertArgument(Object argument, Class<?> parameterType) {
		if (argument == null) {
			return null;
		} else if (parameterType.isInstance(argument)) {
			return argument;
		} else if (
			argument instanceof Boolean ||
			argument instanceof Float ||
			argument instanceof Double ||
			argument instanceof Short ||
			argument instanceof Integer ||
			argument instanceof Long ||
			argument instanceof Character
		) {
			if (
				parameterType.equals(Boolean.class) ||
				parameterType.equals(boolean.class)
			) {
				return TypeSolution.castBoolean(argument);
			} else if (
				parameterType.equals(Float.class) ||
				parameterType.equals(float.class)
			) {
				return TypeSolution.castFloat(argument);
			} else if (
				parameterType.equals(Double.class) ||
				parameterType.equals(double.class)
			) {
				return TypeSolution.castDouble(argument);
			} else if (
				parameterType.equals(Short.class) ||
				parameterType.equals(short.class)
			) {
				return TypeSolution.castShort(argument);
			} else if (
				parameterType.equals(Integer.class) ||
				parameterType.equals(int.class)
			) {
				return TypeSolution.castInteger(argument);
			} else if (
				parameterType.equals(Long.class) ||
				parameterType.equals(long.class)
			) {
				return TypeSolution.castLong(argument);
			} else if (
				parameterType.equals(Character.class) ||
				parameterType.equals(char.class)
			) {
				return TypeSolution.castCharacter(argument);
			}
		} else if (
			(
				(argument instanceof List) ||
				(argument.getClass().isArray())
			) &&
			(
				TypeSolution.isSuperclass(parameterType, List.class) ||
				(parameterType.isArray())
			)
		) {
			// An array parameter gets elements cast to its component type, so a list [1, 2]
			// becomes an int[] for an int[] parameter; a List parameter gets an Object-typed list.
			if (parameterType.isArray()) {
				return CollectionSolution.castArray(argument, parameterType.getComponentType());
			} else {
				return CollectionSolution.castList(argument, Object.class);
			}
		}

		// Also reached when a boxed argument meets a parameter type that none of the inner
		// branches name, for example an Integer for a String parameter.
		throw new Error("Invalid argument");
	}

	/**
	 * Splits a dotted name at its last dot into a class name and a field name, so
	 * "android.os.Build.MODEL" loads "android.os.Build" and reads MODEL. Only public static fields
	 * are accepted. Field.get ignores its object argument for static fields, which is why the
	 * class name string can be passed there.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	static private Object getConstant(
		String name
	) throws ClassNotFoundException, NoSuchFieldException {
		String[] components = name.split("\\.");
		String className = StringSolution.join(
			Arrays.copyOfRange(components, 0, components.length - 1), 
			"."
		);
		Class<?> clazz = getClass(className);
		Field field = clazz.getField(components[components.length - 1]);
		int modifiers = field.getModifiers();
		if (Modifier.isStatic(modifiers) == false || Modifier.isPublic(modifiers) == false) {
			throw new Error("Field not found");
		}
		try {
			return field.get(className);
		} catch (IllegalAccessException exception) {
			throw new Error(exception);
		}
	}
	
	/**
	 * Local abstract subtype of the core Method type; every entry point in installOnThread is an
	 * anonymous subclass of it that supplies invoke.
	 */
	abstract private static class MethodImplementation extends cn.zennozo.support.runtime.android.libmewchan.core.Method {
		
	}
	
	/**
	 * Installs on a telvenor thread's own table or, for the Android main thread, through
	 * MainThread; any other thread is an Error.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	static private void installMethod(Thread thread, String identifier, MethodImplementation method) {
		if (thread instanceof cn.zennozo.support.runtime.android.libmewchan.core.Thread) {
			((cn.zennozo.support.runtime.android.libmewchan.core.Thread) thread).installMethod(identifier, method, true);
		} else if (Looper.getMainLooper().getThread().equals(thread)) {
			MainThread.installMethod(identifier, method, true);
		} else {
			throw new Error("Only main or telvenor thread support method installation");
		}
	}

	/**
	 * Threads that installOnThread has been called on and that uninstallOnThread has not removed.
	 * It is copy-on-write, so "java.dispatch" can iterate it while other threads add or remove
	 * entries.
	 */
	static private Set<Thread> threads = new CopyOnWriteArraySet<Thread>();
	
	/**
	 * Sends identifier and the jsonized arguments to the target thread's "java.schedule". Without
	 * a callback on the current thread, the call runs synchronously and its value is returned.
	 * With a callback, the result reaches the callback and null is returned. Without a callback on
	 * another thread, the caller blocks until the result arrives.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	static private Object dispatch(
		final Thread thread, 
		String identifier, 
		final Function callback, 
		Object arguments
	) {
		Object finalResult = null;
		if (Looper.getMainLooper().getThread().equals(thread)) {
			if (callback == null && thread.equals(Thread.currentThread())) {
				Object value = MainThread.getFunction("java.schedule").invoke(
					CollectionSolution.generateList(
						identifier, 
						Handle.jsonize(thread, arguments)
					)
				);
				finalResult = Handle.jsonize(thread, value);
			} else {
				// One-element arrays let the anonymous callback hand back its result and done
				// flag; result also serves as the monitor for waiting.
				final Object[] result = new Object[] { null };
				final boolean[] callbacked = new boolean[] { false };
				MainThread.getFunction("java.schedule").invoke(
					CollectionSolution.generateList(
						identifier, 
						Handle.jsonize(thread, arguments)
					),
					new Function.Callback() {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
						@Override
						public void onFunctionCallback(Error error, Object value) {
							// An error comes back as a one-element list holding the jsonized
							// error; a success comes back as the jsonized value itself.
							if (error != null) {
								result[0] = CollectionSolution.generateList(
									Handle.jsonize(thread, error)
								);
							} else {
								result[0] = Handle.jsonize(thread, value);
							}
							
							if (callback != null) {
								List<Object> arguments = CollectionSolution.generateList(result[0]);
								// The callback gets the result wrapped in a one-element argument
								// list and a null second argument.
								callback.invoke(arguments, null);
							} else {
								// The flag is set while the monitor is held, so the waiter cannot
								// miss it. Calling notify before setting it is harmless, because
								// the waiter only wakes once this block has released the lock.
								synchronized (result) {
	                                result.notify();
									callbacked[0]=true;
								}
							}
						}
					}
				);
				if (callback == null) {
					synchronized (result) {//Make sure the callback wasn't completed full before we wait.
					    // The flag, not the notify, ends the wait. wait may return spuriously, and
					    // a callback that finished before this block leaves the flag already set,
					    // so no wait happens.
					    while (!callbacked[0]) {
						    try {
						    	result.wait();
						    } catch (InterruptedException exception) {
						    	throw new RuntimeException(exception);
						    }
					    }
				    }
					// With a callback, finalResult stays null, because the value went to the
					// callback instead.
					finalResult = result[0];
				}
			}
		} else {
			// Any target other than the main thread must be a telvenor thread. Only those are added
			// to the thread lookup in "java.dispatch", apart from the main thread itself.
			cn.zennozo.support.runtime.android.libmewchan.core.Thread other = (cn.zennozo.support.runtime.android.libmewchan.core.Thread) thread;
			// Same three cases as the main-thread branch, but using the telvenor thread's own
			// "java.schedule".
			if (callback == null && thread.equals(Thread.currentThread())) {
				Object value = other.getFunction("java.schedule").invoke(
					CollectionSolution.generateList(
						identifier, 
						Handle.jsonize(thread, arguments)
					)
				);
				finalResult = Handle.jsonize(thread, value);
			} else {
				final Object[] result = new Object[] { null };
				final boolean[] callbacked = new boolean[] { false };
				other.getFunction("java.schedule").invoke(
					CollectionSolution.generateList(
						identifier, 
						Handle.jsonize(thread, arguments)
					),
					new Function.Callback() {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
						@Override
						public void onFunctionCallback(Error error, Object value) {
							if (error != null) {
								result[0] = CollectionSolution.generateList(
									Handle.jsonize(thread, error)
								);
							} else {
								result[0] = Handle.jsonize(thread, value);
							}
							if (callback != null) {
								List<Object> arguments = CollectionSolution.generateList(result[0]);
								callback.invoke(arguments, null);
							} else {
								synchronized (result) {
	                                result.notify();
	                                callbacked[0]=true;
								}
							}
						}
					}
				);
				if (callback == null) {
					synchronized (result) {//Make sure the callback wasn't completed full before we wait.
					    while (!callbacked[0]) {
						    try {
						    	result.wait();
						    } catch (InterruptedException exception) {
						    	throw new RuntimeException(exception);
						    }
					    }
			        }
					finalResult = result[0];
				}
			}
		}
		return finalResult;
	}
	
	/**
	 * Class.forName uses this class's loader and needs the binary name, so nested classes must be
	 * written with '$'.
	 */
	static private Class<?> getClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}

	/**
	 * A Class object means a lookup among that class's static methods; any other object means a
	 * lookup among instance methods of its runtime class. Because of this, instance methods of
	 * java.lang.Class itself are never reported when a Class is passed.
	 */
	static private boolean hasMethod(Object object, String name) {
		boolean isStatic = false;
		Class<?> clazz = object.getClass();
		if (object instanceof Class) {
			isStatic = true;
			clazz = (Class<?>) object;
		}
		for (Method method : clazz.getMethods()) {
			String methodName = method.getName();
			int modifiers = method.getModifiers();
			if (
				methodName.equals(name) && 
				Modifier.isPublic(modifiers) == true &&
				isStatic == Modifier.isStatic(modifiers)
			) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns a Boolean that is true only when the public field's static-ness matches the kind of
	 * target. getField throws NoSuchFieldException when no public field has that name, rather than
	 * returning false.
	 */
	static private Object hasProperty(Object object, String name) throws NoSuchFieldException {
		boolean isStatic = false;
		Class<?> clazz = object.getClass();
		if (object instanceof Class) {
			isStatic = true;
			clazz = (Class<?>) object;
		}

		Field field = clazz.getField(name);
		int modifiers = field.getModifiers();
		return (
			Modifier.isPublic(modifiers) == true &&
			isStatic == Modifier.isStatic(modifiers)
		);
	}
	
	/**
	 * Resolves the field as in hasProperty, and throws Error on a static-ness mismatch. The value
	 * is converted to the field's type with convertArgument, so a Double can be stored into an int
	 * field.
	 */
	static private void setProperty(Object object, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
		boolean isStatic = false;
		Class<?> clazz = object.getClass();
		if (object instanceof Class) {
			isStatic = true;
			clazz = (Class<?>) object;
		}

		Field field = clazz.getField(name);
		int modifiers = field.getModifiers();
		if (
			Modifier.isPublic(modifiers) == false ||
			isStatic != Modifier.isStatic(modifiers)
		) {
			throw new Error("Property not found");
		}
		
		field.set(object, convertArgument(value, field.getType()));
	}
	
	/**
	 * Static fields are read by passing the Class object itself, which Field.get ignores for
	 * static fields.
	 */
	static private Object getProperty(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
		boolean isStatic = false;
		Class<?> clazz = object.getClass();
		if (object instanceof Class) {
			isStatic = true;
			clazz = (Class<?>) object;
		}

		Field field = clazz.getField(name);
		int modifiers = field.getModifiers();
		if (
			Modifier.isPublic(modifiers) == false ||
			isStatic != Modifier.isStatic(modifiers)
		) {
			throw new Error("Property not found");
		}
		
		return field.get(object);
	}

	/**
	 * Chooses among public methods with a matching name, static-ness and arity by summing argument
	 * scores. Because the comparison is strict, the first candidate in getMethods order wins a
	 * tie. For example, with argument [Integer 5], foo(Integer) scores 10000 and foo(int) 50, so
	 * foo(Integer) wins, while foo(String) is INVALID.
	 */
	static private Object invokeMethod(
		Object object, 
		String name, 
		List<Object> arguments
	) throws InvocationTargetException, IllegalAccessException {
		boolean isStatic = false;
		Class<?> clazz = object.getClass();
		if (object instanceof Class) {
			isStatic = true;
			clazz = (Class<?>) object;
		}
		
		Method method = null;
		int score = UNKNOWN;
		for (Method candidate : clazz.getMethods()) {
			String methodName = candidate.getName();
			int modifiers = candidate.getModifiers();
			if (
				methodName.equals(name) && 
				Modifier.isPublic(modifiers) == true &&
				isStatic == Modifier.isStatic(modifiers)
			) {
				Class<?>[] parameterTypes = candidate.getParameterTypes();
				if (parameterTypes.length != arguments.size()) {
					continue;
				}
				
				int thisScore = 0;
				for (int index = 0; index < arguments.size(); ++index) {
					int thatScore = getArgumentScore(arguments.get(index), parameterTypes[index]);
					if (thatScore == INVALID) {
						// Once one argument is INVALID, the total stays INVALID and later scores
						// are not added.
						thisScore = INVALID;
					} else if (thisScore != INVALID) {
						thisScore += thatScore;
					}
				}
				
				// The method == null test accepts a first candidate that scores 0, such as a
				// no-argument method or one given only null arguments.
				if (thisScore != INVALID && (method == null || score < thisScore)) {
					method = candidate;
					score = thisScore;
				}
			}
		}
		
		if (method == null) {
			throw new Error("Method not found");
		} else {
			Object[] convertedArguments = new Object[arguments.size()];

			Class<?>[] parameterTypes = method.getParameterTypes();
			for (int index = 0; index < convertedArguments.length; ++index) {
				convertedArguments[index] = convertArgument(arguments.get(index), parameterTypes[index]);
			}

			try {
				// Any exception from the call, including an InvocationTargetException wrapping one
				// thrown inside the target, is printed and rethrown as a RuntimeException.
				return method.invoke(object, convertedArguments);
			} catch (Exception exception) {
				exception.printStackTrace();
				throw new RuntimeException(exception);
			}
		}
	}
	
	/**
	 * Uses the same scoring and tie rule as invokeMethod, but over the public constructors of
	 * clazz. Exceptions thrown by the chosen constructor propagate as declared.
	 */
	static public Object newInstance(
		Class<?> clazz,
		List<Object> arguments
	) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Constructor<?> constructor = null;
		int score = UNKNOWN;
		
		for (Constructor<?> candidate : clazz.getConstructors()) {
			int modifiers = candidate.getModifiers();
			if (Modifier.isPublic(modifiers) == true) {
				Class<?>[] parameterTypes = candidate.getParameterTypes();
				if (parameterTypes.length != arguments.size()) {
					continue;
				}
				
				int thisScore = 0;
				for (int index = 0; index < arguments.size(); ++index) {
					int thatScore = getArgumentScore(arguments.get(index), parameterTypes[index]);
					if (thatScore == INVALID) {
						thisScore = INVALID;
					} else if (thisScore != INVALID) {
						thisScore += thatScore;
					}
				}
				if (thisScore != INVALID && (constructor == null || score < thisScore)) {
					constructor = candidate;
					score = thisScore;
				}
			}
		}
		
		if (constructor == null) {
			throw new Error("Method not found");
		} else {
			Object[] convertedArguments = new Object[arguments.size()];

			Class<?>[] parameterTypes = constructor.getParameterTypes();
			for (int index = 0; index < convertedArguments.length; ++index) {
				convertedArguments[index] = convertArgument(arguments.get(index), parameterTypes[index]);
			}

			return constructor.newInstance(convertedArguments);
		}
	}
	
	/**
	 * Declared above the static block, so it is already set when that block passes it to
	 * installPlugin.
	 */
	static private RTTI sharedInstance = new RTTI();
	
	static public RTTI getSharedInstance() {
		return sharedInstance;
	}
	
	/**
	 * Only values that have a Handle on the calling thread are affected; any other value is
	 * ignored. release and autorelease below follow the same lookup.
	 */
	static public void retain(Object value) {
		Handle handle = Handle.getHandle(Thread.currentThread(), value);
		if (handle != null) {
			handle.retain();
		}
	}
	
	static public void release(Object value) {
		Handle handle = Handle.getHandle(Thread.currentThread(), value);
		if (handle != null) {
			handle.release();
		}
	}
	
	static public void autorelease(Object value) {
		Handle handle = Handle.getHandle(Thread.currentThread(), value);
		if (handle != null) {
			handle.autorelease();
		}
	}

	/**
	 * Private, so sharedInstance is the only instance.
	 */
	private RTTI() {
	}
	
	static {
		
		// Registers the plugin with the core Thread class before any main-thread setup has run.
		cn.zennozo.support.runtime.android.libmewchan.core.Thread.installPlugin(sharedInstance);
		// The rest runs later on the main thread, so the class can be initialized from any thread.
		MainThread.schedule(
			new cn.zennozo.support.runtime.android.libmewchan.core.Thread.Action() {
				@TargetApi(Build.VERSION_CODES.CUPCAKE)
				@Override
				public void act() {
					// The main thread gets its java.* methods before the engine starts.
					RTTI.getSharedInstance().installOnThread(Looper.getMainLooper().getThread());
					
					// This default path is kept when copying the bundled modules out fails, since
					// the IOException is ignored.
					String modulesPath = "/etc/mew_js/modules";
					try {
						modulesPath = StorageSolution.ensureResourcesOutside(
							"res/raw/modules"
						);
					} catch (IOException exception) {
						
					}
					
					// The startup script sets HOME, TMPDIR, TMP and TEMP to storage paths encoded
					// with Core.toJSON, so each becomes a quoted script string. It then requires
					// 'mew_android' and registers a no-op interval.
					Core.newEngine(
						modulesPath, 
						"process.env.HOME = " + Core.toJSON(StorageSolution.getHomePath()) + ";" +
						" process.env.TMPDIR = " + Core.toJSON(StorageSolution.getTemporaryPath()) + ";" +
						" process.env.TMP = " + Core.toJSON(StorageSolution.getTemporaryPath()) + ";" +
						" process.env.TEMP = " + Core.toJSON(StorageSolution.getTemporaryPath()) +
						"; require('mew_android');" +
						"setInterval(function () {}, 1000000);"
					);
					Core.startEngine();
					// Runs one loop iteration right away, before the timer's first 50 ms tick.
					Core.runLoopOnce();
					
					// The Handler binds to the main looper because this code runs there. The Timer
					// thread only posts, and every Core.runLoopOnce call runs on the main thread,
					// every 50 ms after a 50 ms delay.
					final Handler handler = new Handler();
					Timer timer = new Timer();
					timer.schedule(
						new TimerTask() {
							
							@Override
							public void run() {
								handler.post(
									new Runnable() {
										
										@Override
										public void run() {
											Core.runLoopOnce();
										}
									}
								);
							}
						}, 
						50, 
						50
					);

					// The flag is set and the queue copied and cleared under the lock, then the
					// actions run outside it in order. Later ensureReady calls see loaded as true
					// and run directly, so no action is lost between the copy and the clear.
					Queue<ReadyAction> readyActions;
					synchronized (RTTI.class) {
						loaded = true;
						readyActions = new LinkedList<ReadyAction>(RTTI.readyActions);
						RTTI.readyActions.clear();
					}
					while (readyActions.isEmpty() == false) {
						readyActions.poll().act();
					}
				}
			}
		);
	}

	@Override
	public void installOnThread(Thread thread) {
		threads.add(thread);
		// Cancels a telvenor thread; on the main thread it does nothing.
		installMethod(thread, "java.abandonJob", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> arguments) {
				if (thread instanceof cn.zennozo.support.runtime.android.libmewchan.core.Thread) {
					((cn.zennozo.support.runtime.android.libmewchan.core.Thread) thread).cancel();
				}
				return null;
			}
		});
		installMethod(thread, "java.finishJob", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> arguments) {
				return null;
			}
		});
		// Takes [dottedName]. A missing class or field yields null, but the Error for a non-public
		// or non-static field propagates.
		installMethod(thread, "java.getConstant", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				Object result = null;
				try {
					result = Handle.jsonize(thread, RTTI.getConstant((String) javaArguments.get(0)));
				} catch (ClassNotFoundException exception) {
					
				} catch (NoSuchFieldException exception) {
					
				}
				return result;
			}
		});
		// Takes [target, name]. A missing public field yields null rather than false.
		installMethod(thread, "java.hasProperty", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				Object result = null;
				try {
					result = Handle.jsonize(thread, RTTI.hasProperty(javaArguments.get(0), (String) javaArguments.get(1)));
				} catch (NoSuchFieldException exception) {
					
				}
				return result;
			}
		});
		// Takes [target, name]. Lookup failures yield null, which the caller cannot tell apart
		// from a field that holds null.
		installMethod(thread, "java.getProperty", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				Object result = null;
				try {
					result = Handle.jsonize(thread, RTTI.getProperty(javaArguments.get(0), (String) javaArguments.get(1)));
				} catch (NoSuchFieldException exception) {
					
				} catch (IllegalAccessException exception) {
					
				}
				return result;
			}
		});
		// Takes [target, name, value]. A missing or inaccessible field is ignored silently, but
		// Errors from a static-ness mismatch or a failed conversion propagate.
		installMethod(thread, "java.setProperty", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				try {
					RTTI.setProperty(javaArguments.get(0), (String) javaArguments.get(1), javaArguments.get(2));
				} catch (NoSuchFieldException exception) {
					
				} catch (IllegalAccessException exception) {
					
				}
				return null;
			}
		});
		// Takes [className]. An unknown class yields null.
		installMethod(thread, "java.getClass", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(Handle.javaize(thread, jsonArguments));
				Object result = null;
				try {
					result = Handle.jsonize(thread, RTTI.getClass((String) javaArguments.get(0)));
				} catch (ClassNotFoundException exception) {
					
				}
				return result;	
			}
		});
		// Returns the runtime class name as a plain string, without jsonize; a null argument gives
		// null.
		installMethod(thread, "java.getClassName", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(Handle.javaize(thread, jsonArguments));

				Object value = javaArguments.get(0);
				if (value == null) {
					return null;
				}
				return value.getClass().getName();
			}
		});
		// Takes [value, class]. A null value is never a kind of anything; otherwise the value's
		// runtime class is checked against the given class with TypeSolution.isSuperclass.
		installMethod(thread, "java.isKindOf", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(Handle.javaize(thread, jsonArguments));

				Object result = null;
				if (javaArguments.get(0) == null) {
					result = false;
				} else {
					Class<?> clazz = (Class<?>) javaArguments.get(1);
					result = TypeSolution.isSuperclass(javaArguments.get(0).getClass(), clazz);
				}
				return result;
			}
		});
		installMethod(thread, "java.hasMethod", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				return Handle.jsonize(thread, RTTI.hasMethod(javaArguments.get(0), (String) javaArguments.get(1)));
			}
		});
		// Takes [target, name, argumentList]. A target that is a Class selects its static methods;
		// checked reflection exceptions become Errors.
		installMethod(thread, "java.invokeMethod", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				List<Object> methodArguments = TypeSolution.cast(javaArguments.get(2));

				Object result;
				try {
					result = RTTI.invokeMethod(javaArguments.get(0), (String) javaArguments.get(1), methodArguments);
				} catch (InvocationTargetException exception) {
					throw new Error(exception);
				} catch (IllegalAccessException exception) {
					throw new Error(exception);
				}
				return Handle.jsonize(thread, result);
			}
		});
		// Takes [class, argumentList], and wraps checked exceptions in Error as invokeMethod does.
		installMethod(thread, "java.newInstance", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				List<Object> constructorArguments = TypeSolution.cast(javaArguments.get(1));
				
				Object result;
				try {
					result = RTTI.newInstance((Class<?>) javaArguments.get(0), constructorArguments);
				} catch (InvocationTargetException exception) {
					throw new Error(exception);
				} catch (IllegalAccessException exception) {
					throw new Error(exception);
				} catch (InstantiationException exception) {
					throw new Error(exception);
				}
				return Handle.jsonize(thread, result);
			}
		});
		// The Handle is looked up against the calling thread, through RTTI.retain.
		installMethod(thread, "java.retain", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				RTTI.retain(javaArguments.get(0));
				return null;
			}
		});
		installMethod(thread, "java.release", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				RTTI.release(javaArguments.get(0));
				return null;
			}
		});
		installMethod(thread, "java.autorelease", new MethodImplementation() {
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				RTTI.autorelease(javaArguments.get(0));
				return null;
			}
		});
		// Takes [threadID, identifier, argumentList] and, when a fourth element is present, a
		// callback Function.
		installMethod(thread, "java.dispatch", new MethodImplementation() {
			@TargetApi(Build.VERSION_CODES.CUPCAKE)
			@Override
			public Object invoke(List<Object> jsonArguments) {
				List<Object> javaArguments = TypeSolution.cast(
					Handle.javaize(thread, jsonArguments)
				);
				String threadID = (String) javaArguments.get(0);
				String identifier = (String) javaArguments.get(1);
				List<Object> arguments = TypeSolution.cast(javaArguments.get(2));
				Function callback = null;
				if (javaArguments.size() == 4) {
					callback = (Function) javaArguments.get(3);
				}

				Thread targetThread = null;
				// A null thread ID means the main thread. If several registered threads share an
				// ID, the last one installed is used.
				if (threadID == null) {
					targetThread = Looper.getMainLooper().getThread();
				} else {
					for (Thread oneThread : threads) {
						if (
							(oneThread instanceof cn.zennozo.support.runtime.android.libmewchan.core.Thread) &&
							((cn.zennozo.support.runtime.android.libmewchan.core.Thread) oneThread).getThreadID().equals(threadID)
						) {
							targetThread = oneThread;
						}
					}
				}
				
				// An ID that matches no registered telvenor thread is an Error.
				if (targetThread == null) {
					throw new Error("Thread not found");
				}
				
				return RTTI.dispatch(targetThread, identifier, callback, arguments);
			}
		});
	}

	@Override
	public void uninstallOnThread(Thread thread) {
		threads.remove(thread);
	}
}
