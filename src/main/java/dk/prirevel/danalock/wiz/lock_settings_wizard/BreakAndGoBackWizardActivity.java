/*
 * Asks whether the lock's handle is on the front, stores the answer as the unlatch hold time in
 * seconds in WizardKey's lock setup, and routes on to the next wizard step. Yes sets the hold to 0
 * and hides the slider. No shows the slider and sets at least 5 seconds, and every slider change
 * writes the hold time, the explanation text and the grey selection marker. onClickNext picks the
 * next screen from the hold time, the key's MCU age and the build flavor, after a confirmation
 * dialog when a hold is set. When the setup has turn-and-go on, it first saves the setup to the
 * lock with turn-and-go off through MWMFacade and only navigates once the facade reports the
 * disconnect.
 */
package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.AutoCalibrationWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.CustomCalibrationWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.DirectionAndDegrees100SettingsWizardActivity;

public class BreakAndGoBackWizardActivity extends SwipableWithoutNextPrevBtnsActionBarActivity {

    TextView explTxt;
    View mBtnYes;
    View mBtnNo;
    View mSliderLabels;
    SeekBar mSeekBarHoldTime;
    /**
     * Key for the wizard's MAC, looked up once in onCreate. It is null when the key is not known,
     * which onClickNext treats like an old MCU.
     */
    PLCIR mKey;



