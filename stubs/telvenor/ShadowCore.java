/*
 * Stand-in for the native script engine library "telvenor" that Core loads. No engine is rebuilt:
 * this Robolectric shadow of Core's native methods keeps an engine record per calling thread and
 * values as JSON text, runs no script, and so holds no function that could be called.
 */
package telvenor;

import cn.zennozo.support.runtime.android.libmewchan.core.Core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Core.class)
public class ShadowCore {

    /**
     * The engine of one thread: the modules path and the main script it was created with, which
     * is kept and not run.
     */
    public static class Engine {
        public final String modulesPath;
        public final String mainScript;
        public volatile boolean started;

        Engine(String modulesPath, String mainScript) {
            this.modulesPath = modulesPath;
            this.mainScript = mainScript;
        }
    }

    private static class Value {
        final long threadID;
        volatile String json = "undefined";

        Value(long threadID) {
            this.threadID = threadID;
        }
    }

    private static final Map<Thread, Engine> engines = new ConcurrentHashMap<>();
    private static final Map<Long, Value> values = new ConcurrentHashMap<>();
    private static final Map<Long, Long> storedValues = new ConcurrentHashMap<>();
    private static final AtomicLong lastID = new AtomicLong();

    public static Engine getEngine(Thread thread) {
        return engines.get(thread);
    }

    @Implementation
    protected static void newEngine(String androidPath, String telvenorPath) {
        engines.put(Thread.currentThread(), new Engine(androidPath, telvenorPath));
    }

    @Implementation
    protected static void startEngine() {
        engines.get(Thread.currentThread()).started = true;
    }

    @Implementation
    protected static int runLoopOnce() {
        Engine engine = engines.get(Thread.currentThread());
        return engine != null && engine.started ? 1 : 0;
    }

    @Implementation
    protected static void stopEngine() {
        Engine engine = engines.remove(Thread.currentThread());
        if (engine != null) {
            engine.started = false;
        }
    }

    @Implementation
    protected static long newValue() {
        long jxValue = lastID.incrementAndGet();
        values.put(jxValue, new Value(Thread.currentThread().getId()));
        return jxValue;
    }

    @Implementation
    protected static void deleteValue(long jxValue) {
        values.remove(jxValue);
    }

    @Implementation
    protected static String getJSONValue(long jxValue) {
        return values.get(jxValue).json;
    }

    @Implementation
    protected static void setJSONValue(long jxValue, String json) {
        values.get(jxValue).json = json;
    }

    @Implementation
    protected static long getStoredValue(long id, long jxValueId) {
        Long jxValue = storedValues.get(jxValueId);
        return jxValue == null ? 0 : jxValue;
    }

    @Implementation
    protected static long getThreadID(long jxValue) {
        return values.get(jxValue).threadID;
    }

    @Implementation
    protected static long storeValue(long jxValue) {
        long id = lastID.incrementAndGet();
        storedValues.put(id, jxValue);
        return id;
    }

    @Implementation
    protected static long clearValue(long id, long jxValueId) {
        Long jxValue = storedValues.remove(jxValueId);
        return jxValue == null ? 0 : jxValue;
    }

    @Implementation
    protected static void callFunction(long id, long[] args, long resultValue) {
        throw new IllegalStateException("Value " + id + " is not a function: the engine stand-in runs no script");
    }
}
