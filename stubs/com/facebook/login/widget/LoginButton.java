// Stand-in for the Facebook SDK's login button: a click runs the listener the app set, then signs
// in the account that the system property facebook.id names, ending on the main looper in the
// registered callback's onSuccess, or in onCancel when no account is set.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        final FacebookCallback<LoginResult> signIn = callback;
        if (signIn != null) {
            final String id = System.getProperty("facebook.id");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (id != null) {
                        signIn.onSuccess(new LoginResult(id));
                    } else {
                        signIn.onCancel();
                    }
                }
            });
        }
        return handled;
    }
}
