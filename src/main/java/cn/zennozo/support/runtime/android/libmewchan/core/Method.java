package cn.zennozo.support.runtime.android.libmewchan.core;

import java.util.List;

/**
 * Base method class for all native methods.
 */
public abstract class Method {
	/**
	 * Invoke the native method.
	 *
	 * @param args  input parameters
	 * @return output of the method.
	 */
	public abstract Object invoke(List<Object> args);
}
