/*
 * Tests the static variable store of Telvenor, how an instance behaves after an event receiver
 * throws, and how Helper chains registered delegates over one action.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.core.WrapperFunction;
import cn.zennozo.support.runtime.android.libmewchan.rtti.Handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TelvenorTest {

    @Test
    public void variablesAreTakenOnceOrHandedToTheirWaiter() {
        // A value stored without a name gets a new id, and reading it takes it out, so the second
        // read is null.
        String id = Telvenor.putVariable("shared");
        assertEquals("shared", Telvenor.getVariable(id));
        assertNull(Telvenor.getVariable(id));

        Telvenor.putVariable("fixed", 1);
        Telvenor.putVariable("fixed", 2);
        assertEquals(2, Telvenor.getVariable("fixed"));

        final List<Object> received = new ArrayList<>();
        // Asking by function rather than by name yields an id with a waiter; a later put on that
        // id calls the waiter instead of storing the value, and returns the same id.
        String waiting = Telvenor.getVariable(new WrapperFunction(arguments -> received.add(arguments)));
        Object value = new Object();
        assertEquals(waiting, Telvenor.putVariable(waiting, value));
        // The waiter gets the value in script form: a map marked with !javaObject, which
        // Handle.javaize on the main looper's thread turns back into the same object.
        assertSame(value, ((List<?>) Handle.javaize(Looper.getMainLooper().getThread(), received.get(0))).get(0));
        assertEquals(true, ((Map<?, ?>) ((List<?>) received.get(0)).get(0)).get("!javaObject"));
        assertNull(Telvenor.getVariable(waiting));
        // Once delivered, the waiter is gone: nothing is stored under the id, and a second put
        // does not call it again.
        Telvenor.putVariable(waiting, "again");
        assertEquals(1, received.size());
    }

    @Test
    public void aReceiverThatThrowsLeavesEventsOpenToOtherThreads() throws InterruptedException {
        final Telvenor telvenor = new Telvenor();
        telvenor.dispatchEvent("queued");
        WrapperFunction failing = new WrapperFunction(arguments -> {
            throw new IllegalStateException("receiver failed");
        });
        // With an event already queued, registering the failing receiver and then dispatching must
        // each let the receiver's exception through.
        for (Runnable call : Arrays.<Runnable>asList(() -> telvenor.registerEventReceiver(failing), () -> telvenor.dispatchEvent("next"))) {
            try {
                call.run();
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        final List<Object> received = new ArrayList<>();
        // Another thread must still be able to register within five seconds; it is a daemon so
        // that, if it blocks, it cannot keep the JVM running.
        java.lang.Thread other = new java.lang.Thread(() -> telvenor.registerEventReceiver(new WrapperFunction(received::add)));
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    public void actionsPassThroughEveryDelegateOnce() {
        Helper.Delegate addOne = (action, resultant) -> (resultant == null ? 0 : (Integer) resultant) + (Integer) action.get("step");
        Helper.registerDelegate(addOne);
        // Registering the same instance twice counts once, while a separate lambda with the same
        // body counts again, so 5 is added twice: 0+5+5=10.
        Helper.registerDelegate(addOne);
        Helper.registerDelegate((action, resultant) -> (resultant == null ? 0 : (Integer) resultant) + (Integer) action.get("step"));
        assertEquals(10, Helper.executeAction(Collections.<String, Object>singletonMap("step", 5)));
    }
}
