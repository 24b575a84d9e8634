/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package com.drarorex.himolla;

import android.app.Application;

public class HimollaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
