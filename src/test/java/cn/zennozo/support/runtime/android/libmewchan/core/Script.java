package cn.zennozo.support.runtime.android.libmewchan.core;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the script's part in tests: calls Core's entry points as the engine does, on the main
 * thread or on a script thread, and records the script threads that start.
 */
public class Script {

    public static final List<Thread> threads = new ArrayList<>();

    static {
        Thread.installPlugin(new Plugin() {
            public void installOnThread(java.lang.Thread thread) {
                synchronized (threads) {
                    threads.add((Thread) thread);
                }
            }

            public void uninstallOnThread(java.lang.Thread thread) {
            }
        });
    }

    /** Calls a method through Core.mew with each argument in its JSON form; returns the result decoded. */
    public static Object mew(String method, Object... arguments) {
        String[] json = new String[arguments.length + 1];
        json[0] = Core.toJSON(method);
        for (int i = 0; i < arguments.length; i++) {
            json[i + 1] = Core.toJSON(arguments[i]);
        }
        return Core.fromJSON(Core.mew(json));
    }

    public static void meww(String... json) {
        Core.meww(json);
    }

    /** Runs the supplier on a script thread and waits for its result, idling the main looper meanwhile. */
    public static <T> T on(Thread thread, final Supplier<T> supplier) throws Exception {
        final CompletableFuture<T> future = new CompletableFuture<>();
        thread.schedule(new Thread.Action() {
            public void act() {
                try {
                    future.complete(supplier.get());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            }
        });
        waitFor(future::isDone);
        return future.get(0, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s of real time for the condition, letting the main looper run 10 ms a step. */
    public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.get(); i++) {
            java.lang.Thread.sleep(10);
            if (java.lang.Thread.currentThread() == Looper.getMainLooper().getThread()) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
        }
        if (!condition.get()) {
            throw new AssertionError("timed out");
        }
    }

    /** The started script thread whose engine script names the given path. */
    public static Thread threadFor(final String path) throws InterruptedException {
        final Thread[] found = {null};
        waitFor(() -> {
            synchronized (threads) {
                for (Thread thread : threads) {
                    telvenor.ShadowCore.Engine engine = telvenor.ShadowCore.getEngine(thread);
                    if (engine != null && engine.mainScript.contains(path)) {
                        found[0] = thread;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
