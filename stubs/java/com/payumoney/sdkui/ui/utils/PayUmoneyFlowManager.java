// Stand-in for the PayUmoney billing SDK (com.payumoney): billing always answers unpaid; the checkout screen answers FAILED, so no payment succeeds.
package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;

public final class PayUmoneyFlowManager {
    public static final int REQUEST_CODE_PAYMENT = 10000;
    public static final String INTENT_EXTRA_TRANSACTION_RESPONSE = "INTENT_EXTRA_TRANSACTION_RESPONSE";

    private PayUmoneyFlowManager() {
    }

    public static void startPayUMoneyFlow(PayUmoneySdkInitializer.PaymentParam params, Activity activity, int style, boolean overrideResultScreen) {
        Log.i("PayUmoney", "no payment service in this build: payment not made");
        activity.startActivityForResult(new Intent(activity, PayUmoneyActivity.class), REQUEST_CODE_PAYMENT);
    }
}
