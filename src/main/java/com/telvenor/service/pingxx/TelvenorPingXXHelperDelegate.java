/*
 * Launches a Ping++ payment activity and routes its activity result back to the callback that
 * started it. The static initializer creates one shared instance and registers it with Helper, so
 * result events reach onTelvenorActionExecuted. startPayment stores the callback under a fresh
 * request code and then starts the activity. The result handler looks that code up, removes it,
 * and calls the callback with either an error string or null plus extra details.
 */
package com.telvenor.service.pingxx;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.Helper;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.ContextSolution;
import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import com.pingplusplus.android.PingppLog;

import java.util.HashMap;
import java.util.Map;

public class TelvenorPingXXHelperDelegate implements Helper.Delegate {
    private static TelvenorPingXXHelperDelegate sharedDelegate;
    /**
     * Base request code: each payment adds the current paymentIndex to it, so request codes count
     * up from here.
     */
    private static int START_REQUEST_CODE_PAYMENT = 2348245;

    private int paymentIndex;
    /**
     * Pending callbacks keyed by request code; an entry lives from startPayment until its result
     * arrives.
     */
    private Map<Integer, Function> callbacks;

    public static TelvenorPingXXHelperDelegate getSharedDelegate() {
        return TelvenorPingXXHelperDelegate.sharedDelegate;
    }

    static {
        PingppLog.DEBUG = true;
        TelvenorPingXXHelperDelegate.sharedDelegate = new TelvenorPingXXHelperDelegate();
        // Registering here means the delegate starts receiving Helper actions as soon as the class
        // is loaded.
        Helper.registerDelegate(TelvenorPingXXHelperDelegate.sharedDelegate);
    }

    private TelvenorPingXXHelperDelegate() {
        super();
        this.paymentIndex = 0;
        this.callbacks = new HashMap<Integer, Function>();
    }

    @Override
    public Object onTelvenorActionExecuted(Map<String, Object> action, Object data) {
        Object result = null;

        if ("android.application.didReceiveActivityResult".equals(action.get("event"))) {
            int requestCode = TypeSolution.<Integer>cast(action.get("requestCode"));
            int resultCode = TypeSolution.<Integer>cast(action.get("resultCode"));
            Intent intent = (Intent)action.get("intent");

            // Results whose request code was not issued by startPayment, such as those of
            // unrelated activities, are ignored.
            if (this.callbacks.containsKey(requestCode)) {
                Function callback = this.callbacks.get(requestCode);
                // Removing the entry before invoking means each callback fires at most once per
                // payment.
                this.callbacks.remove(requestCode);

                if (resultCode == Activity.RESULT_OK) {
                    // The pay_result extra picks the branch; error_msg and extra_msg are only
                    // joined into the message text.
                    String resultPayment = intent.getExtras().getString("pay_result");
                    String errorMessage = intent.getExtras().getString("error_msg");
                    String extraMessage = intent.getExtras().getString("extra_msg");

                    if (callback != null){
                        if("success".equals(resultPayment)) {
                            // On success the first list element is null, meaning no error, and the
                            // second is a map holding extraMessage.
                            callback.invoke(CollectionSolution.generateList(null,
                                            CollectionSolution.generateMap("extraMessage", extraMessage)),
                                    null);

                        } else if("cancel".equals(resultPayment)) {
                            callback.invoke(CollectionSolution.generateList("Payment has been canceled: " +
                                            errorMessage + "; " + extraMessage),
                                    null);
                        } else if("fail".equals(resultPayment)) {
                            callback.invoke(CollectionSolution.generateList("Failed to finish the payment: " +
                                            errorMessage + "; " + extraMessage),
                                    null);
                        } else {
                            callback.invoke(CollectionSolution.generateList("Unknown error for the payment: " +
                                            errorMessage + "; " + extraMessage),
                                    null);
                        }
                    }
                } else {
                    if (callback != null){
                        // Any result code other than RESULT_OK ends here with a generic message,
                        // without reading the intent extras.
                        callback.invoke(CollectionSolution.generateList("Failed to get activity result"),
                                null);
                    }
                }
            }
        }

        // No value is ever produced for the action; result stays null.
        return result;
    }

    public void startPayment(String charge, Function callback) {
        Intent intent = new Intent();
        String packageName = ContextSolution.getApplicationContext().getPackageName();
        // The payment screen is the WXPayEntryActivity class under the app's own package name.
        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);

        // Each payment gets its own request code so the result can be matched to its callback
        int requestCode = TelvenorPingXXHelperDelegate.START_REQUEST_CODE_PAYMENT + this.paymentIndex;
        // The first payment uses 2348245 and the second uses 2348246, so concurrent payments never
        // share a callback slot.
        this.paymentIndex++;

        // The callback is stored before the launch, so it is already in the map when the result
        // comes back.
        this.callbacks.put(requestCode, callback);
        ContextSolution.getCurrentActivity().startActivityForResult(intent, requestCode);
    }
}
