/*
 * Final wizard page, whose save button acts based on the wizard key's PLCIR. With permissions of
 * 255, design ID 11 returns straight to the keychain screen. Design ID 12 sends the universal-2
 * payload through setUniversal2Settings and returns after the disconnect, and any other design ID
 * saves the setup from getLocksetup and returns after the disconnect. With no PLCIR or other
 * permissions, the congratulations view is hidden and the button only returns to the keychain. The
 * static getLocksetup is also what the lock speed page sends when testing.
 */
package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;

import java.util.Arrays;

public class LockSettingsSaveSettingsWizardFragment extends RadioMover implements WizardFragment {


	// newInstance constructor for creating fragment with arguments
	@Override
	public Fragment newFragmentInstance(int position, int total) {
		return newInstance(position, total);
	}

	/**
	 * Creates the page with its wizard position and page count stored in the arguments under
	 * RadioMover's keys.
	 */
	public static LockSettingsSaveSettingsWizardFragment newInstance(int pos, int size) {
		LockSettingsSaveSettingsWizardFragment fragment = new LockSettingsSaveSettingsWizardFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_save_settings_wizard_fragment, container, false);
		v = inflateFragment(v);

		// Get the designID
		PLCIR plcir = WizardKey.getPlcir();

		// A missing PLCIR or permissions other than 255 take the else branch, which sends nothing
		// to the lock.
		if (plcir != null && plcir.getPermissions() == 255) {

			// Use the designID to pick how the setup is saved
			if (plcir != null && plcir.getDesignid() == 11) {
				// If designID is universal v1

				PCDebug.d("designID universal");

				// Set the click listener for the button
				v.findViewById(R.id.btnSaveSettings).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// NEW_TASK together with CLEAR_TASK replaces the whole task with the
						// keychain screen, so Back cannot return into the wizard.
						startActivity(new Intent(getActivity(), KeychainPagerActivity2.class).addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

						// REFRESH is also set as the wizard activity's result.
						getActivity().setResult(WizardInitSettingsActivity.REFRESH);

						// Called right after startActivity so that these animations apply to that
						// transition.
						getActivity().overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);

					}
				});

			} else if (plcir != null && plcir.getDesignid() == 12) {
				// designID universal2

				PCDebug.d("designID universal2");

				// Set the click listener for the button
				v.findViewById(R.id.btnSaveSettings).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Add the listener
						MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

							@Override
							public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {}

							@Override
							public void communicationResultReceived(String[] pinInfo) {

							}

							@Override
							public void lockRotationSensorReturned() {}

							@Override
							public void zWaveRemoteReturned() {}

							// Runs when the lock link drops after setUniversal2Settings; the
							// listener removes itself first so it fires once, then returns early
							// if the fragment has detached.
							@Override
							public void opDisconnect(boolean wasError, MWMErrorMessage errMessage) {

								// Remove listener
								MWMFacade.getInstance().removeListener(this);
								if (getActivity() == null)
									return;

								startActivity(new Intent(getActivity(), KeychainPagerActivity2.class).addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

								getActivity().setResult(WizardInitSettingsActivity.REFRESH);

								getActivity().overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);

							}

							@Override
							public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {

							}
						});

						// The payload is read from WizardKey's universal-2 setup twice, once for
						// this log line and once for the send below.
						PCDebug.d("sending setup to um2, payload: " + Arrays.toString(WizardKey.getUMV2Setup().getPayload()));

						MWMFacade.getInstance().setUniversal2Settings(WizardKey.getMac(), WizardKey.getUMV2Setup().getPayload(), getActivity());

					}
				});

			} else {
				// If designID is other than universal !

				PCDebug.d("designID other than universal");

				// Set the click listener for the button
				v.findViewById(R.id.btnSaveSettings).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						PCDebug.d("clicked save settings on lock");

						String mac = WizardKey.getMac();
						PCDebug.i("The macaddress to save to: " + mac);

						// Add the listener
						MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

							@Override
							public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {}

							@Override
							public void communicationResultReceived(String[] pinInfo) {}

							@Override
							public void lockRotationSensorReturned() {}

							@Override
							public void zWaveRemoteReturned() {}

							// The keychain screen opens on this disconnect whether or not wasError
							// is set; unlike the design ID 11 and 12 paths, no REFRESH result is
							// set here.
							@Override
							public void opDisconnect(boolean wasError, MWMErrorMessage errMessage) {
								PCDebug.d("opDisconnected - finish");

								// Remove listener
								MWMFacade.getInstance().removeListener(this);

								if (getActivity() != null) {
									Intent intent = new Intent(getActivity(), KeychainPagerActivity2.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);

									getActivity().overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
								}

							}

							@Override
							public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
								PCDebug.d("lockSetUpReturned, NCTime: " + lsetup.getNCTime() + ", turnNGo: " + lsetup.getTurnAndGo() + ", unlatchHold: " + lsetup.getUnlatchHold() + ", lockSpeed: " + lsetup.getSpeed());
							}
						});

						// The listener above is registered first, so it is in place for the
						// disconnect that ends the save.
						MWMFacade.getInstance().saveLockSetup(mac,
								getLocksetup(),
								getActivity());

					}
				});
			}
		}
		else
		{
			// INVISIBLE hides the congratulations view but keeps its space in the layout.
			v.findViewById(R.id.llCongratulationsView).setVisibility(View.INVISIBLE);
			
			v.findViewById(R.id.btnSaveSettings).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), KeychainPagerActivity2.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					getActivity().overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);

				}
			});
		}

		// Hides the next button - aka "The icon below with a arrow".
		v.findViewById(R.id.imageButtonNext).setVisibility(View.GONE);

		return v;
	}

	// The lock setup to be saved, built from the values chosen in the wizard
	public static MWMDevice.LockSetup getLocksetup() {
		// Starts from WizardKey's lock setup, or a fresh one if that is null, then overwrites
		// NCTime, TurnAndGo and Speed with the wizard's values, skipping any that equal -42. With
		// NCTime 30, TurnAndGo -42 and speed 3, the result has NCTime 30 and Speed 3 and keeps its
		// existing TurnAndGo.
		MWMDevice.LockSetup nl = WizardKey.getLockSetup();
		if (nl == null) {
			nl = new MWMDevice.LockSetup();
		}

		int time = WizardKey.getNCTime();
		if (time != -42)
			nl.setNCTime(time);

		int turnngo = WizardKey.getTurnAndGo();
		if (turnngo != -42)
			nl.setTurnAndGo(turnngo);

		int speed = WizardKey.getLockSpeed();
		if (speed != -42)
			nl.setSpeed(speed);

		return nl;
	}

	/**
	 * Left empty because the next arrow is hidden on this page, and leaving happens through the
	 * save button.
	 */
	@Override
	public void onClickNext(ToNextWizardPage callback) {
	}

	@Override
	public void updateView() {
	}

}
