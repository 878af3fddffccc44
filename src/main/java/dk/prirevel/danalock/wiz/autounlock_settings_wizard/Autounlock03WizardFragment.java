/*
 * Final auto-unlock page. It finds the phone's position, shows it on a map and lets the user
 * switch auto-unlock on, which registers a geofence around that position for the wizard's lock.
 * onResume syncs the switch with the stored choice, sets up the map and subscribes a
 * CustomListener to location updates. Each update keeps the most accurate fix in bestLocation and
 * redraws the map, and a fix within 14 m stops the updates. The controls are revealed only when
 * updates have stopped and the page is visible; Next saves the notification choice and opens the
 * lock settings wizard.
 */
package dk.prirevel.danalock.wiz.autounlock_settings_wizard;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.prirevel.danalock.LockSettingsWizardActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.geofence.DLGeofence;
import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class Autounlock03WizardFragment extends RadioMover implements WizardFragment, OnMapReadyCallback {

    /**
     * Set only in onMapReady; until then every map call is skipped, hence the null checks before
     * each use.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;

    /**
     * Fallback camera target, used at zoom 15 when there is no last known location.
     */
    private LatLng POLY_HOME = new LatLng(56.145304, 10.000201);

    Switch sAuto;

    /**
     * Both flags must be true before readyViewAfterLocationsFound reveals the controls. They can
     * become true in either order: one through the visibility hint, the other through the location
     * listener.
     */
    private boolean isVisible = false;
    private boolean locationUpdatesStopped = false;

    /**
     * The most accurate fix so far (smallest accuracy radius); the switch needs it before it can
     * create a geofence.
     */
    Location bestLocation;
    /**
     * Replaced on each resume; onClickNext and locationUpdatesStopped unsubscribe whichever
     * instance is current.
     */
    CustomListener listener;

    public Autounlock03WizardFragment() {

    }

    @Override
    public android.support.v4.app.Fragment newFragmentInstance(int position, int size) {
        return Autounlock03WizardFragment.newInstance(position, size);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Captured once here and used by the switch's off branch to remove this lock's geofence.
        String mac = WizardKey.getMac();

        sAuto = (Switch) getActivity().findViewById(R.id.switchAutoUnlockEnable);

        // Detaching the listener first keeps the setChecked calls below from firing the handler
        // and adding or removing a geofence.
        sAuto.setOnCheckedChangeListener(null);

        KeysUtils.UserLockingType autoUnlockType = KeysUtils.getUsersChosenLockingType(WizardKey
                .getMac(), getActivity());

        // The stored choice sets the switch. When auto-unlock is off and no fix has arrived yet,
        // the switch is greyed and disabled until readyViewAfterLocationsFound enables it again.
        if (autoUnlockType.equals(KeysUtils.UserLockingType.AUTO_UNLOCK)) {
            PCDebug.d("onResume auto UNlock enabled !!!");
            sAuto.setChecked(true);
            getActivity().findViewById(R.id.rlNotification).setVisibility(View.VISIBLE);
        } else {
            PCDebug.d("onResume auto UNlock DIS-abled !!!");
            sAuto.setChecked(false);
            getActivity().findViewById(R.id.rlNotification).setVisibility(View.INVISIBLE);
            if (bestLocation == null) {
                sAuto.setAlpha(0.5f);
                sAuto.setEnabled(false);
            }
        }

        sAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on needs a fix. With one, a geofence centred on bestLocation is added
                // and monitored for the lock, and the progress bar is hidden when the manager
                // reports back, whatever the result. Without one, the switch goes back off, which
                // runs this handler again through the off branch.
                if (isChecked) {
                    if (bestLocation != null) {
                        getActivity().findViewById(R.id.rlNotification).setVisibility(View.VISIBLE);

                        DLGeofence newGeofence = new DLGeofence(WizardKey.getMac(), bestLocation
                                .getLatitude(), bestLocation.getLongitude());

                        GeofenceManager.getInstance().addAndMonitorAGeofence(getActivity(),
                                newGeofence, new GeofenceManager.GeofenceCallback() {
                                    @Override
                                    public void onResult(ResultType resultType) {
                                        getActivity().findViewById(R.id.geofenceProgressBar)
                                                .setVisibility(View.INVISIBLE);
                                    }
                                });

                    } else {
                        sAuto.setChecked(false);
                    }
                } else {
                    // Turning off hides the notification option and removes the geofence for the
                    // MAC captured above, passing no callback.
                    getActivity().findViewById(R.id.rlNotification).setVisibility(View.INVISIBLE);
                    GeofenceManager.getInstance().removeGeofence(getActivity(), mac, null);
                }
            }
        });

        // Looks up the map fragment that onCreateView placed in the child fragment manager.
        mapFragment = ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.gmap));


        PCDebug.d("calling async getMap");
        // The map arrives later in onMapReady, so on a first resume map is still null here and the
        // else branch checks Play services instead.
        mapFragment.getMapAsync(this);

        if (map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            // The known failure codes from MapsInitializer become a message that is only logged;
            // the page carries on either way.
            int resultCode = MapsInitializer.initialize(getActivity());
            String googleError = null;
            switch (resultCode) {
                case ConnectionResult.SERVICE_INVALID:
                    googleError = "Failed to connect to google mapping service: Service Invalid." +
                            " Possibly app is missing API key or is not a signed app permitted to" +
                            " use API key.";
                    break;

                case ConnectionResult.SERVICE_DISABLED:
                    googleError = "Failed to connect to google mapping service: Service Disabled." +
                            " " +
                            "Possibly app is missing API key or is not a signed app permitted to" +
                            " use API key.";
                    break;

                case ConnectionResult.SERVICE_MISSING:
                    googleError = "Failed to connect to google mapping service: Service Missing";
                    break;

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    googleError = "Failed to connect to google mapping service: Google Play " +
                            "services out of date. Service Version Update Required";

                default:
                    break;
            }

            if (googleError != null) {
                Log.d("MyApp", "intVal: "+resultCode + "" +
                        "errTxt: " + googleError);
            }
        }

        // The camera moves only if the map is already set: to a last known location at zoom 7,
        // otherwise to the fallback point at zoom 15.
        Location lastLocation = GeofenceManager.getInstance().getLastKnownLocation(getActivity());

        LatLng ll;

        if (lastLocation != null) {
            ll = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            if(map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 7));
            }
        } else {
            ll = POLY_HOME;
            if(map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
            }
        }

        // GeofenceManager delivers location updates to this new listener's onLocationChanged.
        listener = new CustomListener();

        GeofenceManager.getInstance().getLocations(getActivity(), listener);

    }

    @Override
    public void updateView() {

    }

    @Override
    public void onClickNext(ToNextWizardPage callback) {

        // Unsubscribes the current listener before leaving the page.
        GeofenceManager.getInstance().stopGettingLocations(listener);

        Switch s = (Switch) getActivity().findViewById(R.id.geofenceTriggerSwitch);

        // The notification switch's state is stored per lock through GeofenceManager.
        boolean wantNotification = s.isChecked();

        GeofenceManager.setSubscriberPreferenceForGeoFenceTransitionNotifications(getActivity(),
                WizardKey.getMac(),
                wantNotification);

        // This page leaves the wizard by starting LockSettingsWizardActivity with a slide-left
        // transition, not through the callback; the progress bar is shown while that happens.
        getActivity().findViewById(R.id.geofenceProgressBar).setVisibility(View.VISIBLE);

        Intent i = new Intent(getActivity(), LockSettingsWizardActivity.class);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }


    /**
     * Stores the page position and count under RadioMover's argument keys.
     */
    public static Autounlock03WizardFragment newInstance(int pos, int size) {
        Autounlock03WizardFragment fragment = new Autounlock03WizardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RADIO_POSITION, pos);
        args.putInt(ARG_RADIO_COUNT, size);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout
                .autounlock_wizard_fragment03, container, false);

        v = inflateFragment(v);
        // A SupportMapFragment is added only when none exists, so a recreated view reuses the
        // fragment the child manager restored instead of adding a second one.
        FragmentManager fm = getChildFragmentManager();

        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.gmap);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.gmap, mapFragment).commit();
        }

        return v;
    }

    /**
     * Turns location updates into bestLocation and the map display.
     */
    private class CustomListener implements LocationListener {

        /**
         * Clears the map, then draws one marker and a 100 m circle at the given fix, and zooms by
         * accuracy: above 20 gives 7, above 15 gives 14, anything else above 0 gives 16. For
         * example, accuracy 12 gives zoom 16, and 0 or less keeps 7. All drawing is skipped while
         * the map is null.
         */
        private void animateMap(Location toLocation) {

            if (map != null) {
                map.clear();
            }

            MarkerOptions marker = new MarkerOptions();
            LatLng ll = new LatLng(toLocation.getLatitude(), toLocation.getLongitude());
            marker.position(ll);

            if (map != null) {
                map.addMarker(marker);
                map.addCircle(new CircleOptions()
                        .center(ll)
                        .radius(100.0)
                        .strokeWidth(2.5f));
            }

            int zoom = 7;
            if (toLocation.getAccuracy() > 20) {
                zoom = 7;
            } else if (toLocation.getAccuracy() > 15) {
                zoom = 14;
            } else if (toLocation.getAccuracy() > 10) {
                zoom = 16;
            } else if (toLocation.getAccuracy() > 00) {
                zoom = 16;
            }

            if(map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom));
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            PCDebug.d("location: " + location.toString());


            // A fix replaces the best one only if its accuracy radius is smaller; e.g. a 30 m fix
            // after a 12 m one is ignored, but the map is still redrawn at the 12 m fix.
            if (bestLocation == null) {
                bestLocation = location;
            } else if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }

            animateMap(bestLocation);

            // Stop listening once the location is accurate enough
            if (bestLocation.getAccuracy() <= 14) {
                locationUpdatesStopped();
            }
        }
    }


    /**
     * Unsubscribes the listener, tells the user the location was found, sets the stopped flag and
     * then tries to reveal the controls. getActivity is checked because the fix can arrive while
     * the fragment is not attached.
     */
    private synchronized void locationUpdatesStopped() {
        GeofenceManager.getInstance().stopGettingLocations(listener);

        if (getActivity() != null) {

            TextView tv = (TextView) getActivity().findViewById(R.id.geofenceProgressText);
            if (tv != null) {
                tv.setText(R.string.auto_unlock_wizard3_found_location);
            }

        }
        // Set even without an activity, so the controls can still appear later when the page
        // becomes visible.
        locationUpdatesStopped = true;
        readyViewAfterLocationsFound();
    }

    /**
     * Called both from the location path and from setUserVisibleHint, so whichever sets the second
     * flag reveals the controls; synchronized so both flags are read together.
     */
    private synchronized void readyViewAfterLocationsFound() {
        if (locationUpdatesStopped && isVisible) {
            if (getActivity() != null) {
                getActivity().findViewById(R.id.geofenceTriggerSwitch).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.geofenceTriggerText).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.geofenceProgressBar).setVisibility(View
                        .INVISIBLE);
                // Reverses the greying that onResume applied when there was no fix.
                sAuto.setAlpha(1f);
                sAuto.setEnabled(true);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Recorded for readyViewAfterLocationsFound; if the fix was already found, becoming
        // visible reveals the controls right away.
        isVisible = isVisibleToUser;

        if (isVisibleToUser) {
            readyViewAfterLocationsFound();
        } else {
            PCDebug.d("geofenc map not visibile");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        PCDebug.d("hello here is a map");
        // Kept for later calls; until this runs, camera moves and drawing are skipped.
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
}
