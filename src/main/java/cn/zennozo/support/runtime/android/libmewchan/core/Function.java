package cn.zennozo.support.runtime.android.libmewchan.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.rtti.MainThread;

import java.util.List;

/**
 * Function represent a JavaScript function.
 */
public class Function {

	private long jxValueIdentifier;	// For Java use to call JavaScript functions
	private long jxValueThreadID;	// Reference to native thread ID of JXValue reference identifier
	private java.lang.Thread thread;	// The JavaScript thread holding the function
	/**
	 * Defaults to true so a Function built with only a thread never clears a stored value it never
	 * created.
	 */
	private boolean isWrapped = true;	// Whether this function is wrapped. If is wrapped, then do not clear the stored value.

	/**
	 * Constructor.
	 * Directly construct the object without specifying JXValue reference.
	 *
	 * @param thread for designating the JavaScript thread holding function reference.
	 */
	Function(java.lang.Thread thread) {
		this.thread = thread;
	}

	/**
	 * Get JXValue.
	 *
	 * @return the JXValue pointer for this function.
	 */
	long getJXValue() {
		// The stored identifier is resolved on each call, so the pointer should not be kept across
		// calls.
		return Core.getStoredValue(jxValueThreadID, jxValueIdentifier);
	}

	/**
	 * Constructor.
	 * Construct the function object with JXValue identifier and reference thread.
	 *
	 * @param jxValue JXValue representing the function in JavaScript.
	 * @param thread for designating the JavaScript thread holding function instance.
	 */
	Function(long jxValue, java.lang.Thread thread) {
		this(thread);
		isWrapped = false;
		// Storing the value keeps the JS function alive beyond the JXValue passed in; finalize
		// releases it.
		jxValueIdentifier = Core.storeValue(jxValue);
		jxValueThreadID = Core.getThreadID(jxValue);
	}

	/*
	 * Custom finalizer.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Only functions created from a JXValue own a stored entry, so only those clear it.
		if (!isWrapped) {
			Core.clearValue(jxValueThreadID, jxValueIdentifier);
		}
		super.finalize();
	}

	/**
	 * Get thread associated with this Function object.
	 *
	 * This thread is where the JavaScript function resides.
	 *
	 * @return thread associated with this Function object.
	 */
	public java.lang.Thread getThread() {
		return thread;
	}

	/**
	 * Call this function.
	 * The arguments and returned result are serialized into JSON and passed through JXValues.
	 *
	 * @param arguments    to be passed to the JS function side.
	 * @return the result of the JavaScript function.
	 */
	public Object invoke(List<Object> arguments) {

		// Each argument gets its own fresh JXValue and passes through JSON, so mutations on the JS
		// side never reach the Java objects.
		long[] args = new long[arguments.size()];	// Identifier storing arguments of the function.
		// Fill the args with data.
		for (int i = 0; i < arguments.size(); ++i) {
			args[i] = Core.newValue();
			String str = Core.toJSON(arguments.get(i));	// Generate JSON
			Core.setJSONValue(args[i], str);
		}
		long resultJXValue = Core.newValue();
		// Call the function
		Core.callFunction(Core.getStoredValue(jxValueThreadID, jxValueIdentifier), args, resultJXValue);
		// The result is decoded before the JXValues are deleted, since reading a deleted value is
		// no longer possible.
		Object result = Core.fromJSON(Core.getJSONValue(resultJXValue));
		// Delete the identifiers
		for (int i = 0; i < args.length; ++i) {
			Core.deleteValue(args[i]);
		}
		Core.deleteValue(resultJXValue);
		return result;
	}

	/**
	 * Call this function later on the thread holding it.
	 *
	 * @param arguments    to be passed to the JS function side.
	 * @param callback   callback when the invocation of function finished. Could be null.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public void invoke(final List<Object> arguments, final Callback callback) {
		// Functions held by the main thread are queued there; any other owner must be a telvenor
		// Thread, or the cast fails.
		if (thread.equals(Looper.getMainLooper().getThread())) {
			// The function is running on the main thread
			MainThread.schedule(new Thread.Action() {
				@Override
				public void act() {
					Object result = invoke(arguments);
					if (callback != null) {
						// The error argument is always null here; an exception thrown by invoke
						// escapes act and the callback does not run.
						callback.onFunctionCallback(null, result);
					}
				}
			});
		} else {
			Thread t = (Thread) thread;
			t.schedule(new Thread.Action() {
				@Override
				public void act() {
					Object result = invoke(arguments);
					if (callback != null) {
						callback.onFunctionCallback(null, result);
					}
				}
			});
		}
	}

	/**
	 * Interface for JS values call back.
	 */
	public interface Callback {
		/**
		 * The function to be fired when a asynchronous call of a JavaScript function is done.
		 *
		 * @param error  the error from running the asynchronous function call.
		 * @param response  the response from invoking the function.
		 */
		public void onFunctionCallback(Error error, Object response);
	}
}
