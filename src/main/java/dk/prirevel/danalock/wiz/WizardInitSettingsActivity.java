/*
 * Routes the user into one settings wizard for the lock whose MAC arrives in the intent. onCreate
 * loads the known key for that MAC and clears, then seeds, the shared WizardKey state that later
 * wizard screens read. onResume picks the next activity from the key's permission bit, external
 * type, the build flavor and the design id, then finishes itself. For other design ids in the
 * default flavor, when WizardKey holds no lock setup yet, it registers a MWMFacade listener, shows
 * a cancelable progress dialog and requests the settings, and the listener's disconnect callback
 * chooses the next screen or shows an error.
 */
package dk.prirevel.danalock.wiz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMDisconnected;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.DirectionAndDegrees100SettingsWizardActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.BreakAndGoBackWizardActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.Universal2SettingsWizardActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.UniversalSettingsWizardActivity;

/*
 * Chooses the settings wizard to start, based on the key's permissions,
 * the build flavor and the lock's design id.
 */

public class WizardInitSettingsActivity extends ActionBarActivity {

	/**
	 * Result code that the alert's refresh button passes to setResult, so the starting activity
	 * can tell a refresh request from a plain finish.
	 */
	public final static int REFRESH = 7426;
	
	private final String TAG = "WizardInitActivty";

	/**
	 * Key for the intent's MAC, loaded in onCreate; onResume and the listener read its
	 * permissions, external type, design id and MCU from it.
	 */
	PLCIR p;

	/**
	 * Intent extra key for the lock MAC; if no known key matches the value, onCreate finishes at
	 * once.
	 */
	public static final String MAC_INTENT = "mac";

	/**
	 * Error alert with cancel and refresh buttons, built in onResume on the lock-setup path, shown
	 * only through createBLEErrorAlert and dismissed in onDestroy.
	 */
	AlertDialog dialog;

