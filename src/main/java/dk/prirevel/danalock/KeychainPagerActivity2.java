/*
 * Shows the user's lock keys as swipeable pages and drives each lock over Bluetooth LE, or through
 * a server request when the lock is not advertising. Keys come from KeyManager. BLEDeviceFound
 * matches scan results to keys by MAC, caches the parsed advertisement per MAC and pushes the lock
 * state to that key's page fragment. A per-key timer greys a page out after 32 seconds without an
 * advertisement. Button handlers stop scanning, register a listener on MWMFacade and start the
 * operation; that listener's disconnect callback updates the page and restarts scanning.
 * startLocationUpdates feeds a fused-location client that starts an automatic unlock within 30
 * metres of a stored lock position.
 */
package dk.prirevel.danalock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.database.GeofenceDatabaseHelper;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.interfaces.LoadingCompleteInterface;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.interfaces.KeyAddedOnServerNotification;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMDisconnected;
import dk.prirevel.danalock.mwm.MWMErrorEncryptionErr;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.user.LoginActivity;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeychainPagerActivity2 extends ActionBarActivity {

    /**
     * Intent extra carrying the MAC of the key shown when the settings screen is opened.
     */
    public static final String EXTRA_MACADDRESS = "extra_mac_address";

    /**
     * Extra whose presence in the settings result makes onActivityResult reload the key pages; its
     * value is never read.
     */
    public static final String EXTRA_RELOAD_KEYS = "extra_reload_keys";
    /**
     * Extra with the battery level from the last parsed advertisement; it is set only when an
     * advertisement is cached for the key.
     */
    public static final String EXTRA_BATTERY_LEVEL = "extra_battery_level";

    public static final String EXTRA_INSTALLING = "extra_are_we_installing";

    private static final String EXTRA_SCANRECORD = "dk.prirevel.danalock.EXTRA_SCANRECORD";

    /**
     * Time in ms a key stays shown as present after its latest advertisement. Each new
     * advertisement restarts the countdown, so a lock seen at 0 s and again at 10 s is greyed out
     * at 42 s if nothing more arrives.
     */
    private static final long KEY_LIFETIME_SINCE_LAST_SEEN_MSEC = 32000;


    /**
     * Request code that ties the KeyChainSettings result to the reload and logout handling in
     * onActivityResult.
     */
    private static final int PLCIR_SETTINGS_REQUESTCODE = 25255;

    /**
     * Built by buildGoogleApiClient for location updates; stays null until startLocationUpdates
     * runs.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Most recently created activity, read by getKeyChainPager and by the Bluetooth receiver. It
     * is not cleared in onDestroy, which is why getKeyChainPager checks isDestroyed.
     */
    private static KeychainPagerActivity2 mInstance;


    /**
     * Fused-location listener, created once on the first connection and reused afterwards, so
     * stopLocationUpdates removes the same object that was registered.
     */
    LocationListener listener;

    /**
     * Keys loaded from KeyManager. A key's list index equals its pager position, and every
     * index-based lookup in this class relies on that order.
     */
    private List<PLCIR> mKeys;

    private ViewPager mViewPager;

    /**
     * Main-thread handler for the per-key grey-out timers and the delayed scanner restarts.
     */
    private Handler houseHandler;


    /** callback when found a ble device during scan */
    private BluetoothAdapter.LeScanCallback mBleScanCallback18;

    /** callback when found a ble device during scan */
    private ScanCallback mScanCallBack;

    /** To know which state to jump to upon disconnect. */
    private MWMFacade.MWMListener mListener;

    /** Last parsed advertisement data per lock mac. */
    private Map<String, KeysUtils.BLEAdvertiseData> mKeyPlcirMap = new HashMap<>();

    /** The bluetooth scanner. */
    private BluetoothLeScanner MBTLeScanner;
    /**
     * Low-latency scan settings, used only on API 23 and later.
     */
    private ScanSettings mBleScanSettings23;
    /**
     * Empty filter list, so the scanner reports every advertising device and BLEDeviceFound
     * ignores those not in mKeys.
     */
    private List<ScanFilter> mBleScanFilters23;

    /** Index of the key page currently shown. */
    private int currentPositionIndex = 0;

    /**
     * Listener for when a key page is changed. We need to update the lockstate of the fragment. We can
     * also update the list the correct BLEAdvertiseData from our list.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageSelected(final int position) {
            // Stored first so the button handlers act on the page now shown.
            currentPositionIndex = position;

            // Skips positions beyond the key list, such as position 0 of the single placeholder
            // page when there are no keys.
            if (mKeys.size() > position) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String mac = mKeys.get(position).getMac();
                        PCDebug.d("onPageSelected(), position: " + position + ", current: " + currentPositionIndex + ", mac: " + mac);

                        // Without a cached advertisement the page shows the state stored on the
                        // key; with one it gets the full parsed data plus its position and the
                        // page count.
                        KeysUtils.BLEAdvertiseData bleA = mKeyPlcirMap.get(mac);
                        if (bleA == null) {
                            if (fragmentMap.containsKey(position) && mKeys.size() > position) {
                                KeyChainKeyFragment2 frag = fragmentMap.get(position);
                                PCDebug.i("call::UpdateLockState, b&gb: f-ck, bleA is NULL " + ", position: " + position);
                                frag.updateLockState(mKeys.get(position).getLockState());
                            }
                        } else {
                            if (fragmentMap.containsKey(position) && mKeys.size() > position) {
                                KeyChainKeyFragment2 frag = fragmentMap.get(position);
                                PCDebug.i("call::UpdateLockState, b&gb:" + bleA.isBreakAndGoBack() + ", position: " + position);
                                frag.updateLockState(bleA, position, mKeys.size());
                            }
                        }
                    }
                });
            }

            // Clears the gradient animation of the newly selected page; fragmentMap may lack the
            // position if that page has not been created yet.
            KeyChainKeyFragment2 selected = fragmentMap.get(position);
            if (selected != null) {
                selected.originalView.findViewById(R.id.imgBtnKeyRingGradient).clearAnimation();
            }
        }
    };


    /**
     * Maps each pager position to the fragment created for it. It is cleared whenever the key list
     * is reloaded, because a position may then hold another key.
     */
    private HashMap<Integer, KeyChainKeyFragment2> fragmentMap = new HashMap<Integer, KeyChainKeyFragment2>();
    /**
     * Maps a lowercase MAC to its pending grey-out runnable, so a newer advertisement can cancel
     * the older timer before posting a new one.
     */
    private HashMap<String, Runnable> keyTimeoutMap = new HashMap<>();


    /**
     * MAC of the lock the geofence auto unlock targets. While it is non-null, the button
     * listener's disconnect handling leaves the page alone and only restarts scanning.
     */
    String mLockToAutoUnlock = null;
    /**
     * Stored position of that lock, read from the geofence database; null disables the distance
     * check in the location listener.
     */
    Location mPosOfLockToUnlock = null;

    /**
     * True from the start of an auto unlock until its operation disconnects or location updates
     * stop. It prevents a second trigger and makes the Bluetooth receiver keep the adapter on.
     */
    boolean isAutoUnlocking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keychain_activity2);

        PCDebug.e("App flavor: " + BuildFlavor.getCurrentFlavor());

        // Branding per build flavor: two flavors recolor the title text, and GERDALOCK also shows
        // its logo banner, using the theme-aware getDrawable on Lollipop and later.
        if (BuildFlavor.getCurrentFlavor() == BuildFlavor.Flavor.JELDWEN) {
            TextView tv = (TextView) findViewById(R.id.textView29);
            tv.setTextColor(Color.rgb(29, 68, 107));
        } else if (BuildFlavor.getCurrentFlavor() == BuildFlavor.Flavor.GERDALOCK) {
            TextView tv = (TextView) findViewById(R.id.textView29);
            tv.setTextColor(Color.rgb(29, 68, 107));

            ImageView iv = (ImageView) findViewById(R.id.bottom_banner);
            iv.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.gerda_logo, getTheme()));
            } else {
                //noinspection deprecation
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.gerda_logo));
            }
        }

        // Constructed only for its side effects; the instance is not kept.
        new GCMSetup(this, this, true);

        houseHandler = new Handler();

        // The raw command row used by onClickCmdLineGo is shown only when PCDebug reports a debug
        // setup.
        if (PCDebug.isDebugger(this)) {
            findViewById(R.id.rlCustomCMD).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rlCustomCMD).setVisibility(View.GONE);
        }

        // Makes the counter 1 on a fresh activity, which forces initKeychain to fetch keys from
        // the server on its first run.
        keyChainInitiated++;

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime, not only while the activity is resumed.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mBTReceiver, filter);

        // If the device has no adapter or it is off, asks the user to turn Bluetooth on, since
        // scanner setup later requires an enabled adapter.
        if (((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() == null || !((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 23 );
        }

        // Publishes this instance for getKeyChainPager and the Bluetooth receiver, then starts the
        // geofence manager with this activity as context.
        mInstance = this;
        GeofenceManager.getInstance().start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(mBTReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PCDebug.d(", wizardKey: " + (WizardKey.getLockSetup() == null ? "null" : WizardKey.getLockSetup()));

        // Drops leftover setup-wizard data each time the key chain comes to the front.
        WizardKey.clearInfo();

        // A user who is not logged in is sent to login with request code 3332. onActivityResult
        // then calls initKeychain on success or finishes this activity on any other result.
        if (!UserManager.getInstance().isLoggedIn(this)) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivityForResult(i, 3332);
        } else {
            // initialize callback (if not initialized)
            initializeScannerCallback();

            // Registers the phone name on the server when it is not yet registered; the result is
            // only logged.
            if(!UserManager.phoneIsRegisteredOnServer(this)) {
                UserManager.registerPhoneName(new LoadingCompleteInterface() {
                    @Override
                    public void loadingComplete(boolean success, String message) {
                        PCDebug.d("phone name registered on server");
                    }
                }, this);
            }

            // Keys, pager, permission request and scanner are rebuilt on every resume.
            initKeychain();
        }
    }

    @Override
    protected void onPause() {
        // Scanning stops whenever the activity leaves the foreground; initKeychain restarts it on
        // the next resume.
        stopScan();
        super.onPause();
    }




    /**
     * Counts initialisations. onCreate raises it to 1 and initKeychain raises it again when it
     * fetches, so the first-run value 1 forces only one server fetch per activity.
     */
    int keyChainInitiated = 0;
    private void initKeychain() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Expiry time of the cached keys in ms since the epoch. The default 0 means never set,
        // which makes the keys count as outdated.
        long whenToUpdateKeys = sp.getLong("keys_expiration_time", 0);
        mKeys = KeyManager.getInstance().getKnownKeys(getBaseContext());
        fragmentMap.clear(); // positions may now hold other keys


        PCDebug.d("when to updtae: " + (whenToUpdateKeys - System.currentTimeMillis()));
        // Fetches from the server when there are no keys, when the cache expires within three
        // hours, or on the first run after onCreate. Three hours is 3 * 60 * 60 * 1000 =
        // 10,800,000 ms; an expiry two hours away gives 7,200,000, which triggers a fetch.
        if (mKeys.isEmpty() || (whenToUpdateKeys - System.currentTimeMillis()) < 3 * 60 * 60 * 1000 || keyChainInitiated == 1) {

            PCDebug.e("mKeys is Empty or outdated in intitKeyChain... mKeys.len: " + mKeys.size() + ", when: " + whenToUpdateKeys + ", now: " + System.currentTimeMillis() + ", diff: " + (whenToUpdateKeys - System.currentTimeMillis())/1000 + " sec, initCount: " + keyChainInitiated);

            // Raised before the request, so a re-entrant initKeychain from the callback no longer
            // sees the first-run value.
            keyChainInitiated++;
            KeyManager.getInstance().getKeysFromServer(new KeyHandlingNotification() {
                @Override
                public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
                    // A null list is treated as the account being gone: the activity finishes and
                    // starts a fresh instance of itself.
                    if (retrievedKeys == null) {
                        Toast.makeText(KeychainPagerActivity2.this, "User no longer exists, logging out...", Toast.LENGTH_LONG).show();
                        finish();
                        startActivity(new Intent(KeychainPagerActivity2.this, KeychainPagerActivity2.class));
                    } else if (!retrievedKeys.isEmpty()) {
                        // A non-empty result rebuilds the pages by running initKeychain again,
                        // which reloads the known keys from KeyManager. An empty result leaves the
                        // current pages as they are.
                        initKeychain();
                    }
                }
            }, this);
        }

        for (PLCIR key : mKeys) {
            PCDebug.d(key.getMac() + "'s state: " + key.getLockState());
            // Every state starts as undefined, so a page shows a lock as present only after a
            // fresh advertisement reaches BLEDeviceFound.
            key.setLockState(KeysUtils.PLCIR_STATE_UNDEFINED);
        }

        // A new adapter is set each time; because fragmentMap was cleared above, getItem creates a
        // new fragment for each position.
        FragmentStatePagerAdapter mSectionsPagerAdapter = getKeyChainPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) this.findViewById(R.id.keyChainPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setClipToPadding(false);

        mViewPager.setOnPageChangeListener(onPageChangeListener);

        // Fine location is requested before scanning, but the scan starts regardless of the
        // answer.
        requestLocationPermision();
        // Obtains the Lollipop scanner only if Bluetooth is already on; otherwise startScan has no
        // scanner to use until a later initKeychain.
        initializeScanner();

        // Scanning starts only when at least one key is known, since there is nothing to match
        // otherwise.
        if (!mKeys.isEmpty()) {
            startScan();

        }
        // Reapplies the remembered page index to the new adapter.
        mViewPager.setCurrentItem(currentPositionIndex);

    }

    /**
     * Set while a permission dialog is pending, so repeated initKeychain calls do not stack
     * requests.
     */
    private boolean isRequestingLocationPermision = false;
    public final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 22;
    private synchronized void requestLocationPermision() {
        if (!isRequestingLocationPermision) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // onRequestPermissionsResult clears the flag whatever the user chose, so a refused
                // permission is asked for again on the next initKeychain.
                isRequestingLocationPermision = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // Only the pending flag is reset; the grant results are not read.
                isRequestingLocationPermision = false;
                break;
        }
    }


    // change these to standard pager update notifying?
    private void refreshPager() {
        // Reloads keys, drops all cached fragments and cancels every pending grey-out timer,
        // because positions and keys may no longer match after the reload.
        mKeys = KeyManager.getInstance().getKnownKeys(this);
        fragmentMap.clear();
        for (Runnable countDowner : keyTimeoutMap.values()) {
            houseHandler.removeCallbacks(countDowner);
        }
        keyTimeoutMap.clear();

        if(mViewPager != null) {
            // Together with getItemPosition returning POSITION_NONE, this makes the pager recreate
            // every page from the new key list. Nothing happens if initKeychain has not yet set up
            // the pager.
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private FragmentStatePagerAdapter getKeyChainPagerAdapter(FragmentManager fragMng) {
        return new FragmentStatePagerAdapter(fragMng) {
            @Override
            public Fragment getItem(int position) {
                // With no keys, a single placeholder page is shown and all cached advertisements
                // are dropped.
                if (mKeys.isEmpty()){
                    mKeyPlcirMap.clear();
                    return KeyChainKeyFragment2.getInstance();
                }

                String mac = mKeys.get(position).getMac();

                // must be sure that we have initialized it.
                if (!fragmentMap.containsKey(position)) {
                    // The first request for a position creates and caches the fragment; later
                    // requests reuse it and refresh its state.
                    KeyChainKeyFragment2 lFrag = KeyChainKeyFragment2.getInstance(mac, position, mKeys.size());
                    fragmentMap.put(position, lFrag);
                    return lFrag;
                }

                // A reused fragment gets the cached advertisement when one exists. Otherwise it
                // gets the state stored on the key, which is undefined until a scan result
                // arrives.
                if (mKeyPlcirMap.containsKey(mac)) {
                    KeysUtils.BLEAdvertiseData ble = mKeyPlcirMap.get(mac);
                    if (ble != null) {
                        fragmentMap.get(position).updateLockState(ble, position, mKeys.size());
                        return fragmentMap.get(position);
                    }
                }

                PCDebug.i("call::UpdateLockState, b&gb:" + "-mKey- " + "NO-BLE...");
                fragmentMap.get(position).updateLockState(mKeys.get(position).getLockState());
                return fragmentMap.get(position);
            }

            // <- this is a hack to make sure all fragments are replaced, yuuurp
            @Override
            public int getItemPosition(Object object) {
                // Reports every existing page as gone on notifyDataSetChanged, so refreshPager
                // rebuilds all pages instead of keeping fragments bound to old positions.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                // Always at least one page, so the placeholder appears when the key list is empty.
                return mKeys.isEmpty() ? 1 : mKeys.size();
            }
        };
    }


    /** Done every time bluetooth finds a device. */
    public void BLEDeviceFound(String mac, byte[] scanRecord, int rssi) {

        // The Lollipop scan callback calls this method directly, while the older callback posts it
        // through runOnUiThread; the lock serializes both paths.
        synchronized (this) {
            // For each key whose MAC matches (ignoring case), the raw scan record is stored and
            // parsed. Both scan callbacks pass the MAC already lowercased.
            for (int i = 0; i< mKeys.size(); i++) {
                if (mKeys.get(i).getMac().equalsIgnoreCase(mac)) {
                    mKeys.get(i).setAdvertisementData(scanRecord);

                    KeysUtils.BLEAdvertiseData newBle = KeysUtils.parseAdvData(mKeys.get(i));

                    // Scan results for keys whose page does not exist yet are stored on the key,
                    // but they are not cached in mKeyPlcirMap and get no grey-out timer.
                    if (fragmentMap.containsKey(i)) {
                        if (newBle != null) {
                            mKeyPlcirMap.put(mKeys.get(i).getMac(), newBle);
                            // Undefined and the other listed raw state are both shown as
                            // present-but-unknown, so an advertising lock is not drawn greyed out.
                            if (newBle.getLockState() == KeysUtils.PLCIR_STATE_UNDEFINED || newBle.getLockState() == 42) {
                                newBle.setLockState(KeysUtils.PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN);
                            }
                            // The key keeps the shown state, which the button handlers read to
                            // choose between a Bluetooth and a server operation.
                            mKeys.get(i).setLockState(newBle.getLockState());
                            KeyChainKeyFragment2 frag = fragmentMap.get(i);
                            newBle.isBreakAndGoBack();
                            frag.updateLockState(newBle,42,42);
                        } else {
                            PCDebug.wtf("plcir: " + mKeys.get(i).getMac() +  ", ble == null, lockState: " + mKeys.get(i).getLockState() + "//-2 ");
                            mKeys.get(i).setLockState(KeysUtils.PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN);
                            KeyChainKeyFragment2 frag = fragmentMap.get(i);
                            frag.updateLockState(mKeys.get(i).getLockState());
                        }

                        // Restarts the grey-out countdown: any pending runnable for this MAC is
                        // cancelled before a new one is posted for
                        // KEY_LIFETIME_SINCE_LAST_SEEN_MSEC.
                        if (keyTimeoutMap.containsKey(mac.toLowerCase())) {
                            houseHandler.removeCallbacks(keyTimeoutMap.get(mac.toLowerCase()));
                        }

                        Runnable countDowner = getKeyCountDowner(mac.toLowerCase());
                        keyTimeoutMap.put(mac.toLowerCase(), countDowner);
                        houseHandler.postDelayed(countDowner, KEY_LIFETIME_SINCE_LAST_SEEN_MSEC);
                    }
                }
            }

        }
    }


    /**
     * Creates the runnable that greys out a key that has not been seen for a while.
     * @param mac of the @{@link PLCIR} to check.
     * @return The runnable you need to post delayed.
     */
    private Runnable getKeyCountDowner(final String mac) {
        return new Runnable() {
            @Override
            public void run() {
                // Runs on houseHandler when the countdown ends; it resets the key to undefined and
                // clears its raw and parsed advertisement.
                for (int i = 0 ; i< mKeys.size(); i++) {
                    if (mKeys.get(i).getMac().equalsIgnoreCase(mac)) {
                        PCDebug.d("greying out " + mac + ", state is now -1");
                        mKeys.get(i).setLockState(KeysUtils.PLCIR_STATE_UNDEFINED);
                        mKeys.get(i).setAdvertisementData(null);
                        mKeyPlcirMap.remove(mac);
                        if (fragmentMap.containsKey(i)) {
                            // A page that is running an operation animation is left alone, so the
                            // result of that operation is not overwritten by the greyed-out state.
                            if (! fragmentMap.get(i).isAnimating()) {
                                fragmentMap.get(i).updateLockState(KeysUtils.PLCIR_STATE_UNDEFINED);
                            }
                        }
                    }
                }
            }
        };
    }


    public void onClickBtnUnlatch(View v) {
        // Scanning stops for the operation; the MWM listener's disconnect handling restarts it 800
        // ms later.
        stopScan();
        // The state of the key at currentPositionIndex picks the route: undefined means no
        // advertisement arrived within the countdown time.
        final int lockState = mKeys.get(currentPositionIndex).getLockState();
        PCDebug.d("Click [UNLATCH], lockState: " + lockState +", currPos: " + currentPositionIndex + ", alias: " + mKeys.get(currentPositionIndex).getAlias());
        fragmentMap.get(currentPositionIndex).animate();


        // A lock not seen over Bluetooth can only be reached through the server, and only when the
        // key allows remote use. The request is sent after the user confirms in a dialog.
        if (lockState == KeysUtils.PLCIR_STATE_UNDEFINED){
            if (mKeys.get(currentPositionIndex).canRemote()) {
                new AlertDialog.Builder(KeychainPagerActivity2.this)
                        .setMessage(getString(R.string.remote_unlock, mKeys.get(currentPositionIndex).getAlias()))
                        .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyManager.getInstance().remoteOperate(KeychainPagerActivity2.this, mKeys.get(currentPositionIndex).getMac(), "unlatch", new KeyAddedOnServerNotification() {
                                    @Override
                                    public void success() {
                                        PCDebug.d("Hooray sent a remote operation [unlatch] request");
                                        // On success the running animation is cancelled; on
                                        // failure only a log entry is written.
                                        fragmentMap.get(currentPositionIndex).cancelAnimate();
                                    }

                                    @Override
                                    public void failure() {
                                        PCDebug.d("Failed to send a remote operation request");
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null).show();
            } else {
                mListener = getKeyChainMWMListener(lockState);
            }
        } else {
            // A lock in range is driven over Bluetooth. The listener is registered before the
            // unlock starts, so its opDisconnect handles the end of this operation.
            mListener = getKeyChainMWMListener(KeysUtils.PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN);

            MWMFacade.getInstance().addListener(mListener);
            MWMFacade.getInstance().unLock(mKeys.get(currentPositionIndex).getMac(), this);
        }
    }

    public void onClickBtnLatch(View v){
        stopScan();
        // Uses the same routing as onClickBtnUnlatch, with a lock command over Bluetooth and
        // "latch" as the remote operation.
        final int lockState = mKeys.get(currentPositionIndex).getLockState();
        PCDebug.d("Click btn [LATCH], lockState: " + lockState +", currPos: " + currentPositionIndex + ", alias: " + mKeys.get(currentPositionIndex).getAlias());
        fragmentMap.get(currentPositionIndex).animate();

        if (lockState == KeysUtils.PLCIR_STATE_UNDEFINED){
            if (mKeys.get(currentPositionIndex).canRemote()) {
                new AlertDialog.Builder(KeychainPagerActivity2.this)
                        .setMessage(getString(R.string.remote_lock, mKeys.get(currentPositionIndex).getAlias()))
                        .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyManager.getInstance().remoteOperate(KeychainPagerActivity2.this, mKeys.get(currentPositionIndex).getMac(), "latch", new KeyAddedOnServerNotification() {
                                    @Override
                                    public void success() {
                                        PCDebug.d("Hooray sent a remote operation [latch] request");
                                        fragmentMap.get(currentPositionIndex).cancelAnimate();
                                    }

                                    @Override
                                    public void failure() {
                                        PCDebug.d("Failed to send a remote operation request");
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null).show();
            } else {
                mListener = getKeyChainMWMListener(lockState);
            }
        } else {
            mListener = getKeyChainMWMListener(KeysUtils.PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN);
            MWMFacade.getInstance().addListener(mListener);
            MWMFacade.getInstance().lock(mKeys.get(currentPositionIndex).getMac(), this);
        }
    }

    /**  This is used to listen for when the user clicks the latch button. */
    public void onClickBtnLatchUnLatch(View v) {

        // Toggles the lock from the shown state: latched sends an unlock and expects unlatched;
        // unlatched sends a lock and expects latched.
        stopScan();
        final int lockState = mKeys.get(currentPositionIndex).getLockState();

        if (lockState == KeysUtils.PLCIR_STATE_LATCHED) {
            PCDebug.d("clickBtn Latch / Unlatch, state is: locked");
            fragmentMap.get(currentPositionIndex).animate();
            mListener = getKeyChainMWMListener(KeysUtils.PLCIR_STATE_UNLATCHED);
            MWMFacade.getInstance().addListener(mListener);
            MWMFacade.getInstance().unLock(mKeys.get(currentPositionIndex).getMac(), this);
        } else if (lockState == KeysUtils.PLCIR_STATE_UNLATCHED) {
            PCDebug.d("clickBtn Latch / Unlatch, state is: unlocked");
            fragmentMap.get(currentPositionIndex).animate();
            mListener = getKeyChainMWMListener(KeysUtils.PLCIR_STATE_LATCHED);
            MWMFacade.getInstance().addListener(mListener);
            MWMFacade.getInstance().lock(mKeys.get(currentPositionIndex).getMac(), this);
        } else {
            // Any other state sends nothing. Because scanning was stopped above, it is restarted
            // after 900 ms.
            PCDebug.d("clickBtn Latch / Unlatch, state is: unknown ???");
            houseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PCDebug.i("Hey, let's start the scanner again ;)");
                    if (!mKeys.isEmpty()){
                        startScan();
                    }
                }
            }, 900);
        }
    }

    /** Force unlatch of the current lock. */
    public void onClickBtnForceUnlatch(View v) {
        // Sends an unlock whatever the shown state is, unlike onClickBtnUnlatch, which checks for
        // undefined first.
        stopScan();
        PCDebug.d("clickBtn Force Unlatch");
        fragmentMap.get(currentPositionIndex).animate();
        mListener = getKeyChainMWMListener(KeysUtils.PLCIR_STATE_UNLATCHED);
        MWMFacade.getInstance().addListener(mListener);
        MWMFacade.getInstance().unLock(mKeys.get(currentPositionIndex).getMac(), this);
    }

    private boolean hasRightToLatchAndUnLatch(PLCIR currentPLCIR)  {
        // Tests bit 3 of the permission mask: a mask of 8 or 12 gives true, while 7 gives false.
        if ((currentPLCIR.getPermissions() & (1 << 3)) == (1 << 3)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the listener that updates the current key page when the MWM operation ends.
     * @param targetState State to show on the fragment after a successful operation.
     * @return The listener to register at the @{@link MWMFacade}.
     */
    private MWMFacade.MWMListener getKeyChainMWMListener(final int targetState) {
        // One listener is built per operation. targetState is what the page displays after
        // success; the state written to the key comes from the cached advertisement.
        return new MWMFacade.MWMListener() {
            @Override
            public void communicationResultReceived(String[] pinInfo) {
                // not used.
            }

            @Override
            public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
                PCDebug.e("wut?! lockSetUpReturned");
            }

            @Override
            public void lockRotationSensorReturned() {
                PCDebug.e("wut?! lockRotationSensorReturned");
            }

            @Override
            public void zWaveRemoteReturned() {
            }

            @Override
            public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
                PCDebug.e("wut?! ekReceived");
            }

            @Override
            public void opDisconnect(boolean wasError, MWMErrorMessage error) {
                // Unregisters whichever listener mListener holds at this moment, on every
                // disconnect, before anything else runs.
                PCDebug.e("opDisconnect");
                // Stop the mwm listener after disconnect.
                MWMFacade.getInstance().removeListener(mListener);

                // While a geofence auto unlock is pending, the page state and errors are left
                // alone; only the scanner restart below runs.
                if (mLockToAutoUnlock == null) {
                    int stateToSwitchTo;
                    // The state written to the key is the last advertised one if cached, otherwise
                    // present-but-unknown. The map may hold a null value left by an earlier
                    // success, which also leads to present-but-unknown.
                    if (mKeyPlcirMap.containsKey(mKeys.get(currentPositionIndex).getMac()) && mKeyPlcirMap.get(mKeys.get(currentPositionIndex).getMac()) != null) {
                        stateToSwitchTo = mKeyPlcirMap.get(mKeys.get(currentPositionIndex).getMac()).getLockState();
                        PCDebug.d("stateToSwitchTo from map: " + stateToSwitchTo + ", param: " + targetState);
                    } else {
                        stateToSwitchTo = KeysUtils.PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN;
                        PCDebug.d("stateToSwitchTo NO map: " + stateToSwitchTo + ", param: " + targetState);
                        PCDebug.e("map.contains: " + mKeyPlcirMap.containsKey(mKeys.get(currentPositionIndex).getMac()) + ", mac!=null: " + (mKeyPlcirMap.get(mKeys.get(currentPositionIndex).getMac()) != null));
                    }

                    // Encryption and other errors show their own message. A dropped connection
                    // instead offers to reload the keys from the server and rebuild the pages.
                    if (wasError) {
                        if (error instanceof MWMErrorEncryptionErr) {
                            error.showError(KeychainPagerActivity2.this);
                        } else if (error instanceof MWMDisconnected){
                            new AlertDialog.Builder(KeychainPagerActivity2.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(getString(R.string.mwm_disconnect_error))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.dialog_cancel), null)
                                    .setPositiveButton(getString(R.string.menu_page_refresh_keys), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            KeyManager.getInstance().getKeysFromServer(new KeyHandlingNotification() {
                                                @Override
                                                public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
                                                    refreshPager();
                                                }
                                            }, KeychainPagerActivity2.this);
                                        }
                                    }).create().show();
                        } else {
                            error.showError(KeychainPagerActivity2.this);
                        }

                        PCDebug.d("there was an error");
                    } else {
                        // On success, location updates stop and the key takes stateToSwitchTo. The
                        // cached advertisement becomes null, so the next page selection falls back
                        // to the key state, and the page displays targetState.
                        stopLocationUpdates();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mKeys.get(currentPositionIndex).setLockState(stateToSwitchTo);
                                mKeyPlcirMap.put(mKeys.get(currentPositionIndex).getMac(), null);
                                fragmentMap.get(currentPositionIndex).updateLockState(targetState);
                            }
                        });
                    }

                    // Ends the animation on both the success and error paths, passing the state
                    // and the listener.
                    fragmentMap.get(currentPositionIndex).stopAnimate(stateToSwitchTo, mListener);
                }

                // Scanning resumes 800 ms after every disconnect, including during an auto unlock,
                // provided keys exist.
                houseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PCDebug.i("Hey, let's start the scanner again ;)");
                        if (!mKeys.isEmpty()){
                            startScan();
                        }
                    }
                }, 800);
            }
        };
    }

    public static KeychainPagerActivity2 getKeyChainPager() {
        // Returns null for a destroyed instance, so callers do not touch a finished activity.
        if (mInstance != null && !mInstance.isDestroyed()) {
            return mInstance;
        } else {
            PCDebug.d("mInstance was null");
            return null;
        }
    }

    public void onClickKeyChainMenu(View v) {
        Intent intent = new Intent(this, KeyChainSettings.class);

        // Passes the current key's MAC to the settings screen. If an advertisement is cached, it
        // also passes the battery level, the inclusion-mode flag and the OLEK flag.
        if (!mKeys.isEmpty()){
            if (mKeys.size() > currentPositionIndex) {
                String mac = mKeys.get(currentPositionIndex).getMac();
                intent.putExtra(EXTRA_MACADDRESS, mac);

                if (mKeyPlcirMap.containsKey(mac)) {
                    KeysUtils.BLEAdvertiseData ble = mKeyPlcirMap.get(mac);
                    if (ble != null) {
                        int batLev = ble.getBatteryLevel();
                        intent.putExtra(EXTRA_BATTERY_LEVEL, batLev);
                        intent.putExtra("dk.prirevel.danalock.keys.inClusiOn_MoDe", ble.isInclusionMode());

                        boolean olekSat = ble.olekIsSet();
                        intent.putExtra("dk.prirevel.danalock.EXTRA_OLEK_SAT", olekSat);

                        PCDebug.d("Battery level: " + batLev + ", olek: " + olekSat);
                    }
                }
            } else {
                // If the remembered index is past the end of the list, the pages are rebuilt and
                // settings opens without a MAC.
                PCDebug.e("refreshing pager");
                refreshPager();
            }
        }

        startActivityForResult(intent, PLCIR_SETTINGS_REQUESTCODE);
        // Slides the settings screen up from the bottom while this screen stays still.
        overridePendingTransition( R.anim.push_in_bottom,  R.anim.dont_anim_out );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLCIR_SETTINGS_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reloads only when the settings screen put the reload extra into its result.
                if (data.getExtras().containsKey(EXTRA_RELOAD_KEYS)) {
                    refreshPager();
                }
            } else if(resultCode == KeyChainSettings.LOGOUT_CODE) {
                // Logout ends this activity and starts a fresh one, which goes through the login
                // check in onResume.
                UserManager.getInstance().logout(this);
                finish();
                startActivity(new Intent(this, KeychainPagerActivity2.class));
            }
        }

        // Result of the login screen launched from onResume: success loads the key chain, and any
        // other result closes the activity.
        if (requestCode == 3332) {
            if (resultCode == Activity.RESULT_OK) {
                initKeychain();
            } else {
                finish();
            }
        }
    }

    public void onClickCmdLineGo(View v) {
        // Disabled for the GERDALOCK flavor. Otherwise the typed text is sent as a raw command to
        // the current lock and handled by the same disconnect listener as an unlock.
        if (BuildFlavor.getCurrentFlavor() != BuildFlavor.Flavor.GERDALOCK) {
            EditText etCmd = (EditText) findViewById(R.id.editTextCmdLine);
            String strCmd = etCmd.getText().toString();
            stopScan();
            PCDebug.d("clickBtn CMD Line Go!");
            fragmentMap.get(currentPositionIndex).animate();
            mListener = getKeyChainMWMListener(KeysUtils.PLCIR_STATE_UNLATCHED);
            MWMFacade.getInstance().addListener(mListener);
            MWMFacade.getInstance().sendCMD(mKeys.get(currentPositionIndex).getMac(), strCmd, this);
        }
    }

    /** Scanner stuff. */

    /**
     * Initializes the scanner, which is different between Lollipop and Marshmallow.
     */
    private void initializeScanner() {
        PCDebug.d("initialize scanner");
        // On API 23 and later, scanning runs in low-latency mode; the settings and the filter list
        // are rebuilt on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBleScanSettings23 = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            mBleScanFilters23 = new ArrayList<>();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scanner is fetched only once. If Bluetooth is off at this point it stays null,
            // and startScan skips the Lollipop path.
            if (MBTLeScanner == null) {
                if (((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
                    MBTLeScanner =  ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
                }
            }
        }

    }

    /**
     * Iniatializes the callback for the scanner with @{@link ScanCallback} class for lolipop and a
     * normal @{@link BluetoothAdapter.LeScanCallback} for when api is less than that.
     */
    private void initializeScannerCallback() {
        PCDebug.d("initialize callback");
        // Before Lollipop, a new callback is made on every call, matching stopScan, which nulls
        // it. From Lollipop on, one callback object is kept, so stopScan can stop the same scan it
        // started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBleScanCallback18 = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hands older scan results to BLEDeviceFound on the UI thread, with
                            // the MAC lowercased to match the timeout map keys.
                            BLEDeviceFound(device.getAddress().toLowerCase(), scanRecord, rssi);
                        }
                    });
                }
            };
        } else {
            if (mScanCallBack == null) {
                mScanCallBack  = new ScanCallback() {
                    @Override
                    @TargetApi(21)
                    public void onScanResult(int callbackType, ScanResult r) {
                        // Passes the scan record as raw bytes, the same form the pre-Lollipop
                        // callback delivers.
                        BLEDeviceFound(r.getDevice().getAddress().toLowerCase(), r.getScanRecord().getBytes(), r.getRssi());
                    }
                };
            }
        }
    }

    /**
     * Starts the ble scanner.
     */
    private void startScan() {
        PCDebug.d("startScan");
        // initialize callback (if not initialized)
        initializeScannerCallback();
        // Nothing starts while Bluetooth is off.
        if (((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            if (MBTLeScanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PCDebug.d("startScan M");
                    // API 23 and later use the low-latency settings and the empty filter list;
                    // Lollipop and Lollipop MR1 use the default scan settings.
                    MBTLeScanner.startScan(mBleScanFilters23, mBleScanSettings23, mScanCallBack);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PCDebug.d("startScan L");
                    MBTLeScanner.startScan(mScanCallBack);
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBleScanCallback18 != null) {
                    PCDebug.d("startScan K");

                    BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    boolean b = bluetoothAdapter.startLeScan(mBleScanCallback18);

                    if (!b) {
                        bluetoothAdapter.disable();
                    }

                    PCDebug.d(" StartScan: " + b);
                } else {
                    PCDebug.d("mBleScanCallback18 is null");
                }
            } else {
                PCDebug.d("Build.VERSION.SDK_INT not less lolipop");
            }

            PCDebug.d("startScan . . . SDK: " + Build.VERSION.SDK_INT );
        }
    }


    /** Stops the ble scanner. */
    private void stopScan() {
        PCDebug.d("stopScan");
        // Stopping is skipped while Bluetooth is off.
        if (((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (MBTLeScanner != null) {
                    MBTLeScanner.stopScan(mScanCallBack);
                }
            } else {
                if (mBleScanCallback18 != null) {

                    BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    bluetoothAdapter.stopLeScan(mBleScanCallback18);
                    // Nulling the callback makes initializeScannerCallback build a fresh one for
                    // the next startScan.
                    mBleScanCallback18 = null;
                    PCDebug.d("stopping kitkat scanner");
                } else {
                    PCDebug.d("kitkat callback is null");
                }
            }
        }
    }

    /** Turns bluetooth back on when it is being turned off while the app is active or auto unlocking. */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // When Bluetooth starts turning off, it is switched back on if an auto
                        // unlock is running or the last created activity is neither destroyed nor
                        // finishing. The check reads mInstance rather than the enclosing activity.
                        if (mInstance.isAutoUnlocking || (!mInstance.isDestroyed() && !mInstance.isFinishing())) {
                            ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                // The hardware menu key opens the same settings screen as the menu button.
                onClickKeyChainMenu(null);
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Stops the location updates.
     */
    public void stopLocationUpdates() {
        // Location updates are removed before the client disconnects. Both steps are skipped if
        // the client was never built or is not connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, listener);
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // Clears the auto-unlock flag even when no client exists, so a later auto unlock can
        // start.
        isAutoUnlocking = false;
        PCDebug.d("stop gps for real");
    }

    /**
     * Starts gps updates.
     */
    public void startLocationUpdates(String lockToUnlock, boolean big) {
        PCDebug.d("start gps updates for lock: " + ((lockToUnlock != null) ? lockToUnlock : "null"));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


        //Update the keys if we haven't.
        if (System.currentTimeMillis() > sp.getLong("keys_expiration_time", 0)){
            KeyManager.getInstance().getKeysFromServer(new KeyHandlingNotification() {
                @Override
                public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
                    refreshPager();
                }
            }, this);
        }

        // Stores the target lock and looks up its geofence position. A null position means
        // location fixes are only logged.
        mLockToAutoUnlock = lockToUnlock;
        mPosOfLockToUnlock = new GeofenceDatabaseHelper(this).getPosition(mLockToAutoUnlock);

        if (mPosOfLockToUnlock != null) {
            PCDebug.d("connect the dots, pos: " + mPosOfLockToUnlock.getLatitude() + ", " + mPosOfLockToUnlock.getLongitude() + ", "+ mLockToAutoUnlock);
        }



        // Once the client connects, onConnected requests the location updates.
        buildGoogleApiClient();
    }


    Location oldLocation;

    /**
     * Construct a new GoogleApiClient.
     */
    protected synchronized void buildGoogleApiClient() {
        // A connected client is kept as it is, so a second call while connected only changes the
        // target lock.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                            PCDebug.d("Connection changed to connected");

                            // The listener is built once and reads the target fields on every fix,
                            // so a later startLocationUpdates changes its target without
                            // rebuilding it.
                            if (listener == null) {
                                listener = new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {

                                        if (mPosOfLockToUnlock != null) {
                                            PCDebug.d("position of lock: " + mPosOfLockToUnlock + ", current position: " +location);
                                            float distance = mPosOfLockToUnlock.distanceTo(location);

                                            // Triggers when a fix is under 30 m from the lock: 25
                                            // m starts an auto unlock, while 31 m only logs. The
                                            // flag blocks further triggers until the operation
                                            // ends.
                                            if (distance < 30 && !isAutoUnlocking) {
                                                // Stop our scanner.
                                                stopScan();

                                                PCDebug.d(" start autoUnlock, and add MWMListener ");
                                                isAutoUnlocking = true;
                                                // One-shot listener: on disconnect it clears the
                                                // flag and removes itself. After a successful
                                                // operation it also stops location updates and
                                                // forgets the target lock.
                                                MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
                                                    @Override
                                                    public void opDisconnect(boolean wasError, MWMErrorMessage error) {
                                                        PCDebug.d("from op disconnect, stop location");
                                                        if (!wasError) {
                                                            stopLocationUpdates();
                                                            mPosOfLockToUnlock = null;
                                                            mLockToAutoUnlock = null;
                                                        }
                                                        isAutoUnlocking = false;
                                                        MWMFacade.getInstance().removeListener(this);
                                                    }

                                                    @Override
                                                    public void communicationResultReceived(String[] pinInfo) {

                                                    }

                                                    @Override
                                                    public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {

                                                    }

                                                    @Override
                                                    public void lockRotationSensorReturned() {

                                                    }

                                                    @Override
                                                    public void zWaveRemoteReturned() {

                                                    }

                                                    @Override
                                                    public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {

                                                    }
                                                });

                                                // Runs the auto unlock against the stored target
                                                // MAC.
                                                MWMFacade.getInstance().autoUnlock(mLockToAutoUnlock, KeychainPagerActivity2.this);
                                            }

                                            PCDebug.d("distance from lock: " + distance + " m, accuracy: " + location.getAccuracy());
                                        } else {
                                            PCDebug.d("distance from last location: " + ((oldLocation != null) ? oldLocation.distanceTo(location) + " m" : "0 m") + ", accuracy: " + location.getAccuracy());
                                        }

                                        // Kept only to log the distance between consecutive fixes
                                        // when there is no target.
                                        oldLocation = location;

                                    }
                                };
                            }

                            // Updates are requested only with fine or coarse location permission;
                            // without either, the client connects but receives no fixes.
                            if (ActivityCompat.checkSelfPermission(KeychainPagerActivity2.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(KeychainPagerActivity2.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                LocationRequest request = new LocationRequest();
                                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                // Asks for high-accuracy fixes every 5000 ms.
                                request.setInterval(5000);

                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, listener);
                            }

                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            PCDebug.d("Connection changed to Suspended");
                        }

                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // A connection failure is only logged and not retried.
                    PCDebug.e("connection failed " + connectionResult.getErrorMessage());
                }
            })
                    .addApi(LocationServices.API)
                    .build();
            // Connects asynchronously; onConnected or onConnectionFailed above runs afterwards.
            mGoogleApiClient.connect();
        }
    }

}
