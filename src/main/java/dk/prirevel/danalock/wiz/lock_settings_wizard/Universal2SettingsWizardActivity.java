/*
 * Lets the user view and edit the universal module v2 relay settings, held as one seven-int array,
 * and stages them for a later step. onCreate binds the mode radio group and the three per-relay
 * checkbox, seekbar and text triples, shows the defaults, and attaches listeners that write each
 * change straight into mSettings. It then registers a facade listener and asks for the current
 * settings of WizardKey's MAC; the reply overwrites mSettings on the UI thread and showValues
 * redraws the controls from it. onClickNext narrows mSettings to bytes, keeps them in WizardKey
 * and starts the autounlock wizard.
 */
package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import java.util.Arrays;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.mwm.MWMDisconnected;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.SwipableActionBarActivity;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;

/**
 * Settings step for the universal module v2 (design 12). Reads the seven setting bytes
 * [mode, (state, time) x 3] from the lock and lets the user change them. Next stores them in
 * WizardKey; the save page of LockSettingsWizardActivity writes them to the lock.
 */
public class Universal2SettingsWizardActivity extends SwipableActionBarActivity {

    /**
     * Sizes the view arrays and every per-relay loop; relay r keeps its state at mSettings[1 + 2r]
     * and its time at mSettings[2 + 2r], so mSettings must hold 1 + 2 * RELAYS = 7 entries.
     */
    private static final int RELAYS = 3;

    /**
     * Shown until the lock answers; the same values the JELDWEN flavor stores.
     */
    private int[] mSettings = {0, 0, 15, 0, 15, 0, 15};

