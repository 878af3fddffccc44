/*
 * Contract for objects that show an error within a given Activity.
 */
package dk.prirevel.danalock.mwm;

import android.app.Activity;

public interface MWMErrorMessage {
    void showError(Activity activity);
}
