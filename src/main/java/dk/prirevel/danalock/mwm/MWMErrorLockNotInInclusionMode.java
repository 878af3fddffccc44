package dk.prirevel.danalock.mwm;

import android.app.Activity;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;

/**
 * A new lock refused inclusion because it is not in inclusion mode.
 */
public class MWMErrorLockNotInInclusionMode extends MWMErrorDialog {

    @Override
    String getMessage(Activity activity) {
        return activity.getString(R.string.wizard_notInInclusion_text, BuildFlavor.getProductName());
    }
}
