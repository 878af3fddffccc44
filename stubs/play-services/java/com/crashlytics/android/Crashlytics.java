// Stand-in for the crash-reporting service's Crashlytics kit: nothing is reported (the app's own handler posts clientlog.add).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
