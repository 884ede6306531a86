/*
 * Starts ExtendedActivity with Intent extras carrying a Telvenor, registered through putVariable,
 * and the activity's own ID. While the activity lives it is found under that ID, and finishing
 * removes it. Commands go to the registered processor function and return its answer directly, and
 * a processor's error is thrown as a RuntimeException whose cause is that Error. After recreate,
 * the Telvenor, its data, the processor and the ID registration are all expected back from saved
 * state, as is the text in views. A saved ID that matches nothing leaves the activity without a
 * Telvenor.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewchan.core.WrapperFunction;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ExtendedActivityTest {

    /** A script-driven page with a text field. */
    public static class Page extends ExtendedActivity {
        /**
         * The EditText gets an ID because Android only saves a view's state across recreate when
         * the view has one.
         */
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EditText text = new EditText(this);
            text.setId(1);
            setContentView(text);
        }
    }

    /** Starts the activity as the script does: its Telvenor and its own ID travel as extras. */
    private static ActivityController<ExtendedActivity> start(Telvenor telvenor, String activityID) {
        // The Telvenor travels as the value putVariable returns, and the activity looks it up from
        // that value.
        Intent intent = new Intent()
                .putExtra(ExtendedActivity.TELVENOR_FIELD, Telvenor.putVariable(telvenor))
                .putExtra(ExtendedActivity.ACTIVITY_FIELD, activityID);
        return Robolectric.buildActivity(ExtendedActivity.class, intent).setup();
    }

    @Test
    public void scriptDrivesTheActivityThroughItsTelvenor() {
        // The Telvenor is never started here; binding and command routing do not need its script
        // thread.
        Telvenor telvenor = new Telvenor();
        ActivityController<ExtendedActivity> controller = start(telvenor, "page");
        ExtendedActivity activity = controller.get();
        assertSame(telvenor, activity.getTelvenor());
        // The activity is registered under its ID both as a Telvenor variable and in
        // ExtendedActivity's own lookup.
        assertSame(activity, Telvenor.getVariable("page"));
        assertSame(activity, ExtendedActivity.getActivity("page"));

        activity.registerTelvenorProcessor(new WrapperFunction(arguments -> "done " + arguments.get(0)));
        assertEquals("done open", activity.executeTelvenorCommand("open"));

        activity.finish();
        assertNull(ExtendedActivity.getActivity("page"));
    }

    @Test
    public void processorErrorsAreThrown() {
        ExtendedActivity activity = start(new Telvenor(), "failing").get();
        // Overriding the callback form makes the processor report an error instead of a result.
        activity.registerTelvenorProcessor(new WrapperFunction(arguments -> null) {
            public void invoke(List<Object> arguments, Function.Callback callback) {
                callback.onFunctionCallback(new Error("no such command"), null);
            }
        });
        try {
            activity.executeTelvenorCommand("open");
            fail();
        } catch (RuntimeException exception) {
            assertEquals("no such command", exception.getCause().getMessage());
        }
    }

    @Test
    public void savedStateBringsTheBindingBack() {
        Telvenor telvenor = new Telvenor();
        ActivityController<ExtendedActivity> controller = start(telvenor, "kept");
        controller.get().setTelvenorData("data");
        controller.get().registerTelvenorProcessor(new WrapperFunction(arguments -> "restored"));

        // recreate destroys the activity and builds a new one from its saved state bundle.
        ExtendedActivity recreated = controller.recreate().get();
        assertSame(telvenor, recreated.getTelvenor());
        assertEquals("data", recreated.getTelvenorData());
        assertEquals("restored", recreated.executeTelvenorCommand("open"));
        assertSame(recreated, ExtendedActivity.getActivity("kept"));

        // What the user typed comes back with the views.
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
        ((EditText) page.get().findViewById(1)).setText("typed");
        assertEquals("typed", ((EditText) page.recreate().get().findViewById(1)).getText().toString());

        Bundle state = new Bundle();
        state.putString(ExtendedActivity.ACTIVITY_FIELD, "unknown");
        // setup(state) hands in a saved state with no Intent extras. Its ID matches nothing, so no
        // Telvenor is bound.
        ExtendedActivity unbound = Robolectric.buildActivity(ExtendedActivity.class).setup(state).get();
        assertNull(unbound.getTelvenor());
        unbound.finish();
    }
}
