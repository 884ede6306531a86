package cn.zennozo.support.runtime.android.libmewchan.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.rtti.MainThread;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Core {
	/**
	 * Load the native library.
	 */
	static {
		// Runs once when Core is first touched, so every native method below is bound before any
		// call reaches it.
		System.loadLibrary("telvenor");
	}

	/**
	 * Create a new engine.
	 *
	 * @param androidPath path to android.js.
	 * @param telvenorPath path to telvenor.js.
	 */
	public static native void newEngine(String androidPath, String telvenorPath);

	/*
	 * Stop the engine.
	 */
	public static native void stopEngine();

	/*
	 * Start the engine.
	 */
	public static native void startEngine();

	/*
	 * Run the loop once.
	 */
	public static native int runLoopOnce();

	/*
	 * Create a new JXValue.
	 */
	static native long newValue();

	/*
	 * Delete a JXValue.
	 */
	static native void deleteValue(long jxValue);

	/*
	 * Get JSON string of a JXValue.
	 */
	static native String getJSONValue(long jxValue);

	/*
	 * Set a JXValue from JSON string.
	 */
	static native void setJSONValue(long jxValue, String json);

	/*
	 * Get stored JXValue from identifier on a thread.
	 */
	static native long getStoredValue(long id, long jxValueId);

	/*
	 * Get thread ID of a JXValue.
	 */
	static native long getThreadID(long jxValue);

	/*
	 * Store a JXValue, return identification number.
	 */
	static native long storeValue(long jxValue);

	/*
	 * Clear the stored JXValue.
	 */
	static native long clearValue(long id, long jxValueId);

	/*
	 * Call function with arguments, return the result in a JXValue.
	 */
	static native void callFunction(long id, long[] args, long resultValue);

	/*
	 * Return the JSON string with wrapped function objects included. Suitable for inter-thread communication.
	 */
	public static String toJSON(Object obj) {
		// Types not matched below, such as Byte, fall through and serialise as "null".
		String data = "null";
		if (obj == null) {
			data = "null";
		} else if (obj instanceof Boolean) {
			data = (Boolean)obj ? "true" : "false";
		} else if (obj instanceof Short || obj instanceof Integer || obj instanceof Long || obj instanceof Float || obj instanceof Double) {
			data = obj.toString();
		} else if (obj instanceof String || obj instanceof Character) {
			data = JSONObject.quote(obj.toString());
		} else if (obj instanceof List<?>) { // Array
			data = toJSONArray(TypeSolution.<List<Object>>cast(encodeWrappedFunctions(obj))).toString();
		} else if (obj instanceof Map<?, ?> || obj instanceof WrappedFunction) { // Object
			// WrappedFunction values become {"!jsFunction": id} maps first, as they do in lists and
			// sets, so both maps and bare wrapped functions serialise as JSON objects.
			data = toJSONObject(TypeSolution.<Map<String, Object>>cast(encodeWrappedFunctions(obj))).toString();
		} else if (obj instanceof Set<?>) {	// Array
			data = toJSONArray(TypeSolution.<List<Object>>cast(encodeWrappedFunctions(new ArrayList<Object>((Collection<Object>)obj)))).toString();
		} else if (obj instanceof Function) { // JS Function
			// A Function travels as its stored JXValue pointer in parentheses, for example
			// "(1234)", which fromJSON reads back into a Function on the receiving thread.
			data = "(" + ((Function)obj).getJXValue() + ")";
		}
		return data;
	}

	/*
	 * Return a JSONObject from an object.
	 */
	static JSONObject toJSONObject(Map<String, Object> obj) {
		JSONObject json = new JSONObject();
		for (String key : obj.keySet()) {
			Object value = obj.get(key);
			if (value instanceof List<?>) {
				value = toJSONArray((List<Object>)value);
			} else if (value instanceof Map<?, ?>) {
				value = toJSONObject((Map<String, Object>)value);
			} else if (value instanceof Set<?>) {
				value = toJSONArray(new ArrayList<Object>((Collection<Object>)value));
			}
			// Null members are dropped, so a key holding null is absent from the JSON object
			// rather than set to null.
			if (value == null) {
				continue;
			}
			try {
				// A value JSONObject rejects, such as NaN or an infinite double, is skipped
				// silently.
				json.put(key, value);
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return json;
	}

	/*
	 * Return a JSONArray from an object.
	 */
	static JSONArray toJSONArray(List<Object> array) {
		JSONArray json = new JSONArray();
		for (Object ao : array) {
			Object e = ao;
			if (e instanceof List<?>) {
				e = toJSONArray((List<Object>)e);
			} else if (e instanceof Map<?, ?>) {
				e = toJSONObject((Map<String, Object>)e);
			} else if (e instanceof Set<?>) {
				e = toJSONArray(new ArrayList<Object>((Collection<Object>)e));
			}
			json.put(e);
		}
		return json;
	}

	/*
	 * Return the object from JSON string. Wrapped functions included. Suitable for inter-thread communication.
	 */
	public static Object fromJSON(String src) {
		// "undefined" and "null" both come back as Java null.
		if ("null".equals(src)) {
			return null;
		} else if ("undefined".equals(src)) {
			return null;
		} else if ("false".equals(src)) {
			return false;
		} else if ("true".equals(src)) {
			return true;
		} else if (src.charAt(0) == '{') { // The source is an object
			try {
				// "!jsFunction" maps are turned back into WrappedFunction, as they are in arrays.
				return decodeWrappedFunctions(fromJSONObject(new JSONObject(src)));
			} catch (JSONException e) {
				return null;
			}
		} else if (src.charAt(0) == '[') { // The source is an array
			try {
				return decodeWrappedFunctions(fromJSONArray(new JSONArray(src)));
			} catch (JSONException e) {
				return null;
			}
		} else if (src.charAt(0) == '"' || src.charAt(0) == '\'') {
			try {
				return new JSONTokener(src.substring(1)).nextString(src.charAt(0));
			} catch (JSONException e) {
				return null;
			}
		} else if (src.charAt(0) == '(') {
			return new Function(Long.parseLong(src.substring(1, src.length()-1)), java.lang.Thread.currentThread());
		} else { // The source is a number
			// Every number comes back as a Double, so 3 returns 3.0 and integer types are not
			// preserved.
			return Double.parseDouble(src);
		}
	}

	/*
	 * Return the list object from JSONArray.
	 */
	static Object fromJSONArray(JSONArray data) {
		List<Object> result = new ArrayList<Object>(data.length());
		for (int i = 0; i < data.length(); ++i) {
			if (data.isNull(i)) {
				result.add(null);
			} else {
				Object obj = data.opt(i);
				if (obj instanceof JSONObject) {
					obj = fromJSONObject((JSONObject)obj);
				} else if (obj instanceof JSONArray) {
					obj = fromJSONArray((JSONArray)obj);
				}
				result.add(obj);
			}
		}
		return result;
	}

	/*
	 * Return the map object from JSONObject.
	 */
	static Object fromJSONObject(JSONObject data) {
		// JSONObject.NULL is filtered here so the JSON null sentinel never reaches callers as a
		// map.
		if (data == null || data.equals(JSONObject.NULL) || data.getClass() == JSONObject.NULL.getClass()) {
			return null;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		JSONArray keys = data.names();
		if (keys == null) {
			return result;
		}
		for (int i = 0; i < keys.length(); ++i) {
			String key = null;
			try {
				key = keys.getString(i);
			} catch (JSONException e) {
				// Never reach.
			}
			// Keys whose value is null are left out of the map, matching toJSONObject.
			if (data.isNull(key)) {
				// Do nothing.
			} else {
				Object obj = data.opt(key);
				if (obj instanceof JSONObject) {
					obj = fromJSONObject((JSONObject)obj);
				} else if (obj instanceof JSONArray) {
					obj = fromJSONArray((JSONArray)obj);
				}
				if (obj != null) {
					result.put(key, obj);
				}
			}
		}
		return result;
	}

	/*
	 * Return an object with JS function wrapped.
	 */
	private static Object decodeWrappedFunctions(Object obj) {
		if (obj instanceof Map<?, ?>) {
			Map<Object, Object> objMap = TypeSolution.cast(obj);
			// A map with a "!jsFunction" key stands for a function owned by the current thread;
			// any other keys in it are discarded.
			if (objMap.containsKey("!jsFunction")) {
				return new WrappedFunction((String)objMap.get("!jsFunction"), java.lang.Thread.currentThread());
			} else {
				Map<Object, Object> ret = new HashMap<Object, Object>();
				for (Object key : objMap.keySet()) {
					ret.put(key, decodeWrappedFunctions(objMap.get(key)));
				}
				return ret;
			}
		} else if (obj instanceof List<?>) {
			return CollectionSolution.map(obj, new CollectionSolution.MapFunctor() {
				@Override
				public Object convert(Object element, int index, Object collection) {
					return decodeWrappedFunctions(element);
				}
			});
		} else if (obj != null && obj.getClass().isArray()) {
			return CollectionSolution.castArray(CollectionSolution.map(obj, new CollectionSolution.MapFunctor() {
				@Override
				public Object convert(Object element, int index, Object collection) {
					return decodeWrappedFunctions(element);
				}
			}), Object.class);
		} else {
			return obj;
		}
	}

	/*
	 * Return an object with MewVillage function objects encoded.
	 */
	private static Object encodeWrappedFunctions(Object obj) {
		if (obj instanceof Map<?, ?>) {
			Map<Object, Object> objMap = TypeSolution.cast(obj);
			Map<Object, Object> ret = new HashMap<Object, Object>();
			for (Object key : objMap.keySet()) {
				ret.put(key, encodeWrappedFunctions(objMap.get(key)));
			}
			return ret;
		} else if (obj instanceof List<?>) {
			return CollectionSolution.map(obj, new CollectionSolution.MapFunctor() {
				@Override
				public Object convert(Object element, int index, Object collection) {
					return encodeWrappedFunctions(element);
				}
			});
		} else if (obj != null && obj.getClass().isArray()) {
			return CollectionSolution.castArray(CollectionSolution.map(obj, new CollectionSolution.MapFunctor() {
				@Override
				public Object convert(Object element, int index, Object collection) {
					return encodeWrappedFunctions(element);
				}
			}), Object.class);
		} else if (obj instanceof WrappedFunction) {
			return CollectionSolution.generateMap("!jsFunction", ((WrappedFunction)obj).getFunctionID());
		} else {
			return obj;
		}
	}

	/**
	 * For inter-thread method calling.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	static String mew(String[] args) {
		List<Object> params = new ArrayList<Object>();
		for (String arg : args) {
			params.add(fromJSON(arg));
		}
		// The first argument must decode to a String naming the method; anything else returns JSON
		// null.
		if (params.size() <= 0 || !(params.get(0) instanceof String)) {
			// Invalid syntax
			return "null";
		}
		java.lang.Thread thread = java.lang.Thread.currentThread();
		Method m;
		// Methods are looked up on the calling thread itself, so a telvenor Thread and the main
		// thread each have their own method table.
		if (thread instanceof Thread) {
			m = ((Thread)thread).getMethod((String)params.get(0));
		} else if (thread.equals(Looper.getMainLooper().getThread())){
			m = MainThread.getMethod((String)params.get(0));
		} else {
			throw new Error("Only main or telvenor thread could call methods");
		}
		if (m != null) {
			try {
				// The method name is removed; the method receives only the remaining decoded
				// arguments.
				Object ret = m.invoke(params.subList(1, params.size()));
				return toJSON(ret);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return "null";
	}

	/**
	 * For inter-thread function declaring.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	static void meww(String[] args) {
		List<Object> params = new ArrayList<Object>();
		for (String arg : args) {
			params.add(fromJSON(arg));
		}
		java.lang.Thread thread = java.lang.Thread.currentThread();
		// params.get(0) must be the name and params.get(1) a Function; fewer arguments throw
		// IndexOutOfBoundsException.
		if (thread instanceof Thread) {
			((Thread)thread).importFunction((String)params.get(0), (Function)params.get(1));
		} else if (thread.equals(Looper.getMainLooper().getThread())){
			MainThread.importFunction((String)params.get(0), (Function)params.get(1));
		} else {
			throw new Error("Only main or telvenor thread could accept functions");
		}
	}
}
