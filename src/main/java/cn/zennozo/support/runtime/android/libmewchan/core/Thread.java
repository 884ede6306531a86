/*
 * Runs a script engine on its own looper thread and holds that engine's imported functions,
 * installed methods, scheduled actions and autoreleased handles. run prepares a Looper, installs
 * every registered plugin on the thread, then creates and starts the engine through Core. It then
 * turns the engine's run loop until the loop reports zero or cancel is called. Each turn runs the
 * actions handed over by schedule, releases the handles queued by autorelease, and sleeps so that
 * a turn lasts about 10 ms. Teardown uninstalls the plugins, stops the engine and notifies the
 * delegate.
 */
package cn.zennozo.support.runtime.android.libmewchan.core;

import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.rtti.Handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Thread extends java.lang.Thread {

    /**
     * A copy-on-write set, so a plugin installed from another thread while run iterates does not
     * disturb that loop. Installing the same plugin twice has no effect.
     */
    private static Set<Plugin> plugins = new CopyOnWriteArraySet<Plugin>();

    public static void installPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    /**
     * Static, so setup and teardown of different instances never overlap. It is released while the
     * run loop turns, so other instances can set up in the meantime.
     */
    private static Lock globalEngineLock = new ReentrantLock();

    private String threadID = UUID.randomUUID().toString();
    private String homeFolder;
    private String mainFileContents;
    /**
     * Stored as given, so installMethod writes into the caller's map.
     */
    private Map<String, Method> methods;

    private Map<String, Function> functions;
    private Delegate delegate;

    /**
     * Volatile so that a cancel from another thread is seen by the loop test. runLoopOnce is
     * evaluated first in that test, so it is still called once more after cancel.
     */
    private volatile boolean canceled;

    public String getThreadID() {
        return this.threadID;
    }

    public Delegate getDelegate() {
        return this.delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the flag only and does not interrupt. The loop stops at its next test, after the
     * current turn finishes.
     */
    public void cancel() {
        this.canceled = true;
    }


    /**
     * Replaced by a new list on each turn rather than cleared, so the taken list can be run
     * without holding the lock.
     */
    private List<Action> actions;
    private Lock actionsLock;

    /**
     * The action runs on this thread during the next loop turn, after runLoopOnce.
     */
    public void schedule(Action action) {
        this.actionsLock.lock();
        this.actions.add(action);
        this.actionsLock.unlock();
    }

    private Queue<Handle> autoreleasePool;

    public Thread(String homeFolder, String mainFileContents, Map<String, Method> methods) {
        this.homeFolder = homeFolder;
        this.mainFileContents = mainFileContents;
        this.methods = methods;

        this.functions = new HashMap<String, Function>();
        this.actions = new ArrayList<Action>();
        this.actionsLock = new ReentrantLock();
        this.autoreleasePool = new LinkedList<Handle>();
    }

    public Function getFunction(String name) {
        return this.functions.get(name);
    }

    public void run() {

        Thread.globalEngineLock.lock();

        Looper.prepare();

        for (Plugin plugin : Thread.plugins) {
            plugin.installOnThread(Thread.currentThread());
        }

        Core.newEngine(this.homeFolder, this.mainFileContents);
        Core.startEngine();

        Thread.globalEngineLock.unlock();

        while ((Core.runLoopOnce() != 0) && !this.canceled) {

            long time = new Date().getTime();

            this.actionsLock.lock();
            List<Action> actions = this.actions;

            this.actions = new ArrayList<Action>();

            this.actionsLock.unlock();

            // Actions that other actions schedule while these run go into the new list and run on
            // the next turn.
            for (Action action : actions) {
                action.act();
            }

            // Copied and cleared before releasing, so handles queued during a release wait for the
            // next turn.
            List<Handle> handles = new ArrayList<Handle>(this.autoreleasePool);

            this.autoreleasePool.clear();

            for (Handle handle : handles) {
                handle.release();
            }

            // Pads each turn to 10 ms. A turn taking 3 ms sleeps 7 ms; a turn taking 12 ms gives
            // -2 and skips the sleep.
            long timeout = 10 - (new Date().getTime() - time);

            if (timeout > 0) {

                // An interrupt only cuts the sleep short, and the loop goes on.
                try {
                    java.lang.Thread.sleep(timeout);
                } catch (InterruptedException e) {
                }

            }

        }

        Thread.globalEngineLock.lock();

        for (Plugin plugin : Thread.plugins) {
            plugin.uninstallOnThread(Thread.currentThread());
        }

        Core.stopEngine();

        // The delegate is told while the global lock is still held.
        if (this.delegate != null) {
            this.delegate.onThreadFinished(this);
        }

        Thread.globalEngineLock.unlock();

    }

    public Method getMethod(String name) {
        return this.methods.get(name);
    }

    public void importFunction(String name, Function function) {

        // A repeated name throws, leaving the first function in place and the delegate unnotified.
        if (this.functions.containsKey(name)) {
            throw new Error("Function has already been imported with name: " + name);
        }

        this.functions.put(name, function);

        if (this.delegate != null) {
            this.delegate.onThreadFunctionImported(this, name, function);
        }

    }

    public void installMethod(String name, Method method) {
        this.installMethod(name, method, false);
    }

    /**
     * With skipInstalled true, a repeated name silently keeps the existing method; with false, it
     * throws.
     */
    public void installMethod(String name, Method method, boolean skipInstalled) {

        if (!this.methods.containsKey(name)) {
            this.methods.put(name, method);
        } else if (!skipInstalled) {
            throw new Error("Method has already been installed with name: " + name);
        }

    }

    /**
     * Unlike schedule, this takes no lock. The handle is released at the end of a loop turn, after
     * that turn's actions.
     */
    public void autorelease(Handle handle) {
        this.autoreleasePool.add(handle);
    }

    public interface Delegate {

        void onThreadFunctionImported(Thread thread, String name, Function function);

        void onThreadFinished(Thread thread);

    }

    public interface Action {

        void act();

    }

}
