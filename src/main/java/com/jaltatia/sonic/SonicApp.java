package com.jaltatia.sonic;

import android.content.Context;

import com.jaltatia.clientservices.base.App;

/**
 * The application the sonic signal code plays in: the one the client has set in {@link App}.
 */
class SonicApp {

    /**
     * Null when no client has set the application, as after the last App.release.
     */
    static Context getContext() {
        return App.getContext();
    }
}