	/**
	 * Progress dialog shown while settings are fetched; it is set back to null only when the user
	 * cancels it.
	 */
	private ProgressDialog currentDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_init_settings);

		PCDebug.d("Hello wizard init");
		String mac = getIntent().getStringExtra(MAC_INTENT);

		// A null result, for an unknown or missing MAC, ends the activity below.
		p = KeyManager.getInstance().getKnownKey(mac, this);

		if (p == null) {
			PCDebug.d("PLCIR was null, did you send the mac and prep local db?");
			finish();
		} else {
			// Clearing first keeps values from an earlier wizard run out of this one.
			WizardKey.clearInfo();
			WizardKey.setMac(mac);
			WizardKey.setAlias(p.getAlias());
			WizardKey.setPlcir(p);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Bit 2 (value 4) of the permissions allows changing settings; for example permissions 5
		// (binary 101) passes and 3 (binary 011) fails.
		boolean canChangeSettings = ((p.getPermissions() & 0b100) == 0b100);

		/*
		 * We must be able to change settings.
		 */
		if (!canChangeSettings && p.getExternal_type() != 1) {
			// Without that permission, and unless the external type is 1, the settings steps are
			// skipped and the wizard goes straight to auto-unlock.
			PCDebug.d("cannot change settings");

			Intent i = new Intent(WizardInitSettingsActivity.this, AutounlockWizardActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);		
			finish();
			
		}
		else if (BuildFlavor.getCurrentFlavor() == BuildFlavor.Flavor.JELDWEN) {
			// In this flavor, design 11 passes fixed values to MWMFacade.setUniversalSettings and
			// design 12 stores a fixed Universal2Setup in WizardKey; any other design sets nothing
			// before auto-unlock.
			if (p.getDesignid() == 11) {
				/*
				 * Intentionally overwriting the data fetched from server!!!
				 */
				MWMFacade.getInstance().setUniversalSettings(WizardKey.getMac(), new int[] { 15, 0 }, this);
			}
			else if (p.getDesignid() == 12) {
				/*
				 * Intentionally overwriting the data fetched from server!!!
				 */
				byte[] dataAfterHeader = new byte[7];
				// Seven bytes following the header, handed to the MWMDevice.Universal2Setup
				// constructor; every value is a fixed constant, not data from the server.
				dataAfterHeader[0] = 0;
				dataAfterHeader[1] = 0;
				dataAfterHeader[2] = 15;
				dataAfterHeader[3] = 0;
				dataAfterHeader[4] = 15;
				dataAfterHeader[5] = 0;
				dataAfterHeader[6] = 15;
				WizardKey.setmUmv2(new MWMDevice.Universal2Setup(dataAfterHeader));	
			}

			// No settings to change, but run through the wizard anyway.
			Intent i = new Intent(WizardInitSettingsActivity.this, AutounlockWizardActivity.class);
			startActivity(i);
			finish();

		}
		else {
			// Default flavor: designs 11 and 12 have their own wizards, and every other design
			// goes through the lock-setup path below.
			if (p.getDesignid() == 11) {
				Intent i = new Intent(WizardInitSettingsActivity.this, UniversalSettingsWizardActivity.class);
				startActivity(i);
				finish();
			}
			else if (p.getDesignid() == 12) {
				Intent i = new Intent(WizardInitSettingsActivity.this, Universal2SettingsWizardActivity.class);
				startActivity(i);
				finish();
			}
			else {
				if (WizardKey.getLockSetup() == null) {

					// Registered before getSettings is requested. lockSetUpReturned stores the
					// setup, and opDisconnect removes this listener and then chooses the next
					// screen.
					MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

						@Override
						public void communicationResultReceived(String[] pinInfo) {

						}

						@Override
						public void opDisconnect(boolean wasError, MWMErrorMessage error) {
							// The progress dialog is closed before any next screen or error alert
							// appears.
							if (currentDialog != null)
								currentDialog.dismiss();
							MWMFacade.getInstance().removeListener(this);
							// The user cancelled the progress dialog or left: no next screen.
							if (isFinishing())
								return;
							
							if (!wasError) {
								// The next screen depends on the lock's MCU: MCUs that
								// KeysUtils.reallyOldMCU flags get the direction and degrees
								// wizard, and the rest get BreakAndGoBackWizardActivity with
								// from_install set.
								if (KeysUtils.reallyOldMCU(p.getMcu())) {
									Intent i = new Intent(WizardInitSettingsActivity.this,
											DirectionAndDegrees100SettingsWizardActivity.class);

									startActivity(i);
								}
								else {
									Intent i = new Intent(WizardInitSettingsActivity.this, BreakAndGoBackWizardActivity.class);
									i.putExtra("from_install", true);
									startActivity(i);
								}
							}
							else {
								// Once the activity is destroyed, no error UI is shown, but the
								// code still reaches finish below.
								if (!WizardInitSettingsActivity.this.isDestroyed()) {
									// A BLE disconnect gets the prepared dialog with a refresh
									// option, whose buttons finish the activity. Other errors
									// show their own message.
									if (error instanceof MWMDisconnected) {
										createBLEErrorAlert();
										return;
									}
									else
										error.showError(WizardInitSettingsActivity.this);
								}
							}

							// Unless the refresh alert is up, the activity finishes whether or
							// not the setup arrived.
							finish();
						}

						@Override
						public void ekReceived(String mac, String alias, String slek64, String mcu, String rf,
								String dialect, String designID) {
						}

						@Override
						public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
							/*
							 * No further processing is necessary. We just set
							 * the WizardKey data.
							 */
							WizardKey.setLockSetup(lsetup);
						}

						@Override
						public void lockRotationSensorReturned() {

						}

						@Override
						public void zWaveRemoteReturned() {
							
						}

					});

					// The dialog is cancelable; cancelling it finishes the activity, so a later
					// opDisconnect sees isFinishing and stops.
					currentDialog = ProgressDialog.show(this, "", getString(R.string.dialog_communicating_with_lock), false, true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									currentDialog.dismiss();
									currentDialog = null;
									finish();
								}
							});

					// We only need to retrieve the lock setup if we don't already have it.

					MWMFacade.getInstance().getSettings(WizardKey.getMac(), this);
				}
				
				// Built on this path whether or not a fetch started, and left hidden until a BLE
				// disconnect calls createBLEErrorAlert.
				dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(getString(R.string.mwm_disconnect_error))
						.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setPositiveButton(getString(R.string.menu_page_refresh_keys), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent();
								// REFRESH goes back as the result code, together with an empty
								// intent.
								setResult(WizardInitSettingsActivity.REFRESH, i);
								finish();
							}
						}).create();
			}
		}
	}
	
	/**
	 * Called from the MWMFacade listener, so the show is posted to the UI thread; the isDestroyed
	 * and null checks matter because onDestroy dismisses the alert and clears it.
	 */
	void createBLEErrorAlert() {

		PCDebug.d("alert");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed() && dialog != null)
					dialog.show();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the slide-out animation after the default back handling finishes the activity.
		overridePendingTransition(R.anim.push_right_out,0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only the dialog is dismissed; the listener stays registered, so opDisconnect can still
		// arrive after a pause.
		if (currentDialog != null)
			currentDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing keeps the alert window from outliving the activity, and setting it to null
		// makes a late createBLEErrorAlert show nothing.
		if (dialog != null)
			dialog.dismiss();
		
		dialog = null;

	}

}
