// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the
// app calls. It signs in the account that the system properties facebook.id, facebook.name and
// facebook.email give; see login.widget.LoginButton.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }

    public static void clearLoggingBehaviors() {
    }
}
