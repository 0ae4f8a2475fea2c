/*
 * Stand-in for Facebook's ad and analytics SDK, which needs an app id issued by Facebook. It does
 * nothing but let the setup screen run.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Empty in this stub; the real method sets up the SDK.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
