/*
 * Stand-in for Facebook's ad and analytics SDK, which needs an app id issued by Facebook. It does
 * nothing but let the setup screen run.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    /**
     * Empty in this stub; the real call logs an app activation event.
     */
    public static void activateApp(Context context) {
    }
}
