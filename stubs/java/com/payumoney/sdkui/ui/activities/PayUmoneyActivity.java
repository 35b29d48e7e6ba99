// Stand-in for the PayUmoney billing SDK (com.payumoney): its checkout screen; this build has no payment service, so it
// says so and finishes with a FAILED TransactionResponse, as the SDK answers an unpaid checkout.
package com.payumoney.sdkui.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

public class PayUmoneyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No payment service: payment not made");
        setContentView(text);
        TransactionResponse unpaid = new TransactionResponse(TransactionResponse.TransactionStatus.FAILED, "{\"result\":{\"status\":\"failure\"}}");
        setResult(RESULT_OK, new Intent().putExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE, unpaid));
        finish();
    }
}
