/*
 * Stand-in for the Ping++ payment screen (not served; a payment service is not rebuilt). It takes
 * the charge and always answers unpaid: it finishes at once with a failed payment.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    private static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", "fail");
        result.putExtra("error_msg", "no payment service is here");
        result.putExtra("extra_msg", getIntent().getStringExtra(EXTRA_CHARGE));
        setResult(RESULT_OK, result);
        finish();
    }
}
