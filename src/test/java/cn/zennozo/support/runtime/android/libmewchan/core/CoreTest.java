/*
 * Tests the bridge between Java and the script engine, with ShadowCore recording, per thread, the
 * engine each thread starts. It covers engine startup on the main thread and on a Telvenor's own
 * thread, with argv built from the options. It covers functions passed both ways with their
 * callbacks, java.dispatch to the main thread and to a script thread, and the JSON rules Core
 * uses. The static calls list collects every js.callFunction call and is cleared at the start of
 * each test that reads it.
 */
package cn.zennozo.support.runtime.android.libmewchan.core;

import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.rtti.MainThread;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.Telvenor;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import telvenor.ShadowCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Each entry is the argument list one js.callFunction call received: the function ID first,
     * then its arguments.
     */
    private static final List<Object> calls = new ArrayList<>();

    /** The script's js.callFunction on the main thread: records each call and answers "done". */
    private static void importCallFunction() {
        // A second import of a name is refused with an Error, as the script.onReady case below
        // shows, so the name is imported only when it is absent.
        if (MainThread.getFunction("js.callFunction") == null) {
            MainThread.importFunction("js.callFunction", new WrapperFunction(arguments -> {
                calls.add(arguments);
                return "done";
            }));
        }
    }

    @Test
    public void engineRunsOnMainThreadAndOnEachTelvenorThread() throws Exception {
        Script.ready();
        ShadowCore.Engine main = ShadowCore.getEngine(Looper.getMainLooper().getThread());
        assertTrue(main.started);
        // HOME is expected to be the modules path with its resource/res/raw/modules tail cut. For
        // example, /h/resource/res/raw/modules gives HOME "/h".
        assertTrue(main.modulesPath.endsWith("/resource/res/raw/modules"));
        assertTrue(main.mainScript.contains("process.env.HOME = " + Core.toJSON(main.modulesPath.replace("/resource/res/raw/modules", "")) + ";"));
        assertTrue(MainThread.getMethod("java.invokeMethod") != null);

        Map<String, Object> options = new HashMap<>();
        options.put("path", "engine-test.chan");
        options.put("printTelvenorLogo", false);
        options.put("logLevel", "warn");
        options.put("logMewWithUsages", "*");
        // The options are expected to become argv flags after "mew" and the path. A camelCase key
        // becomes a dashed flag, and false becomes "no": printTelvenorLogo=false gives
        // --print-telvenor-logo=no.
        Telvenor telvenor = new Telvenor(options);
        telvenor.start();
        Thread thread = Script.threadFor("engine-test.chan");
        String script = ShadowCore.getEngine(thread).mainScript;
        // The slice runs from "process.argv = [" through the "]" of the first "];". Each argument
        // is only checked as contained, not for its order.
        String argv = script.substring(script.indexOf("process.argv = ["), script.indexOf("];") + 1);
        for (String argument : Arrays.asList("\"mew\"", "\"engine-test.chan\"", "\"--print-telvenor-logo=no\"",
                "\"--log-level=warn\"", "\"--log-mew-with-usages=*\"")) {
            assertTrue(argv, argv.contains(argument));
        }
        assertTrue(thread.getMethod("java.dispatch") != null);

        // A Telvenor refused for an unknown option leaves the others to be found.
        try {
            // The AssertionError from fail() is itself an Error, so it also lands in the catch and
            // fails there on the message comparison.
            new Telvenor(Collections.<String, Object>singletonMap("colour", "red"));
            fail();
        } catch (Error error) {
            assertEquals("Invalid option for telvenor", error.getMessage());
        }
        // On the test's own thread no Telvenor is current, though the started one runs on its
        // thread.
        assertNull(Telvenor.getCurrentTelvenor());

        // The script finds its own Telvenor, and java.abandonJob ends the thread's loop.
        assertEquals(Boolean.TRUE, Script.on(thread, () -> {
            // These calls run on the script thread, so the class handle and the result belong to
            // that thread's bridge.
            Object telvenorClass = Script.mew("java.getClass", Telvenor.class.getName());
            Object current = Script.mew("java.invokeMethod", telvenorClass, "getCurrentTelvenor", Collections.emptyList());
            return Script.mew("java.isKindOf", current, telvenorClass);
        }));
        assertSame(telvenor, Script.on(thread, Telvenor::getCurrentTelvenor));
        // After java.abandonJob, the join gives the thread up to 5 s to end. The test then expects
        // the Telvenor finished and the thread's engine gone.
        Script.on(thread, () -> Script.mew("java.abandonJob"));
        thread.join(5000);
        assertTrue(telvenor.isFinished());
        assertNull(ShadowCore.getEngine(thread));
    }

    @Test
    public void functionsPassBetweenJavaAndScript() throws Exception {
        Script.ready();
        importCallFunction();
        calls.clear();

        // meww imports an engine function on the calling thread, once per name.
        Script.meww(Core.toJSON("script.onReady"), "(" + Core.newValue() + ")");
        assertSame(Looper.getMainLooper().getThread(), MainThread.getFunction("script.onReady").getThread());
        try {
            Script.meww(Core.toJSON("script.onReady"), "(" + Core.newValue() + ")");
            fail();
        } catch (Error error) {
            assertTrue(error.getMessage().contains("script.onReady"));
        }

        // A wrapped function calls through js.callFunction with its ID first.
        Function wrapped = (Function) Core.fromJSON("{\"!jsFunction\":\"f1\"}");
        assertEquals("done", wrapped.invoke(CollectionSolution.generateList(1.0)));
        assertEquals(Arrays.asList("f1", Arrays.asList(1.0)), calls.get(0));

        final Object[] answer = {null};
        // A one-element array lets the callback lambda hand its response out.
        wrapped.invoke(CollectionSolution.generateList(2.0), (error, response) -> answer[0] = response);
        assertEquals("done", answer[0]);

        // A function's call with a callback runs later on the thread that holds it.
        final List<Object> results = new ArrayList<>();
        // This function belongs to the main thread. A call with a callback is queued there, so
        // nothing is recorded until the looper idles.
        Function function = new Function(Looper.getMainLooper().getThread()) {
            public Object invoke(List<Object> arguments) {
                return arguments.get(0);
            }
        };
        function.invoke(CollectionSolution.generateList("later"), (error, response) -> results.add(response));
        assertTrue(results.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("later"), results);
    }

    @Test
    public void dispatchRunsOnTheTargetThreadsSchedule() throws Exception {
        Script.ready();
        importCallFunction();
        calls.clear();
        final List<Object> scheduled = new ArrayList<>();
        MainThread.importFunction("java.schedule", new WrapperFunction(arguments -> {
            scheduled.add(arguments);
            return "ran " + arguments.get(0);
        }));

        // A null thread ID sends the call to the main thread's java.schedule as [name, arguments]
        // and returns its answer.
        assertEquals("ran greet", Script.mew("java.dispatch", null, "greet", CollectionSolution.generateList("a")));
        assertEquals(Arrays.asList("greet", Arrays.asList("a")), scheduled.get(0));

        // With a wrapped callback as the fourth argument, dispatch returns null and delivers the
        // answer through js.callFunction as ["cb", ["ran greet"]].
        assertNull(Script.mew("java.dispatch", null, "greet", Collections.emptyList(),
                CollectionSolution.generateMap("!jsFunction", "cb")));
        assertEquals(Arrays.asList("cb", Arrays.asList("ran greet")), calls.get(0));

        // Dispatching to a script thread blocks until that thread's schedule has answered.
        Telvenor telvenor = new Telvenor(Collections.<String, Object>singletonMap("path", "dispatch-test.chan"));
        telvenor.start();
        final Thread thread = Script.threadFor("dispatch-test.chan");
        // The function reports which thread runs it. The target is named by getThreadID.
        thread.importFunction("java.schedule", new Function(thread) {
            public Object invoke(List<Object> arguments) {
                return java.lang.Thread.currentThread() == thread ? "on script thread" : "elsewhere";
            }
        });
        assertEquals("on script thread", Script.mew("java.dispatch", thread.getThreadID(), "where", Collections.emptyList()));

        try {
            // An ID that matches no thread raises an Error with this exact message.
            Script.mew("java.dispatch", "no-such-thread", "where", Collections.emptyList());
            fail();
        } catch (Error error) {
            assertEquals("Thread not found", error.getMessage());
        }
    }

    @Test
    public void jsonRules() {
        // A char encodes as a one-character string.
        assertEquals("\"c\"", Core.toJSON('c'));
        assertEquals("say \"hi\"\\\n", Core.fromJSON(Core.toJSON("say \"hi\"\\\n")));
        assertEquals("3", Core.toJSON(3));
        Map<String, Object> map = new HashMap<>();
        // A set is expected back as a list, a null map value is dropped, and nested maps and lists
        // keep their shape.
        map.put("kept", new LinkedHashSet<>(Arrays.asList(1, 2)));
        map.put("dropped", null);
        map.put("nested", Collections.singletonMap("list", Arrays.asList(true, "x")));
        Map<String, Object> expected = new HashMap<>();
        expected.put("kept", Arrays.asList(1, 2));
        expected.put("nested", Collections.singletonMap("list", Arrays.asList(true, "x")));
        assertEquals(expected, Core.fromJSON(Core.toJSON(map)));
        // A WrappedFunction encodes as {"!jsFunction": ID}, whether alone, in a list or in a set,
        // and decodes back to one with the same ID.
        WrappedFunction wrapped = new WrappedFunction("id", java.lang.Thread.currentThread());
        assertEquals("{\"!jsFunction\":\"id\"}", Core.toJSON(wrapped));
        assertEquals("[{\"!jsFunction\":\"id\"}]", Core.toJSON(Arrays.asList(wrapped)));
        assertEquals("[{\"!jsFunction\":\"id\"}]", Core.toJSON(Collections.singleton(wrapped)));
        assertEquals("id", ((WrappedFunction) ((List<?>) Core.fromJSON("[{\"!jsFunction\":\"id\"}]")).get(0)).getFunctionID());

        // A bare JSON number decodes as a Double.
        assertEquals(3.0, Core.fromJSON("3"));
        // "undefined" decodes to null, and single-quoted strings with escaped quotes are accepted.
        assertNull(Core.fromJSON("undefined"));
        assertEquals(false, Core.fromJSON("false"));
        assertEquals("a\"b", Core.fromJSON("\"a\\\"b\""));
        assertEquals("it's", Core.fromJSON("'it\\'s'"));
        // Null array items are kept, while null object members are dropped.
        assertEquals(Arrays.asList(1, null, Collections.singletonMap("k", "v")), Core.fromJSON("[1,null,{\"k\":\"v\",\"n\":null}]"));
        // An object holding "!jsFunction" decodes as a function even with other keys beside it.
        Object decoded = Core.fromJSON("{\"f\":{\"!jsFunction\":\"id\",\"other\":1}}");
        assertEquals("id", ((WrappedFunction) ((Map<?, ?>) decoded).get("f")).getFunctionID());
        // Malformed text decodes to null instead of throwing.
        assertNull(Core.fromJSON("{broken"));

        // A function travels as its stored engine value and comes back as a function of this thread.
        Function function = (Function) Core.fromJSON("(" + Core.newValue() + ")");
        Function back = (Function) Core.fromJSON(Core.toJSON(function));
        assertEquals(Core.toJSON(function), Core.toJSON(back));

        // A method name that is not a JSON string, or names no method, yields the JSON text
        // "null".
        assertEquals("null", Core.mew(new String[] {"3"}));
        assertEquals("null", Core.mew(new String[] {Core.toJSON("java.noSuchMethod")}));
    }
}
