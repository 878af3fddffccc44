package dk.prirevel.danalock.mwm;

import android.app.Activity;
import android.app.AlertDialog;

import dk.prirevel.danalock.R;

/**
 * Shared showError of the BLE error classes: an error dialog with the error's message and an OK
 * button.
 */
abstract class MWMErrorDialog implements MWMErrorMessage {

    abstract String getMessage(Activity activity);

    @Override
    public void showError(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(getMessage(activity))
                .setPositiveButton(R.string.dialog_okay, null)
                .show();
    }
}
