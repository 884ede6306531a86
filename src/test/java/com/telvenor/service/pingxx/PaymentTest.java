/*
 * Robolectric tests that walk a payment from the app to the Ping++ screen and back to the script's
 * callback. `pay` opens an app activity, asks the shared `TelvenorPingXXHelperDelegate` to start a
 * payment, and returns the activity-for-result request it made. The callback appends what it
 * receives to `answers`. `answer` feeds a result back through `village` and pops that entry. Each
 * `pay` replaces `village`, so a request must be answered before the next `pay`.
 */
package com.telvenor.service.pingxx;

import android.app.Activity;
import android.content.Intent;

import cn.zennozo.support.runtime.android.libmewchan.core.WrapperFunction;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;

import com.pingplusplus.android.PaymentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Filled in callback order by the `WrapperFunction`; `answer` takes the newest entry, so each
     * result is checked in isolation.
     */
    private final List<Object> answers = new ArrayList<>();
    private ShadowActivity village;

    /** Starts a payment from the running app, as the script does, and returns the request it made. */
    private ShadowActivity.IntentForResult pay(String charge) {
        village = shadowOf(Robolectric.buildActivity(cn.zennozo.androidchan.Activity.class).setup().get());
        TelvenorPingXXHelperDelegate.getSharedDelegate().startPayment(charge, new WrapperFunction(arguments -> answers.add(arguments)));
        return village.getNextStartedActivityForResult();
    }

    private Object answer(ShadowActivity.IntentForResult request, int resultCode, String payResult) {
        // The error and extra messages are fixed, so every failure text below ends in "error;
        // extra".
        Intent data = new Intent().putExtra("pay_result", payResult).putExtra("error_msg", "error").putExtra("extra_msg", "extra");
        village.receiveResult(request.intent, resultCode, data);
        // This relies on the callback running inside `receiveResult`; if nothing was added,
        // removing index -1 throws `IndexOutOfBoundsException`.
        return answers.remove(answers.size() - 1);
    }

    @Test
    public void paymentStartsTheServiceAndItsAnswerReachesTheCallback() {
        ShadowActivity.IntentForResult request = pay("{\"id\":\"ch_1\"}");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(packageName + ".wxapi.WXPayEntryActivity", request.intent.getComponent().getClassName());
        // The request names the package's `.wxapi.WXPayEntryActivity`, and the manifest must alias
        // it to `PaymentActivity`, which is checked through the alias's target.
        assertEquals(PaymentActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request.intent, 0).activityInfo.targetActivity);
        assertEquals("{\"id\":\"ch_1\"}", request.intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));

        // The payment stub finishes in `onCreate` with "fail", its own error text and the charge
        // as extra, giving "Failed to finish the payment: no payment service is here;
        // {"id":"ch_1"}".
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, request.intent).setup().get();
        assertTrue(payment.isFinishing());
        village.receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals(Arrays.asList(Arrays.asList("Failed to finish the payment: no payment service is here; {\"id\":\"ch_1\"}")), answers);
    }

    @Test
    public void eachResultGetsItsAnswer() {
        // Success gives a null first argument plus a map holding the extra message; every other
        // outcome gives one message string.
        assertEquals(Arrays.asList(null, CollectionSolution.generateMap("extraMessage", "extra")), answer(pay("a"), Activity.RESULT_OK, "success"));
        assertEquals(Arrays.asList("Payment has been canceled: error; extra"), answer(pay("b"), Activity.RESULT_OK, "cancel"));
        assertEquals(Arrays.asList("Unknown error for the payment: error; extra"), answer(pay("c"), Activity.RESULT_OK, "invalid"));
        ShadowActivity.IntentForResult request = pay("d");
        assertTrue(request.requestCode > 2348245);
        assertEquals(Arrays.asList("Failed to get activity result"), answer(request, Activity.RESULT_CANCELED, null));
        // A second result for an already answered request must reach no callback, so `answers`
        // stays empty.
        village.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(answers.isEmpty());
    }
}
