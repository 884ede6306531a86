package cn.zennozo.support.runtime.android.libmewchan.core;

/**
 * Plugin class interface
 */
public interface Plugin {

	/**
	 * Instruction called when the native plugins are being installed on a certain thread.
	 *
	 * @param thread currently running thread.
	 */
	public void installOnThread(java.lang.Thread thread);
	/**
	 * Instruction called when the plugins will be uninstalled on a certain thread.
	 *
	 * @param thread currently running thread.
	 */
	public void uninstallOnThread(java.lang.Thread thread);
}
