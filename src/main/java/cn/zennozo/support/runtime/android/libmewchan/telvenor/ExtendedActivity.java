/*
 * Binds an activity to a Telvenor and a processor function. onResume takes the Telvenor and
 * activity IDs from intent extras, onSaveInstanceState parks the binding in a static map, and
 * onRestoreInstanceState takes it back when the activity is recreated. executeTelvenorCommand
 * blocks the caller until the registered processor answers. finish drops the activity from both
 * static maps.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the link to a Telvenor across activity recreation: live activities are indexed by ID, and
 * saved state is parked in a static map keyed by the same ID.
 */
public class ExtendedActivity extends Activity {

    /**
     * Intent extra keys: the first holds the ID used to look up the Telvenor, and the second holds
     * the ID this activity is registered under.
     */
    public static final String TELVENOR_FIELD = "cn.zennozo.support.runtime.android.libmewchan.telvenor.Telvenor";
    public static final String ACTIVITY_FIELD = "cn.zennozo.support.runtime.android.libmewchan.telvenor.Activity";

    /**
     * Static, so saved entries outlive the activity object but not the process. Entries are
     * removed only by finish.
     */
    private static Map<String, Entry> mewchans = new HashMap<String, Entry>();
    private static Map<String, ExtendedActivity> activities = new HashMap<String, ExtendedActivity>();

    /**
     * A snapshot of an activity's binding, copied from its fields when its state is saved.
     */
    private static class Entry {

        public Telvenor telvenor;
        public Object data;
        public Function processor;

        public Entry(ExtendedActivity activity) {

            this.telvenor = activity.telvenor;
            this.data = activity.telvenorData;
            this.processor = activity.telvenorProcessor;

        }

    }

    private Telvenor telvenor;
    private Object telvenorData;
    private Function telvenorProcessor;

    private Intent lastIntent;
    private String activityID;

    public void setTelvenor(Telvenor telvenor) {
        this.telvenor = telvenor;
    }

    public Telvenor getTelvenor() {
        return this.telvenor;
    }

    public Object getTelvenorData() {
        return this.telvenorData;
    }

    public void setTelvenorData(Object data) {
        this.telvenorData = data;
    }

    /**
     * Requires a Telvenor to have been set first.
     */
    public void dispatchTelvenorEvent(Object event) {
        this.telvenor.dispatchEvent(event);
    }

    public void registerTelvenorProcessor(Function processor) {
        this.telvenorProcessor = processor;
    }

    /**
     * Blocks until the processor's callback runs, whether that happens inside invoke or later on
     * another thread. A callback error is rethrown wrapped in RuntimeException, and so is an
     * interrupt while waiting. A processor must be registered first.
     */
    public Object executeTelvenorCommand(Object command) {

        final Object[] exception = {null};
        final Object[] result = {null};

        final boolean[] callbacked = {false};

        this.telvenorProcessor.invoke(CollectionSolution.generateList(command), new Function.Callback() {
            @Override
            public void onFunctionCallback(Error error, Object response) {

                if (error != null) {
                    exception[0] = error;
                } else {
                    result[0] = response;
                }

                // notify comes before the flag is set, but both happen inside the lock, so the
                // waiter cannot observe one without the other.
                synchronized (result) {

                    result.notify();

                    callbacked[0] = true;
                }

            }
        });

        synchronized (result) {

            // The flag covers a callback that finished before the wait began, and spurious
            // wakeups.
            while (!callbacked[0]) {
                try {

                    result.wait();

                } catch (InterruptedException interruptedException) {

                    throw new RuntimeException(interruptedException);

                }
            }

        }

        if (exception[0] != null) {
            throw new RuntimeException((Throwable)exception[0]);
        }

        return result[0];
    }

    public void updateByTelvenorOrder(Object order) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = this.getIntent();

        // Each intent is bound once, so a plain resume does not register the activity again. Both
        // extras must be present for binding to happen.
        if (!intent.equals(this.lastIntent)) {

            this.lastIntent = intent;

            String telvenorID = intent.getStringExtra(TELVENOR_FIELD);
            String activityID = intent.getStringExtra(ACTIVITY_FIELD);

            if (telvenorID != null && activityID != null) {

                // The value stored under telvenorID must be a Telvenor for this cast to succeed.
                this.setTelvenor((Telvenor)Telvenor.getVariable(telvenorID));

                Telvenor.putVariable(activityID, this);

                this.activityID = activityID;

                activities.put(this.activityID, this);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring is skipped when onResume-style binding has already set an ID or Telvenor.
        if (this.activityID == null && this.telvenor == null) {

            // The ID read from the bundle is kept only if this process still holds a saved entry
            // for it. Otherwise it is reset to null and nothing is bound.
            this.activityID = savedInstanceState.getString(ACTIVITY_FIELD);

            if (this.activityID != null) {

                if (mewchans.containsKey(this.activityID)) {

                    Entry entry = mewchans.get(this.activityID);

                    this.setTelvenor(entry.telvenor);
                    this.registerTelvenorProcessor(entry.processor);
                    this.setTelvenorData(entry.data);

                    // The restored binding is this intent's, so onResume does not take it again.
                    this.lastIntent = this.getIntent();

                    activities.put(this.activityID, this);

                } else {
                    this.activityID = null;
                }

            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An activity that was never bound stores its entry under a null key and saves a null ID,
        // which restore then ignores.
        mewchans.put(this.activityID, new Entry(this));

        outState.putString(ACTIVITY_FIELD, this.activityID);

    }

    /**
     * An activity destroyed without finish stays in both maps.
     */
    public void finish() {

        if (this.activityID != null) {

            mewchans.remove(this.activityID);
            activities.remove(this.activityID);

        }

        super.finish();
    }

    /**
     * Returns null for an ID that is not registered.
     */
    public static ExtendedActivity getActivity(String activityID) {
        return activities.get(activityID);
    }

}
