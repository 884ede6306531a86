/*
 * Drives the reflection bridge through Script.mew, as a script would. java.getClass and
 * java.newInstance answer with handles, maps marked "!javaObject", that later calls take as
 * receivers or arguments. java.invokeMethod picks among overloads and converts JSON doubles,
 * booleans and lists to parameter types. Static members are reached only through a class handle
 * and instance members only through an object handle. A failure either raises an Error with a
 * fixed message or answers null. Handles keep retain counts in Placeholder that the autorelease
 * drain lowers, and an unheld object's collection is reported through java.finalizeObject.
 */
package cn.zennozo.support.runtime.android.libmewchan.rtti;

import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.core.Core;
import cn.zennozo.support.runtime.android.libmewchan.core.Script;
import cn.zennozo.support.runtime.android.libmewchan.core.WrapperFunction;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RTTITest {

    /**
     * Members chosen to probe the bridge: a static and an instance field, String/Object overloads,
     * int, boolean, char and array parameters, and an instance method.
     */
    public static class Sample {
        public static int total = 1;
        public String name = "sample";

        public Sample(String name) {
            this.name = name;
        }

        public static String pick(Object value) {
            return "object";
        }

        public static String pick(String value) {
            return "string";
        }

        public static String repeat(String text, int times, boolean upper) {
            String result = "";
            for (int i = 0; i < times; i++) {
                result += upper ? text.toUpperCase() : text;
            }
            return result;
        }

        public static String letter(char letter) {
            return String.valueOf(letter);
        }

        public static int count(String[] items) {
            return items.length;
        }

        public String greet(String other) {
            return name + " greets " + other;
        }
    }

    /**
     * The class handle is fetched again before each test, after RTTI is ready.
     */
    private Object sampleClass;

    @Before
    public void ready() throws InterruptedException {
        Script.ready();
        sampleClass = Script.mew("java.getClass", Sample.class.getName());
    }

    /**
     * The AssertionError thrown by fail() is also an Error, so it is caught here and fails on the
     * message comparison.
     */
    private static void expectError(String message, String method, Object... arguments) {
        try {
            Script.mew(method, arguments);
            fail();
        } catch (Error error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void scriptCallsIntoJava() {
        // The constructor taking "Ann" is chosen, and the answer is a handle map with
        // "!javaObject" true.
        Map<?, ?> sample = (Map<?, ?>) Script.mew("java.newInstance", sampleClass, Arrays.asList("Ann"));
        assertEquals(true, sample.get("!javaObject"));
        assertEquals("Ann greets Bob", Script.mew("java.invokeMethod", sample, "greet", Arrays.asList("Bob")));
        assertEquals(Sample.class.getName(), Script.mew("java.getClassName", sample));
        assertEquals(true, Script.mew("java.isKindOf", sample, Script.mew("java.getClass", "java.lang.Object")));
        assertEquals(false, Script.mew("java.isKindOf", sample, Script.mew("java.getClass", "java.lang.String")));
        assertEquals(true, Script.mew("java.hasMethod", sample, "greet"));
        assertEquals(true, Script.mew("java.hasProperty", sample, "name"));
        Script.mew("java.setProperty", sample, "name", "Cy");
        assertEquals("Cy", Script.mew("java.getProperty", sample, "name"));
        Object pointClass = Script.mew("java.getClass", "android.graphics.Point");
        // The JSON numbers arrive as doubles, yet the test expects a Point to be built from them.
        Object point = Script.mew("java.newInstance", pointClass, Arrays.asList(1.0, 2.0));
        // An equal but distinct object has its own handle.
        Object other = Script.mew("java.newInstance", pointClass, Arrays.asList(1.0, 2.0));
        // Handles follow identity, so two equal Points get different handles and setting y on one
        // leaves the other at 2.0.
        assertNotEquals(point, other);
        Script.mew("java.setProperty", point, "y", 9.0);
        assertEquals(9.0, Script.mew("java.getProperty", point, "y"));
        assertEquals(2.0, Script.mew("java.getProperty", other, "y"));
        // A constant is named by class and field joined with dots. The int comes back as a double.
        assertEquals((double) Integer.MAX_VALUE, Script.mew("java.getConstant", "java.lang.Integer.MAX_VALUE"));
        assertNull(Script.mew("java.retain", sample));
        assertNull(Script.mew("java.autorelease", sample));
        assertNull(Script.mew("java.release", sample));
        assertNull(Script.mew("java.finishJob"));

        // The handle comes back as the same object.
        Sample object = (Sample) Handle.javaize(Looper.getMainLooper().getThread(), sample);
        assertEquals("Cy", object.name);
        // A handle passed in and returned unchanged comes back as an equal handle.
        assertEquals(sample, Script.mew("java.invokeMethod", Script.mew("java.getClass", "java.util.Objects"),
                "requireNonNull", Arrays.asList(sample)));
    }

    @Test
    public void overloadsAreScoredAndArgumentsConverted() {
        // A string argument scores better for pick(String), while a list only fits pick(Object).
        assertEquals("string", Script.mew("java.invokeMethod", sampleClass, "pick", Arrays.asList("x")));
        assertEquals("object", Script.mew("java.invokeMethod", sampleClass, "pick", Arrays.asList(Arrays.asList("x"))));
        // 2.0 becomes the int 2 and 1.0 the boolean true, giving "ab" twice in upper case.
        assertEquals("ABAB", Script.mew("java.invokeMethod", sampleClass, "repeat", Arrays.asList("ab", 2.0, 1.0)));
        assertEquals("ab", Script.mew("java.invokeMethod", sampleClass, "repeat", Arrays.asList("ab", 1.0, false)));
        // 98.0 converts to the char 'b'.
        assertEquals("b", Script.mew("java.invokeMethod", sampleClass, "letter", Arrays.asList(98.0)));
        // A list fills a String[] parameter, and the int result returns as 2.0.
        assertEquals(2.0, Script.mew("java.invokeMethod", sampleClass, "count", Arrays.asList(Arrays.asList("a", "b"))));
        assertEquals(Arrays.asList(1, "a"), Script.mew("java.invokeMethod", Script.mew("java.getClass", "java.util.Arrays"),
                "asList", Arrays.asList(Arrays.asList(1.0, "a"))));
        // A plain string acts as a receiver for String methods, and the returned array comes back
        // as a list.
        assertEquals(Arrays.asList("a", "b"), Script.mew("java.invokeMethod", "a,b", "split", Arrays.asList(",")));
        String text = "a\"b\\c\nd";
        assertEquals(text, Script.mew("java.invokeMethod", text, "toString", Collections.emptyList()));
        assertEquals("e", Script.mew("java.invokeMethod", "hello", "charAt", Arrays.asList(1.0)));
        // The string "2" is not converted to an int, so no overload fits. Sample also has no
        // two-number constructor.
        expectError("Method not found", "java.invokeMethod", sampleClass, "repeat", Arrays.asList("ab", "2", true));
        expectError("Method not found", "java.newInstance", sampleClass, Arrays.asList(1.0, 2.0));
    }

    @Test
    public void staticAndInstanceMembersAreApart() {
        Object sample = Script.mew("java.newInstance", sampleClass, Arrays.asList("Ann"));
        // A class handle cannot reach the instance method greet, and an instance handle cannot
        // reach the static pick.
        expectError("Method not found", "java.invokeMethod", sampleClass, "greet", Arrays.asList("Bob"));
        expectError("Method not found", "java.invokeMethod", sample, "pick", Arrays.asList("x"));
        assertEquals(false, Script.mew("java.hasMethod", sampleClass, "greet"));
        assertEquals(true, Script.mew("java.hasMethod", sampleClass, "pick"));
        assertEquals(true, Script.mew("java.hasProperty", sampleClass, "total"));
        assertEquals(false, Script.mew("java.hasProperty", sample, "total"));
        // A name that matches no field at all answers null, while a static field seen from an
        // instance answers false.
        assertNull(Script.mew("java.hasProperty", sample, "missing"));
        assertEquals(1.0, Script.mew("java.getProperty", sampleClass, "total"));
        expectError("Property not found", "java.getProperty", sample, "total");
        expectError("Property not found", "java.setProperty", sampleClass, "name", "x");
        // getConstant only resolves static fields.
        expectError("Field not found", "java.getConstant", Sample.class.getName() + ".name");
    }

    @Test
    public void errorsGiveNull() {
        // These failures answer null instead of raising an Error.
        assertEquals("null", Core.toJSON(Script.mew("java.getClass", "no.such.Class")));
        assertNull(Script.mew("java.getConstant", "no.such.Class.FIELD"));
        assertNull(Script.mew("java.noSuchMethod"));
        assertEquals(false, Script.mew("java.isKindOf", null, sampleClass));
        assertNull(Script.mew("java.getClassName", (Object) null));
        // A map marked "!javaObject" but carrying no handle resolves to null.
        assertNull(Handle.javaize(Looper.getMainLooper().getThread(),
                Collections.singletonMap("!javaObject", true)));
    }

    /**
     * Holds the handle UUIDs reported through java.finalizeObject. It tolerates being added to
     * while waitFor reads it.
     */
    private static final List<Object> finalized = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private static Integer retainCount(Object object) {
        try {
            Field field = Placeholder.class.getDeclaredField("retainedObjects");
            field.setAccessible(true);
            return ((Map<Object, Integer>) field.get(null)).get(object);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    @Test
    public void handlesCountRetainsUntilTheAutoreleaseDrain() throws Exception {
        final Thread main = Looper.getMainLooper().getThread();
        final Sample sample = new Sample("kept");
        // Each jsonize retains once, so two calls give one equal handle with a count of 2. The
        // drain then removes the entry, yet the handle still resolves.
        Object json = Handle.jsonize(main, sample);
        assertEquals(json, Handle.jsonize(main, sample));
        assertEquals(2, (int) retainCount(sample));
        Script.waitFor(() -> Objects.equals(retainCount(sample), null));
        assertSame(sample, Handle.javaize(main, json));

        // java.retain adds a lasting retain, and its own call also leaves an autoreleased one, so
        // the count is 2 and the drain leaves 1. Two releases then bring it to null.
        Script.mew("java.retain", json);
        assertEquals(2, (int) retainCount(sample));
        Script.waitFor(() -> Objects.equals(retainCount(sample), 1));
        Script.mew("java.release", json);
        Script.mew("java.release", json);
        Script.waitFor(() -> Objects.equals(retainCount(sample), null));
        // Within a list only Java objects become handles, while the string and the number pass as
        // they are.
        List<Object> list = (List<Object>) Handle.jsonize(main, Arrays.asList(sample, "text", 1));
        assertEquals(Arrays.asList(json, "text", 1), list);

        // An object that nothing holds after the drain dies, and the script is told its handle's UUID.
        if (MainThread.getFunction("java.finalizeObject") == null) {
            MainThread.importFunction("java.finalizeObject", new WrapperFunction(arguments -> finalized.add(arguments.get(0))));
        }
        // The handle map's "handle" entry is the UUID the script is told about.
        final Object gone = ((Map<?, ?>) Handle.jsonize(main, new Sample("gone"))).get("handle");
        // Each round asks for a collection and jsonizes another Sample until the UUID is reported,
        // within waitFor's 10 s.
        Script.waitFor(() -> {
            System.gc();
            Handle.jsonize(main, new Sample("next"));
            return finalized.contains(gone);
        });
    }
}
