package dk.prirevel.danalock.mwm;

import android.app.Activity;

import dk.prirevel.danalock.R;

/**
 * The phone's Bluetooth stack failed (GATT error 133, or a write burst that was never
 * confirmed: 134).
 */
public class MWMBadBleStack extends MWMErrorDialog {

    @Override
    String getMessage(Activity activity) {
        return activity.getString(R.string.mwm_bad_ble_stack_error);
    }
}