    private RadioGroup mRadioGroupMode;
    /**
     * Indexed by relay 0 to 2 and filled in onCreate before showValues first reads them.
     */
    private CheckBox[] mStates = new CheckBox[RELAYS];
    private SeekBar[] mTimes = new SeekBar[RELAYS];
    private TextView[] mTimeTexts = new TextView[RELAYS];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal2_settings_wizard);

        mRadioGroupMode = (RadioGroup) findViewById(R.id.radioGroupUniversal2Mode);
        mStates[0] = (CheckBox) findViewById(R.id.checkBoxRelay1State);
        mStates[1] = (CheckBox) findViewById(R.id.checkBoxRelay2State);
        mStates[2] = (CheckBox) findViewById(R.id.checkBoxRelay3State);
        mTimes[0] = (SeekBar) findViewById(R.id.seekBarRelay1Time);
        mTimes[1] = (SeekBar) findViewById(R.id.seekBarRelay2Time);
        mTimes[2] = (SeekBar) findViewById(R.id.seekBarRelay3Time);
        mTimeTexts[0] = (TextView) findViewById(R.id.textViewRelay1Time);
        mTimeTexts[1] = (TextView) findViewById(R.id.textViewRelay2Time);
        mTimeTexts[2] = (TextView) findViewById(R.id.textViewRelay3Time);

        // Runs before any listener is attached, so setting the controls here cannot feed values
        // back into mSettings.
        showValues();

        mRadioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, such as the -1 that clearCheck in showValues reports, leaves
                // mSettings[0] as it was.
                if (checkedId == R.id.radioUniversal2ModeParallel) {
                    mSettings[0] = KeysUtils.UniversalRelayMode.PARALLEL.ordinal();
                } else if (checkedId == R.id.radioUniversal2ModeSeparate) {
                    mSettings[0] = KeysUtils.UniversalRelayMode.SEPARATE.ordinal();
                }
            }
        });

        for (int r = 0; r < RELAYS; r++) {
            // Worked indices: r = 0 gives 1 and 2, r = 1 gives 3 and 4, r = 2 gives 5 and 6.
            final int stateIndex = 1 + 2 * r;
            final int timeIndex = 2 + 2 * r;
            // Per-iteration final copies, so each anonymous listener stays bound to its own relay
            // rather than to the loop variable.
            final TextView timeText = mTimeTexts[r];
            mStates[r].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings[stateIndex] = isChecked ? 1 : 0;
                }
            });
            mTimes[r].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Stored as the raw progress; the narrowing to a byte happens only in
                    // onClickNext.
                    mSettings[timeIndex] = progress;
                    timeText.setText(getString(R.string.universal_time_value, progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // Only one listener is kept by MWMFacade, so this replaces any earlier one.
        MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

            @Override
            public void communicationResultReceived(final String[] data) {
                PCDebug.d("universal2 settings returned: " + Arrays.toString(data));
                // The update to mSettings and the views is posted to the UI thread, where the
                // control listeners also write mSettings.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copies only the overlapping prefix: a reply of three strings sets the
                        // mode and relay 1 and keeps the rest, and entries beyond the seventh are
                        // ignored. Integer.parseInt throws on a non-numeric string.
                        for (int i = 0; i < mSettings.length && i < data.length; i++) {
                            mSettings[i] = Integer.parseInt(data[i]);
                        }
                        // The control listeners are attached by now, so redrawing the controls
                        // also passes through them and writes the same values back into mSettings.
                        showValues();
                    }
                });
            }

            @Override
            public void opDisconnect(final boolean wasError, final MWMErrorMessage error) {
                // Removed on every disconnect, clean or failed, so no later facade event reaches
                // this activity through it.
                MWMFacade.getInstance().removeListener(this);
                // A clean disconnect just ends the read; the values already shown stay.
                if (!wasError) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable can run after the activity is gone, and no dialog is shown
                        // then.
                        if (Universal2SettingsWizardActivity.this.isDestroyed()) {
                            return;
                        }
                        // A lost BLE link gets the activity's BLE alert; every other error shows
                        // its own message.
                        if (error instanceof MWMDisconnected)
                            createBLEErrorAlert();
                        else
                            error.showError(Universal2SettingsWizardActivity.this);
                    }
                });
            }

            // The remaining callbacks carry nothing this step uses.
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
        });
        // Sent after the listener is in place so the reply has a receiver.
        MWMFacade.getInstance().getUniversal2Settings(WizardKey.getMac(), this);
    }

    private void showValues() {
        // A mode that matches neither ordinal clears the group instead of keeping a stale
        // selection.
        if (mSettings[0] == KeysUtils.UniversalRelayMode.PARALLEL.ordinal()) {
            mRadioGroupMode.check(R.id.radioUniversal2ModeParallel);
        } else if (mSettings[0] == KeysUtils.UniversalRelayMode.SEPARATE.ordinal()) {
            mRadioGroupMode.check(R.id.radioUniversal2ModeSeparate);
        } else {
            mRadioGroupMode.clearCheck();
        }
        for (int r = 0; r < RELAYS; r++) {
            // Any nonzero state byte counts as on.
            mStates[r].setChecked(mSettings[1 + 2 * r] != 0);
            mTimes[r].setProgress(mSettings[2 + 2 * r]);
            mTimeTexts[r].setText(getString(R.string.universal_time_value, mSettings[2 + 2 * r]));
        }
    }

    @Override
    public void onClickNext(View v) {
        // Each int keeps only its low 8 bits: 15 becomes 0x0F, 300 would become 44.
        byte[] dataAfterHeader = new byte[mSettings.length];
        for (int i = 0; i < mSettings.length; i++) {
            dataAfterHeader[i] = (byte) mSettings[i];
        }
        PCDebug.d("universal2 settings stored for the save page: " + Arrays.toString(mSettings));
        // Overwrites whatever an earlier Next stored, so the latest values win.
        WizardKey.setmUmv2(new MWMDevice.Universal2Setup(dataAfterHeader));

        Intent i = new Intent(Universal2SettingsWizardActivity.this, AutounlockWizardActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }

    @Override
    public void onClickPrevious(View v) {
        // Leaves WizardKey as it is, so edits made since the last Next are dropped.
        finish();
        overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the Previous button, animation included.
        onClickPrevious(null);
    }
}
