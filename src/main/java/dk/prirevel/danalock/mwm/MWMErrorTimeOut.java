package dk.prirevel.danalock.mwm;

import android.app.Activity;

import dk.prirevel.danalock.R;

/**
 * The lock did not answer in time.
 */
public class MWMErrorTimeOut extends MWMErrorDialog {

    @Override
    String getMessage(Activity activity) {
        return activity.getString(R.string.mwm_timeout_error);
    }
}
