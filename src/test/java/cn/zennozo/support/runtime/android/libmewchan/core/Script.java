package cn.zennozo.support.runtime.android.libmewchan.core;

import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.rtti.RTTI;
import cn.zennozo.support.runtime.android.libmewutil.ContextSolution;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the script's part in tests: calls Core's entry points as the engine does, on the main
 * thread or on a script thread, and finds the script threads that run.
 */
public class Script {

    /**
     * Each test gets a new Application from Robolectric, as a new process would; this drops the
     * one ContextSolution keeps from an earlier test.
     */
    public static void newProcess() throws ReflectiveOperationException {
        // applicationContext is private and static, so it is cleared by reflection. The field name
        // must match ContextSolution's.
        java.lang.reflect.Field field = ContextSolution.class.getDeclaredField("applicationContext");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits until RTTI has installed the bridge's methods. */
    public static void ready() throws InterruptedException {
        // The flag is held in an array because the lambda can only capture effectively final
        // locals.
        final boolean[] ready = {false};
        RTTI.ensureReady(() -> ready[0] = true);
        waitFor(() -> ready[0]);
    }

    /** Calls a method through Core.mew with each argument in its JSON form; returns the result decoded. */
    public static Object mew(String method, Object... arguments) {
        // Slot 0 holds the method name and the rest hold the arguments, for example
        // mew("java.getClass", "x") sends two JSON strings.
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
        // Throwables go into the future, so get rethrows them wrapped in an ExecutionException
        // instead of losing them on the script thread.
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
        // A zero timeout is enough because waitFor has already seen the future done.
        return future.get(0, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s of real time for the condition, letting the main looper run 10 ms a step. */
    public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // 1000 steps of 10 ms give the 10 s limit. Only the main thread advances the main looper.
        for (int i = 0; i < 1000 && !condition.get(); i++) {
            java.lang.Thread.sleep(10);
            if (java.lang.Thread.currentThread() == Looper.getMainLooper().getThread()) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
        }
        // The condition is checked once more, so one that turns true on the last step still
        // passes.
        if (!condition.get()) {
            throw new AssertionError("timed out");
        }
    }

    /** The running script thread whose engine script names the given path. */
    public static Thread threadFor(final String path) throws InterruptedException {
        final Thread[] found = {null};
        waitFor(() -> {
            for (java.lang.Thread thread : java.lang.Thread.getAllStackTraces().keySet()) {
                telvenor.ShadowCore.Engine engine = telvenor.ShadowCore.getEngine(thread);
                // The path is matched with each "/" written as "\/", the form it takes in the
                // engine script.
                if (engine != null && engine.mainScript.contains(path.replace("/", "\\/"))) {
                    // When several threads match, the last one found is kept.
                    found[0] = (Thread) thread;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