    @SuppressLint("StringFormatMatches")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_breakngoback_wizard_fragment);

        // The theme's selectableItemBackground marks an answer that is not chosen, while the grey
        // color marks the chosen one: a hold above 0 greys No, and a hold of 0 greys Yes.
        int[] attrs = {R.attr.selectableItemBackground};
        TypedArray ta = obtainStyledAttributes(attrs);
        final Drawable drawableFromTheme = ta.getDrawable(0);

        PCDebug.d("bob mac is : " + WizardKey.getMac());
        mKey = KeyManager.getInstance().getKnownKey(WizardKey.getMac(), this);
        explTxt = (TextView) findViewById(R.id.textViewBreakNGoBackNoExplanationTime);
        mSliderLabels = findViewById(R.id.llSliderLabels);

        mBtnYes = findViewById(R.id.breakNGoBAckYes);
        mBtnNo = findViewById(R.id.breakNGoBAckNo);
        mSeekBarHoldTime = (SeekBar) findViewById(R.id.seekBarHoldTime);

        mBtnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Yes means no hold. When the slider was above 0, the change to 0 runs
                // onProgressChanged, which hides the slider and greys Yes.
                WizardKey.getLockSetup().UnlatchHold = 0;
                mSeekBarHoldTime.setProgress(0);
                PCDebug.d("clicked yes to handle on front in break and go back: "+WizardKey.getLockSetup().UnlatchHold);

            }
        });

        mBtnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No keeps a hold already set and otherwise starts at 5 seconds. A stored 0 gives
                // progress 5, which onProgressChanged writes back as UnlatchHold 5 and uses to
                // show the slider; a stored 12 stays 12.
                mSeekBarHoldTime.setProgress(Math.max(5, WizardKey.getLockSetup().UnlatchHold));

                PCDebug.d("clicked no to handle on front in break and go back: 5");
            }
        });


        // Sets the initial state from the stored hold. With 0, the slider, its labels and the text
        // start hidden until No is pressed.
        final int holdTime = WizardKey.getLockSetup().UnlatchHold;
        if(holdTime>0) {
            mBtnNo.setBackground(getResources().getDrawable(R.color.Alight_grey));
            mBtnYes.setBackground(drawableFromTheme);
        }
        else {
            mBtnNo.setBackground(drawableFromTheme);
            mBtnYes.setBackground(getResources().getDrawable(R.color.Alight_grey));
            mSeekBarHoldTime.setVisibility(View.INVISIBLE);
            explTxt.setVisibility(View.INVISIBLE);
            mSliderLabels.setVisibility(View.INVISIBLE);
        }

        // The text names 5 seconds when the hold is 0, the value No would pick; for example, a
        // hold of 8 gives 8.
        String explanation = getResources().getString(R.string.no_will_hold_lock,BuildFlavor.getProductName(),holdTime==0?5:holdTime);
        PCDebug.d("--Hold time:--"+holdTime+"-- string out: "+explanation);
        explTxt.setText(explanation);
        // Set before the listener is attached, so this initial position writes nothing back to
        // UnlatchHold and leaves the visibility set above.
        mSeekBarHoldTime.setProgress(holdTime);
        mSeekBarHoldTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Each move writes the slider value straight into the shared lock setup, so the
                // position the slider stops at is what onClickNext later reads.
                int lHoldTime = progress;
                WizardKey.getLockSetup().UnlatchHold = lHoldTime;
                PCDebug.d("onChange unlatchHold: "+WizardKey.getLockSetup().UnlatchHold+" seconds");

                String explanation = getResources().getString(R.string.no_will_hold_lock,BuildFlavor.getProductName(),lHoldTime==0?5:lHoldTime);
                explTxt.setText(explanation);
                // Progress 0 hides the slider itself, so after dragging to 0 only the No button
                // brings it back.
                if(progress==0) {
                    mBtnYes.setBackground(getResources().getDrawable(R.color.Alight_grey));
                    mBtnNo.setBackground(drawableFromTheme);
                    mSeekBarHoldTime.setVisibility(View.INVISIBLE);
                    explTxt.setVisibility(View.INVISIBLE);
                    mSliderLabels.setVisibility(View.INVISIBLE);
                }
                else {
                    mBtnNo.setBackground(getResources().getDrawable(R.color.Alight_grey));
                    mBtnYes.setBackground(drawableFromTheme);
                    mSeekBarHoldTime.setVisibility(View.VISIBLE);
                    explTxt.setVisibility(View.VISIBLE);
                    mSliderLabels.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Chooses the next screen. With a hold set, a dialog explains the forced opening before OK
     * routes on, except for a key whose MCU KeysUtils.reallyOldMCU flags, where the press does
     * nothing. With no hold, it routes at once. Keys that are null or flagged by oldMCU go to the
     * direction and degrees wizard, others to calibration.
     */
    @SuppressLint("StringFormatMatches")
	@Override
	public void onClickNext(View view) {
		if(WizardKey.getLockSetup().UnlatchHold > 0){
			if(mKey != null && KeysUtils.reallyOldMCU(mKey.getMcu())){
				//do nothing
			}else{
				LayoutInflater layoutInflater = getLayoutInflater();
				// mBtnNo only lends layout parameters to the inflated view; attachToRoot false
				// keeps it out of the button, and setView places it in the dialog.
				View alertView = layoutInflater.inflate(R.layout.force_open_dialog, (ViewGroup) mBtnNo, false);
				TextView dialogExpl = (TextView) alertView.findViewById(R.id.force_open_dialog_text);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(alertView)
						.setPositiveButton(getText(R.string.dialog_okay), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Old MCUs, and a key that is not known, go to the direction and
								// degrees wizard. Newer MCUs go to calibration.
								if(mKey == null || KeysUtils.oldMCU(mKey.getMcu())){
									//start direction and degrees wizard.
									Intent directionAndDegreesIntent = new Intent(BreakAndGoBackWizardActivity.this, DirectionAndDegrees100SettingsWizardActivity.class);
									startActivity(directionAndDegreesIntent);
									overridePendingTransition(R.anim.push_left_in,
											R.anim.push_left_out_half);
								}else {
									// With turn-and-go on, the setup is saved to the lock with it
									// switched off. The calibration screen opens only from
									// opDisconnect, once the save's connection has closed.
									if(WizardKey.getLockSetup() != null && WizardKey.getLockSetup().getTurnAndGo() == 1){
										//stop listening when disconnected and start calibration wizard.
										PCDebug.d("good: WizardKey.getLockSetup() == null : "+(WizardKey.getLockSetup() != null? false : true)+", WizardKey.getLockSetup().getTurnAndGo() : "+WizardKey.getLockSetup().getTurnAndGo());
										MWMFacade.getInstance().addListener(new MWMFacade.MWMListener(){

											@Override
											public void ekReceived(String mac,
																   String alias, String slek64, String mcu, String rf, String dialect, String designID) {

											}

											@Override
											public void opDisconnect(boolean wasError,
																	 MWMErrorMessage error) {
												// The listener removes itself first so a later
												// disconnect does not start a second screen. It then
												// turns turn-and-go back on in the in-memory setup
												// only; the lock keeps the saved 0.
												MWMFacade.getInstance().removeListener(this);
												WizardKey.getLockSetup().setTurnAndGo(1);
												// A hold of 0 goes to the flavor's calibration,
												// custom for GERDALOCK and automatic otherwise. Any
												// hold above 0 goes to custom calibration with the
												// unlatchHold extra set to true.
												if(WizardKey.getLockSetup().UnlatchHold == 0){
													Intent calibrationIntent;
													if(BuildFlavor.getCurrentFlavor()==BuildFlavor.Flavor.GERDALOCK)
														calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, CustomCalibrationWizardActivity.class);
													else
														calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, AutoCalibrationWizardActivity.class);
													startActivity(calibrationIntent);
													overridePendingTransition(R.anim.push_left_in,
															R.anim.push_left_out_half);

												}else{
													Intent calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, CustomCalibrationWizardActivity.class);
													calibrationIntent.putExtra("unlatchHold", true);
													startActivity(calibrationIntent);
													overridePendingTransition(R.anim.push_left_in,
															R.anim.push_left_out_half);
												}
											}

											@Override
											public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
												PCDebug.d("hello bob, saved lock setup");
											}

											@Override
											public void lockRotationSensorReturned() {

											}

											@Override
											public void communicationResultReceived(String[] data) {

											}

											@Override
											public void zWaveRemoteReturned() {

											}

										});
										// Saved after the listener is added so the disconnect that
										// ends the save reaches it.
										MWMDevice.LockSetup lSetup = WizardKey.getLockSetup();
										lSetup.setTurnAndGo(0);
										MWMFacade.getInstance().saveLockSetup(WizardKey.getMac(), lSetup, BreakAndGoBackWizardActivity.this);
									}else{
										PCDebug.d("bad: WizardKey.getLockSetup() == null : "+(WizardKey.getLockSetup() == null? true : false)+", WizardKey.getLockSetup().getTurnAndGo() : "+WizardKey.getLockSetup().getTurnAndGo());
										if(WizardKey.getLockSetup().UnlatchHold == 0){
											Intent calibrationIntent;
											if(BuildFlavor.getCurrentFlavor()==BuildFlavor.Flavor.GERDALOCK)
												calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, CustomCalibrationWizardActivity.class);
											else
												calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, AutoCalibrationWizardActivity.class);
											startActivity(calibrationIntent);
											overridePendingTransition(R.anim.push_left_in,
													R.anim.push_left_out_half);

										}else{
											Intent calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, CustomCalibrationWizardActivity.class);
											calibrationIntent.putExtra("unlatchHold", true);
											startActivity(calibrationIntent);
											overridePendingTransition(R.anim.push_left_in,
													R.anim.push_left_out_half);
										}
									}
								}
							}
						});

				int holdTime = WizardKey.getLockSetup().UnlatchHold;
				PCDebug.d("--Hold time:--"+holdTime+"--");

				// Fills the dialog text with the product name and the current hold, for example 10
				// seconds, read when the dialog is built.
				String dialogExplTxt = String.format(getResources().getString(R.string.force_open_explanation_dialog),BuildFlavor.getProductName(),holdTime);
				dialogExpl.setText(dialogExplTxt);
				builder.show();
			}
		}else{
			// With no hold, the same save-then-wait step runs when turn-and-go is on, but the
			// target depends only on the MCU age, never on the unlatchHold extra.
			if(WizardKey.getLockSetup().getTurnAndGo() == 1){
				//stop listening when disconnected and start the next wizard.
				MWMFacade.getInstance().addListener(new MWMFacade.MWMListener(){

					@Override
					public void ekReceived(String mac,
										   String alias, String slek64, String mcu, String rf, String dialect, String designID) {

					}

					@Override
					public void opDisconnect(boolean wasError,
											 MWMErrorMessage error) {
						MWMFacade.getInstance().removeListener(this);
						// As in the dialog path, only the in-memory setup gets turn-and-go back;
						// the lock keeps the 0 just saved.
						WizardKey.getLockSetup().setTurnAndGo(1);
						if(mKey == null || KeysUtils.oldMCU(mKey.getMcu())){
							Intent directionAndDegreesIntent = new Intent(BreakAndGoBackWizardActivity.this, DirectionAndDegrees100SettingsWizardActivity.class);
							startActivity(directionAndDegreesIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out_half);

						}else{
							Intent calibrationIntent;
							if(BuildFlavor.getCurrentFlavor()==BuildFlavor.Flavor.GERDALOCK)
								calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, CustomCalibrationWizardActivity.class);
							else
								calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, AutoCalibrationWizardActivity.class);
							startActivity(calibrationIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out_half);
						}
					}

					@Override
					public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
						PCDebug.d("hello bob, saved lock setup");
					}

					@Override
					public void lockRotationSensorReturned() {

					}

					@Override
					public void communicationResultReceived(String[] data) {

					}

					@Override
					public void zWaveRemoteReturned() {

					}

				});
				MWMDevice.LockSetup lSetup = WizardKey.getLockSetup();
				lSetup.setTurnAndGo(0);
				MWMFacade.getInstance().saveLockSetup(WizardKey.getMac(), lSetup, BreakAndGoBackWizardActivity.this);
			}else{
				// Turn-and-go is already off, so nothing is saved and the next screen opens at
				// once, chosen as in the disconnect handler above.
				if(mKey == null || KeysUtils.oldMCU(mKey.getMcu())){
					Intent directionAndDegreesIntent = new Intent(BreakAndGoBackWizardActivity.this, DirectionAndDegrees100SettingsWizardActivity.class);
					startActivity(directionAndDegreesIntent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out_half);

				}else{
					Intent calibrationIntent;
					if(BuildFlavor.getCurrentFlavor()==BuildFlavor.Flavor.GERDALOCK)
						calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, CustomCalibrationWizardActivity.class);
					else
						calibrationIntent = new Intent(BreakAndGoBackWizardActivity.this, AutoCalibrationWizardActivity.class);
					startActivity(calibrationIntent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out_half);
				}
			}
		}
	}
}
