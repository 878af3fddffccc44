/*
 * Hosts the two auto-unlock wizard pages on top of LockInstallWizardActivity and requires working
 * location while they are shown. onCreate gives the parent this activity's page array before the
 * parent's onCreate runs. Each resume checks that both a low-power and a fine-accuracy location
 * provider exist and are enabled. If so, the shared GeofenceManager is started; if not, a dialog
 * offers the device's location settings or a return to lock settings. Each pause stops the manager
 * and dismisses the dialog.
 */
package dk.prirevel.danalock.wiz.autounlock_settings_wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import dk.prirevel.danalock.LockInstallWizardActivity;
import dk.prirevel.danalock.LockSettingsWizardActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.wiz.WizardFragment;

public class AutounlockWizardActivity extends LockInstallWizardActivity {

    GeofenceManager manager;
    AlertDialog locationDialog;

    /**
     * Page order of the wizard: the intro page first, then the map and geofence page.
     */
    public WizardFragment[] fragmentObjects = new WizardFragment[]{
            new Autounlock01WizardFragment(),
            new Autounlock03WizardFragment()
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the parent's setup runs with these pages already in
        // its field.
        super.fragmentObjects = fragmentObjects;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        LocationManager locationManager = (LocationManager) getSystemService(
                LOCATION_SERVICE);

        Criteria locationCritera = new Criteria();
        locationCritera.setAccuracy(Criteria.ACCURACY_FINE);
        locationCritera.setAltitudeRequired(false);
        locationCritera.setBearingRequired(false);
        locationCritera.setCostAllowed(true);
        locationCritera.setPowerRequirement(Criteria.NO_REQUIREMENT);

        Criteria lowPowerCriteria = new Criteria();
        lowPowerCriteria.setPowerRequirement(Criteria.POWER_LOW);
        lowPowerCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        // getBestProvider with enabledOnly false returns the best match even when it is disabled,
        // so enabled state is checked separately below.
        String lowPowerProvider = locationManager.getBestProvider(lowPowerCriteria, false);

        Criteria fineCriteria = new Criteria();
        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        String fineProvider = locationManager.getBestProvider(fineCriteria, false);

        boolean locationSettingsGood = true;

        // Both providers must exist and be enabled. A null from either lookup fails the check
        // before isProviderEnabled is called, because || short-circuits.
        if (lowPowerProvider == null || fineProvider == null || !locationManager
                .isProviderEnabled(lowPowerProvider) || !locationManager.isProviderEnabled(fineProvider)) {
            locationSettingsGood = false;
        }

        if (locationSettingsGood) {
            manager = GeofenceManager.getInstance();

            // Started with the application context; onPause stops it again.
            manager.start(getApplicationContext());
        } else {
            // Cancel opens the lock settings wizard and finishes this one. OK opens the system
            // location settings, and the check runs again through onResume when the user comes
            // back.
            locationDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.please_turn_on_gps)
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    Intent i = new Intent(AutounlockWizardActivity
                                            .this, LockSettingsWizardActivity.class);
                                    startActivity(i);
                                    AutounlockWizardActivity.this.finish();
                                }
                            })
                    .setPositiveButton(R.string.dialog_okay,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    Intent myIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(myIntent);
                                }
                            }).show();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Stopped on every pause to match the start in onResume, whatever the settings check
        // found.
        GeofenceManager.getInstance().stop();
        // onResume checks the settings again and shows a new dialog where needed.
        if (locationDialog != null)
            locationDialog.dismiss();
        super.onPause();
    }
}
