/*
 * Reads the universal module's time and mode from the lock, lets the user edit them, writes them
 * back on Next and moves on only after that write ends cleanly. One inner listener class serves
 * both phases: the read instance registered in onCreate fills mTime and mMode from the reply, and
 * the write instance registered in onClickNext ignores replies and starts the autounlock wizard on
 * a clean disconnect. Both remove themselves on any disconnect and show the error dialogs on
 * failure. The control listeners keep the two fields current, and showValues pushes them back into
 * the controls.
 */
package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import java.util.Arrays;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.mwm.MWMDisconnected;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.SwipableActionBarActivity;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;

/**
 * Settings step for the universal module (design 11). Reads the settings [time, mode] from the
 * lock, lets the user change them, writes them back on next and continues to the autounlock
 * wizard once the write has ended cleanly.
 */
public class UniversalSettingsWizardActivity extends SwipableActionBarActivity {

    /**
     * Shown until the lock answers; the same values the JELDWEN flavor writes.
     */
    private int mTime = 15;
    /**
     * 0 selects pulse and 1 selects toggle; showValues clears the group for any other value the
     * lock returns.
     */
    private int mMode = 0;

    private SeekBar mSeekBarTime;
    private TextView mTextTime;
    private RadioGroup mRadioGroupMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_settings_wizard);

        mSeekBarTime = (SeekBar) findViewById(R.id.seekBarUniversalTime);
        mTextTime = (TextView) findViewById(R.id.textViewUniversalTime);
        mRadioGroupMode = (RadioGroup) findViewById(R.id.radioGroupUniversalMode);

        // Called before the listeners exist, so filling the controls does not run them.
        showValues();

        mSeekBarTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the field and the label on every progress change, whether from the user
                // or from showValues.
                mTime = progress;
                mTextTime.setText(getString(R.string.universal_time_value, mTime));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mRadioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id, such as the -1 that clearCheck reports, leaves mMode unchanged.
                if (checkedId == R.id.radioUniversalModePulse) {
                    mMode = 0;
                } else if (checkedId == R.id.radioUniversalModeToggle) {
                    mMode = 1;
                }
            }
        });

        // Only one listener is kept by MWMFacade, so this replaces any earlier one.
        MWMFacade.getInstance().addListener(new UniversalListener(false));
        // Issued after the read listener is registered so the reply is caught.
        MWMFacade.getInstance().getUniversalSettings(WizardKey.getMac(), this);
    }

    private void showValues() {
        mSeekBarTime.setProgress(mTime);
        mTextTime.setText(getString(R.string.universal_time_value, mTime));
        // Only 0 and 1 have buttons; anything else clears the selection.
        if (mMode == 0) {
            mRadioGroupMode.check(R.id.radioUniversalModePulse);
        } else if (mMode == 1) {
            mRadioGroupMode.check(R.id.radioUniversalModeToggle);
        } else {
            mRadioGroupMode.clearCheck();
        }
    }

    @Override
    public void onClickNext(View v) {
        PCDebug.d("universal settings, writing time: " + mTime + ", mode: " + mMode);
        // Registered before the write starts so that the disconnect ending it reaches a write
        // listener and advances the wizard.
        MWMFacade.getInstance().addListener(new UniversalListener(true));
        // The lock expects the pair in the order time, then mode.
        MWMFacade.getInstance().setUniversalSettings(WizardKey.getMac(), new int[]{mTime, mMode}, this);
    }

    @Override
    public void onClickPrevious(View v) {
        finish();
        overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        onClickPrevious(null);
    }

    /**
     * Listens for one read or one write. A clean disconnect after the write moves on.
     */
    private class UniversalListener implements MWMFacade.MWMListener {

        /**
         * Fixed at construction; picks between filling the fields from a reply and advancing after
         * a clean disconnect.
         */
        private final boolean isWrite;

        UniversalListener(boolean isWrite) {
            this.isWrite = isWrite;
        }

        @Override
        public void communicationResultReceived(final String[] data) {
            PCDebug.d("universal settings returned: " + Arrays.toString(data));
            // A write's reply is only logged; the disconnect alone decides what happens next.
            if (isWrite) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Length guards: an empty reply changes nothing, and a single entry sets only
                    // the time.
                    if (data.length > 0) {
                        mTime = Integer.parseInt(data[0]);
                    }
                    if (data.length > 1) {
                        mMode = Integer.parseInt(data[1]);
                    }
                    showValues();
                }
            });
        }

        @Override
        public void opDisconnect(final boolean wasError, final MWMErrorMessage error) {
            // Removed on every disconnect, so a read listener cannot later react to the write's
            // events.
            MWMFacade.getInstance().removeListener(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (UniversalSettingsWizardActivity.this.isDestroyed()) {
                        return;
                    }
                    // Errors are handled first; a clean disconnect after a read does nothing, and
                    // only after a write does it move on.
                    if (wasError) {
                        if (error instanceof MWMDisconnected)
                            createBLEErrorAlert();
                        else
                            error.showError(UniversalSettingsWizardActivity.this);
                    } else if (isWrite) {
                        Intent i = new Intent(UniversalSettingsWizardActivity.this, AutounlockWizardActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                    }
                }
            });
        }

        /**
         * The remaining callbacks carry nothing this step uses.
         */
        @Override
        public void lockSetUpReturned(MWMDevice.LockSetup lockSetup) {
        }

        @Override
        public void ekReceived(String mac, String alias, String slek64, String mcu, String rf,
                               String dialect, String designID) {
        }

        @Override
        public void lockRotationSensorReturned() {
        }

        @Override
        public void zWaveRemoteReturned() {
        }
    }
}
