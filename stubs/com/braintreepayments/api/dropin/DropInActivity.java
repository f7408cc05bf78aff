// Stand-in for the Braintree drop-in screen (billing): it answers unpaid, finishing at once with
// RESULT_CANCELED and no nonce. Only a test's own call hands a nonce back.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class DropInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
