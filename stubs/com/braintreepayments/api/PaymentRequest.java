// Stand-in for the Braintree drop-in (billing, not to be had here): the request opens the
// stand-in drop-in screen, which answers unpaid.
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

import com.braintreepayments.api.dropin.DropInActivity;

public class PaymentRequest {
    private String clientToken;

    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class).putExtra("client_token", clientToken);
    }
}
