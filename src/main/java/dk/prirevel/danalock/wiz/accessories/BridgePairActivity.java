/*
 * Lists nearby Bluetooth devices found by classic discovery and registers a chosen one with the
 * server as a bridge. A broadcast receiver turns each ACTION_FOUND result into a BLEDeviceFound
 * call. That call drops unnamed and lock-named devices and keeps the bridges list unique by MAC,
 * only updating the RSSI on repeats. An anonymous BaseAdapter shows that list. Tapping a row
 * stores it in mCurrentChosenItem and opens a naming dialog, whose OK button sends a bridge.add
 * request; a pull-to-refresh sorts the rows by signal strength, and a right swipe goes back.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BridgePairActivity extends Activity {

    /**
     * Rows shown by the adapter, unique by MAC through ScannedBTDevice.equals; new entries are
     * appended under a lock on the activity in BLEDeviceFound.
     */
    private List<ScannedBTDevice> bridges;
    private List<String> macs;
    private ListView listViewBridges;
    private BaseAdapter adapter;
    /**
     * Row last tapped; read by onClickRegisterBridge and again by the naming dialog's OK handler.
     */
    private ScannedBTDevice mCurrentChosenItem;
    /**
     * MAC passed in the extra_mac_address extra; stays null when the activity starts without
     * extras.
     */
    private String mMacAddress;

    /**
     * One discovered device: its advertised name, its MAC and its last seen RSSI.
     */
    public class ScannedBTDevice implements Comparable<ScannedBTDevice> {
        String mac;
        String mCompleteLocalname;
        int rssi;

        public ScannedBTDevice(String alias, String mac, int rssi) {
            this.rssi = rssi;
            this.mCompleteLocalname = alias;
            this.mac = mac;
        }

        public ScannedBTDevice(String alias, String mac, int rssi, byte[] advert) {
            this.rssi = rssi;
            this.mCompleteLocalname = alias;
            this.mac = mac;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses the MAC only, so indexOf in BLEDeviceFound finds an earlier entry for
            // the same device even if its name or RSSI differs.
            if (o instanceof ScannedBTDevice) {
                return mac.equals(((ScannedBTDevice)o).mac);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int compareTo(ScannedBTDevice another) {
            // Sorts by descending RSSI: for this at -70 and another at -40 the result is 30, which
            // is greater than 0, so this sorts after the stronger device and Collections.sort puts
            // the strongest signal first.
            return another.rssi - rssi;
        }

        /**
         * Row text with the name on the first line and the MAC on the second; the debug logs use
         * it too.
         */
        public String getUIText() {
            return mCompleteLocalname + "\n" + mac;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Falls back to -100 when the intent carries no RSSI extra.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -100);
                if (device.getAddress().startsWith("02:00:00")) {
                    PCDebug.d("marshmallow device so extar and get advertisement");
                }
                // This path passes a null scan record, so BLEDeviceFound builds the device with
                // the three-argument constructor.
                BLEDeviceFound(device.getAddress(), device.getName(), rssi, null);
            }
        }
    };

    private void BLEDeviceFound(String mac, String name, int rssi, byte[] scanRecord) {
        // Unnamed devices are dropped, and names starting with Lock, danalock_ or danalock- are
        // skipped. A device advertising "danalock_1234", for example, returns here and never
        // reaches the list.
        if (name == null) return;
        if (name.startsWith("Lock")) return;
        if (name.startsWith("danalock_")) return;
        if (name.startsWith("danalock-")) return;

        ScannedBTDevice dev;
        if (scanRecord == null) {
            dev = new ScannedBTDevice(name, mac, rssi);
        } else {
            dev = new ScannedBTDevice(name, mac, rssi, scanRecord);
        }

        synchronized (this) {
            // A repeat only overwrites the stored RSSI and does not notify the adapter, so nothing
            // changes on screen until a pull-to-refresh re-sorts the list.
            int i = bridges.indexOf(dev);
            if (i >= 0) {
                PCDebug.d("bridge already added size: " + bridges.size() + ", device to add: " + dev.getUIText() + ", list: " + bridges);
                // set rssi
                bridges.get(i).rssi = rssi;
            } else {
                PCDebug.d("bridge to add size: " + bridges.size() + ", device to add: " + dev.getUIText() + ", list: " + bridges);
                bridges.add(dev);
                // New rows appear at the end in discovery order until the list is sorted.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_pair);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mMacAddress = b.getString("extra_mac_address");
        }

        View rootView = findViewById(android.R.id.content);
        // A right swipe anywhere on the content acts as the back button; a left swipe does
        // nothing.
        rootView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                onBackPressed();
            }

            @Override
            public void onSwipeLeft() {
            }
        });

        macs = new ArrayList<String>();
        bridges = new ArrayList<ScannedBTDevice>();

        listViewBridges = (ListView) findViewById(R.id.listViewAvailableBridges);

        // The adapter reads bridges directly, so every change to that list needs a
        // notifyDataSetChanged call before the ListView shows it.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bridges.size();
            }

            @Override
            public Object getItem(int i) {
                // Copies the list to an array and indexes it, which gives the same element as
                // bridges.get(i).
                ScannedBTDevice[] arr = new ScannedBTDevice[bridges.size()];
                bridges.toArray(arr);
                return arr[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Builds a new TextView on each call instead of reusing the recycled view, with an
                // arrow drawable at its right end.
                TextView v = new TextView(BridgePairActivity.this);
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.orange_arrow_right, 0);
                v.setText(((ScannedBTDevice) getItem(i)).getUIText());
                return v;
            }
        };

        listViewBridges.setAdapter(adapter);
        listViewBridges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition goes through the adapter's getItem, so this is the
                // ScannedBTDevice of the tapped row.
                mCurrentChosenItem = (ScannedBTDevice) listViewBridges.getItemAtPosition(i);
                onClickRegisterBridge(null);
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered here, before discovery is started in onResume, and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        final SwipeRefreshLayout swipeRefresher = (SwipeRefreshLayout) findViewById(R.id.bridgePairSwipeRefreshLayout);
        // The refresh does not rescan: it sorts with compareTo (strongest first), redraws the list
        // and stops the spinner.
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Collections.sort(bridges);
                ((BaseAdapter)listViewBridges.getAdapter()).notifyDataSetChanged();
                swipeRefresher.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = manager.getAdapter();
        PCDebug.d("bt is enabled: " + btAdapter.isEnabled());

        // Starts classic discovery on every resume; its results arrive through mReceiver, which
        // onCreate registered.
        btAdapter.startDiscovery();
    }

    private void initializeScanner() {
        PCDebug.d("initialize scanner");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }


    /**
     * Opens a naming dialog prefilled with the chosen device's advertised name; it does nothing
     * while no row has been tapped, and it never reads the view argument.
     */
    public void onClickRegisterBridge(View view) {
        if (mCurrentChosenItem != null) {
            final String alias = mCurrentChosenItem.mCompleteLocalname;
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.name_bridge_dialog, null);
            final EditText nameBox = (EditText) viewGroup.findViewById(R.id.editTextBridgeName);
            nameBox.setText(alias);

            new AlertDialog.Builder(BridgePairActivity.this)
                    .setView(viewGroup)
                    .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Starts from the discovered colon-separated MAC; a name in the Bridge
                            // form below replaces it.
                            String mac = mCurrentChosenItem.mac;
                            final String name = nameBox.getText().toString();

                            // A name of the form "Bridge" + 12 hex digits carries the bridge MAC
                            Pattern pattern;
                            Matcher matcher;
                            final String BRIDGE_MAC_PATTERN = "Bridge([0-9a-fA-F]{12})";
                            // Pattern.matches needs the whole name to match, so
                            // "Bridge0123456789ab" sends mac "0123456789ab", kept as typed and
                            // without colons. "My Bridge0123456789ab" does not match and keeps the
                            // discovered MAC.
                            if (Pattern.matches("Bridge[0-9a-fA-F]{12}", name)) {
                                pattern = Pattern.compile(BRIDGE_MAC_PATTERN);
                                matcher = pattern.matcher(name);

                                if (matcher.find()) {
                                    PCDebug.d("matcher found: " + matcher.group(1));
                                    mac = matcher.group(1);
                                }
                            }

                            PCDebug.d("on click register bridge, name: " + name + ", mac: " + mac);

                            // Replies are parsed into SimpleServerResult; the stored username,
                            // password and GCM id go with the request.
                            RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(BridgePairActivity.this)), BridgePairActivity.this);
                            String idu = UserManager.getInstance().getUsername(BridgePairActivity.this);
                            String idp = UserManager.getInstance().getPassword(BridgePairActivity.this);
                            String gcmId = GCMSetup.getGCMId(BridgePairActivity.this);

                            BridgeListActivity.BridgeService service = restAdapter.create(BridgeListActivity.BridgeService.class);

                            // Retrofit delivers these callbacks on the Android main thread, so
                            // they can show dialogs directly.
                            service.add("bridge.add", "Android-Ivory", idu, idp, gcmId, mac, name, null, new Callback<JsonConverter.SimpleServerResult>() {
                                @Override
                                public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                                    // An errorNo of 0 means success, and OK on the confirmation
                                    // closes the activity. Any other value shows the server's
                                    // error text and leaves the screen open for another try.
                                    if (simpleServerResult.getResult().getErrorNo() == 0) {
                                        new AlertDialog.Builder(BridgePairActivity.this)
                                                .setMessage(name + " registered as bridge")
                                                .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        BridgePairActivity.this.finish();
                                                    }
                                                }).show();
                                    } else {
                                        new AlertDialog.Builder(BridgePairActivity.this)
                                                .setMessage(simpleServerResult.getResult().getError())
                                                .setPositiveButton(R.string.dialog_okay, null)
                                                .show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // A transport or parsing failure shows a generic message
                                    // naming the bridge; the screen stays open.
                                    new AlertDialog.Builder(BridgePairActivity.this)
                                            .setMessage("Failed to pair the bridge: " + name)
                                            .setPositiveButton(R.string.dialog_okay, null)
                                            .show();
                                }
                            });
                        }
                    })
                    .show();

        }
    }
}
