package dk.prirevel.danalock.mwm;

import android.app.Activity;

import dk.prirevel.danalock.R;

/**
 * The lock refused the key at login or could not decrypt the session.
 */
public class MWMErrorEncryptionErr extends MWMErrorDialog {

    @Override
    String getMessage(Activity activity) {
        return activity.getString(R.string.mwm_encryption_error);
    }
}
