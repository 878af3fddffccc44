/*
 * Shows nearby Bluetooth LE devices whose advertised name contains "ock" as a pull-to-refresh list
 * from which the user picks one to install. Scanning starts in onResume and stops in onPause. It
 * uses the LeScanner API from Lollipop on and the adapter's LeScan callback before that. The
 * scanner is only created in onCreateView, and only when fine location is already granted. Results
 * are keyed by lowercased MAC: mMacsList dedupes and sizes the list, while mScannedDevices,
 * appended in the same order, holds the parsed rows. Each ScannedDevice decodes the manufacturer
 * data into status flags and a design id that picks the row icon, and its listeners hand the
 * device to the host activity or ping the lock.
 */
package dk.prirevel.danalock.wiz.lock_install_wizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.InstallGuideActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InstallLock01ShowLocksAsListFragment extends Fragment {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult switches on it.
     */
    private static final int REQUEST_CODE_PERMISSIONS_FINE_ACCESS = 22;

    /**
     * Both lists start empty and grow only through the device-found handlers, which add one entry
     * to each, so they always have the same length.
     */
    public InstallLock01ShowLocksAsListFragment() {
        mScannedDevices = new ArrayList<>();
        mMacsList = new ArrayList<>();
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setup happens only if the permission is already granted at view creation; otherwise only
        // the request is made, MBTLeScanner stays null, and startScan just logs that on Lollipop
        // and later.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initializeScanner();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_PERMISSIONS_FINE_ACCESS);
        }

        View v = inflater.inflate(R.layout.fragment_item_list, container, false);
        TextView tv = (TextView) v.findViewById(R.id.textView49);

        // The product name fills the placeholder in the intro text.
        tv.setText(getString(R.string.intro_request_lock_identify, BuildFlavor.getProductName()));

        final SwipeRefreshLayout refresView = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        refresView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reorders the found devices by signal strength, strongest first (see
                // compareTo); mMacsList keeps its order, since it is only used for size and
                // membership.
                Collections.sort(mScannedDevices);
                ((BaseAdapter) mListLocks.getAdapter()).notifyDataSetChanged();
                refresView.setRefreshing(false);
            }
        });
        mListLocks = (ListView) v.findViewById(R.id.listViewLocks);

        mListLocks.setAdapter(new BaseAdapter() {

            // Created once in the instance initializer from the hosting activity.
            LayoutInflater layoutInflater;

            {
                layoutInflater = LayoutInflater.from(getActivity());
            }

            @Override
            public int getCount() {
                // Row count comes from mMacsList, which matches the size of mScannedDevices
                // because both are appended together.
                return mMacsList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            // A new row is inflated and its child views cached in a RowHolder tag; a recycled row
            // reuses the cached views.
            if (convertView==null) {
                convertView = layoutInflater.inflate(R.layout.install_lock_row2, null);
                holder = new RowHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.textViewLabel);
                holder.prodIcon = (ImageView) convertView.findViewById(R.id.imgVProdIcon);
                holder.eye = (ImageButton) convertView.findViewById(R.id.imgBtnEye);
                holder.next = (ImageButton) convertView.findViewById(R.id.imgBtnNext);
                convertView.setTag(holder);
            }
            else {
                holder = (RowHolder)convertView.getTag();
            }
            // Text and listeners are rebound on every call because a recycled row may have shown
            // another device; the label, icon and next button all start installing the same
            // device.
            View.OnClickListener installListener =  mScannedDevices.get(position).getInstallListener();

            holder.txt.setText(mScannedDevices.get(position).getInstallListLabel());
            holder.txt.setOnClickListener(installListener);
            holder.prodIcon.setImageResource(mScannedDevices.get(position).getProductIcon());
            holder.prodIcon.setOnClickListener(installListener);
            holder.eye.setOnClickListener(mScannedDevices.get(position).getEyeRequestIdListener());
            holder.next.setOnClickListener(installListener);

            return convertView;
        }
    });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs only while the fragment is resumed; startScan also sets bluetoothAdapter,
        // which stopScan then reads.
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    private void initializeScanner() {
        PCDebug.d("initialize scanner");
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            // From M on, the filtered startScan overload is used with low latency and an empty
            // filter list, so all advertisements arrive and name filtering happens in the
            // callback.
            mBleScanSettings23 = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mBleScanFilters23 = new ArrayList<>();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scanner is fetched once, and only if the adapter is enabled; if Bluetooth is off
            // at this point it stays null.
            if (MBTLeScanner == null &&
                    ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
                MBTLeScanner = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
            }
        }
    }

    private void initializeScannerCallback() {
        PCDebug.d("initialize callback");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The Lollipop callback is created once and reused across resumes, so stopScan passes
            // the same object startScan registered; the pre-Lollipop callback below is recreated
            // on each call.
            if (mScanCallBack == null) {
                mScanCallBack = new ScanCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        // Case-sensitive substring test: names such as "Lock" or "Block" pass,
                        // "LOCK" does not, and nameless devices are dropped.
                        final String searchStringLower = "ock";
                        String alias = result.getDevice().getName();
                        if (alias != null && alias.contains(searchStringLower)) {
                            if (result.getScanRecord() != null) {
                                // One build flavor routes results through jeldwenBLEDeviceFound,
                                // which keeps only design ids 11 and 12; every other flavor lists
                                // any new MAC.
                                if (BuildFlavor.getCurrentFlavor() == BuildFlavor.Flavor.JELDWEN)
                                    jeldwenBLEDeviceFound(result.getDevice().getAddress().toLowerCase(), result.getScanRecord().getBytes(), result.getRssi());
                                else
                                    BLEDeviceFound(result.getDevice().getAddress().toLowerCase(), result.getScanRecord().getBytes(), result.getRssi());
                            }
                        }
                    }
                };
            }
        }
        else {
            mBleScanCallback18 = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Work is posted to the UI thread so the lists and the adapter are only
                    // changed there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String alias =  device.getName();
                            final String searchStringLower = "ock";
                            if (alias != null && alias.contains(searchStringLower)) {
                                if (BuildFlavor.getCurrentFlavor() == BuildFlavor.Flavor.JELDWEN)
                                    jeldwenBLEDeviceFound(device.getAddress().toLowerCase(), scanRecord, rssi);
                                else
                                    BLEDeviceFound(device.getAddress().toLowerCase(), scanRecord, rssi);
                            }
                        }
                    });
                }
            };
        }
    }

    private void jeldwenBLEDeviceFound(String mac, byte[] scanRecord, int rssi) {
        // The device is parsed before the MAC check so its design id can be tested; a non-matching
        // or already listed device is discarded.
        ScannedDevice sd = new ScannedDevice(mac, scanRecord, rssi);
        if ((sd.getDesignId() == 11 || sd.getDesignId() == 12))
            if (!mMacsList.contains(mac)) {
            mMacsList.add(mac);
            mScannedDevices.add(sd);
            ((BaseAdapter) mListLocks.getAdapter()).notifyDataSetChanged();
        }
    }

    private void BLEDeviceFound(String mac, byte[] scanRecord, int rssi) {
        // Because of the MAC dedup, each device appears once with the RSSI and record of its first
        // advertisement; later advertisements do not update it.
        if (!mMacsList.contains(mac)) {
            mMacsList.add(mac);
            mScannedDevices.add(new ScannedDevice(mac, scanRecord, rssi));
            ((BaseAdapter) mListLocks.getAdapter()).notifyDataSetChanged();
        }
    }

    private void startScan() {
        initializeScannerCallback();

        // The adapter is re-read on each start; if Bluetooth is off, nothing is started.
        bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            if (MBTLeScanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PCDebug.d("startScan M");
                    MBTLeScanner.startScan(mBleScanFilters23, mBleScanSettings23, mScanCallBack);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PCDebug.d("startScan L");
                    MBTLeScanner.startScan(mScanCallBack);
                }
            }
            else
                PCDebug.d("MBTLeScanner is null");
            // Before Lollipop, the adapter's startLeScan with the legacy callback replaces the
            // LeScanner.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBleScanCallback18 != null) {
                    PCDebug.d("startScan K");
                    bluetoothAdapter.startLeScan(mBleScanCallback18);
                } else
                    PCDebug.d("mBleScanCallback18 is null");
            } else
                PCDebug.d("Build.VERSION.SDK_INT not less lolipop");

            PCDebug.d("startScan . . . SDK: " + Build.VERSION.SDK_INT);
        }
    }

    public void stopScan() {
        // Relies on startScan having set bluetoothAdapter; the branches mirror startScan so the
        // registered callback is the one removed.
        if (bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (MBTLeScanner != null)
                    MBTLeScanner.stopScan(mScanCallBack);
            }
            else if (mBleScanCallback18 != null) {
                bluetoothAdapter.stopLeScan(mBleScanCallback18);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_FINE_ACCESS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    /**
     * Caches a row's child views so getView skips findViewById on recycled rows.
     */
    class RowHolder {
        ImageButton eye;
        TextView txt;
        ImageView prodIcon;
        ImageButton next;
    }

    /**
     * One advertising device parsed from its raw scan record; equality is by MAC, ordering by
     * RSSI.
     */
    public class ScannedDevice implements Comparable<ScannedDevice> {
        String mac;
        int rssi;
        byte[] scanRecord;
        byte[] subByteArray;

        byte metaByte;
        boolean inclusionReady;
        boolean slekSet;
        boolean encrypted;
        boolean zwEnrolled;

        byte[] trailer;

        /**
         * Set only when the advertisement has no matching manufacturer data; read by the
         * isDeprecated checks.
         */
        String mCompleteLocalname; //Deprecated

        public ScannedDevice(String mac, byte[] scanRecord, int rssi) {
            this.rssi = rssi;
            this.mac = mac;
            this.scanRecord = scanRecord;
            // For a structure [len, 0xFF, c1, c2, 0x01, meta, t0..t15], copying 2..22 drops the
            // length and type bytes and leaves 20 bytes: [0..1] company id, [2] payload version,
            // [3] meta, [4..19] trailer; copyOfRange zero-fills a shorter structure.
            subByteArray = getPrireVelManufacturerSubArrayFromScanRecordSubArray(getsubArraysFromAdvertisedScanRecord(scanRecord));
            if (subByteArray != null) {
                subByteArray = Arrays.copyOfRange(subByteArray, 2, 22);
                metaByte = (byte) (subByteArray[3] & 0xFF);
                // Flags come from the meta bits: bit 0 inclusion ready, bit 1 slek set, bit 4
                // Z-Wave enrolled, bit 7 encrypted; for example, 0x13 sets the first three and
                // leaves encrypted false.
                inclusionReady = (metaByte & 1) > 0;
                slekSet = (metaByte & (1 << 1)) > 0;
                zwEnrolled = (metaByte & (1 << 4)) > 0;
                encrypted = (metaByte & (1 << 7)) != 0;

                trailer = Arrays.copyOfRange(subByteArray, 4, 20);
            } else {
                mCompleteLocalname = getCompleteLocalname(getsubArraysFromAdvertisedScanRecord(scanRecord));
            }
        }
        /**
         * True only without manufacturer data and when the local name contains the
         * underscore-suffixed marker; isDeprecated drops the underscore, so every vanilla match is
         * also deprecated.
         */
        public boolean isDeprecatedVanilla() {
            return subByteArray == null && mCompleteLocalname != null && mCompleteLocalname.contains("danalock_");
        }

        public boolean isDeprecated() {
            return subByteArray == null && mCompleteLocalname != null && mCompleteLocalname.contains("danalock");
        }

        /**
         * The design id is trailer byte 3, which is byte 9 of the original structure, or -1 when
         * the payload is encrypted or absent; the byte is signed, so values above 127 become
         * negative and fall to the default icon case.
         */
        public int getDesignId() {
            return encrypted || trailer == null ? -1 : (int) trailer[3];
        }

        @Override
        public boolean equals(Object obj) {
            // Two scans with the same MAC are equal regardless of RSSI or payload.
            if (obj instanceof ScannedDevice)
                return mac.equals(((ScannedDevice) obj).mac);
            return super.equals(obj);
        }

        public String getInstallListLabel() {
           // Keeps what follows index 9 of the lowercased MAC, so "aa:bb:cc:dd:ee:ff" becomes
           // "lock-dd:ee:ff".
           return "lock-" + mac.substring(9);
        }
        /**
         * Deprecated vanilla devices get the plain icon; otherwise the design id chooses the icon
         * and Z-Wave enrollment the z variant. For example, id 10 with bit 4 set gives
         * dproduct_btz2_icon, while encrypted or unknown ids give grey.
         */
        public int getProductIcon() {
            int ret = R.drawable.dproduct_bt1_icon;
            if (!isDeprecatedVanilla()) {
                switch (getDesignId()) {
                    case -1: return R.drawable.dproduct_btgrey_icon;
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: return R.drawable.dproduct_bt1_icon;
                    case 9: case 10: return isZWaveEnabled() ? R.drawable.dproduct_btz2_icon : R.drawable.dproduct_bt2_icon;
                    case 11: return isZWaveEnabled() ? R.drawable.dproduct_btz_um1_icon : R.drawable.dproduct_bt_um1_icon;
                    case 12: return isZWaveEnabled() ? R.drawable.dproduct_btz_um2_icon : R.drawable.dproduct_bt_um2_icon;
                    case 13: return isZWaveEnabled() ? R.drawable.dproduct_btz3_icon : R.drawable.dproduct_bt3_icon;
                    default: return R.drawable.dproduct_btgrey_icon;
                }
            }
            return ret;
        }
        private boolean isZWaveEnabled() {
            return zwEnrolled;
        }

        /**
         * Returns a fresh listener on each call; it casts the host to InstallGuideActivity, so the
         * fragment must live in that activity.
         */
        public View.OnClickListener getInstallListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InstallGuideActivity) getActivity()).installThisDude(ScannedDevice.this);
                }
            };
        }
        public View.OnClickListener getEyeRequestIdListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stored key for this MAC is used if one exists; otherwise a new key
                    // carrying only the MAC is sent to pingLock.
                    PLCIR key = KeyManager.getInstance().getKnownKey(mac, getActivity());
                    if (key == null) {
                        key = new PLCIR();
                        key.setMac(mac);
                    }
                    MWMFacade.getInstance().pingLock(key, getActivity());
                }
            };
        }

        /**
         * Returns the first structure longer than 5 bytes whose byte 1 is the
         * manufacturer-specific data type 0xFF, followed by the two expected company identifier
         * bytes and payload version 1; returns null if none matches.
         */
        private byte[] getPrireVelManufacturerSubArrayFromScanRecordSubArray(List<byte[]> sArrays) {
            final byte KEY_FOR_MANUFACTURE_SPECIFIC_DATA = (byte) 0xFF;
            final byte POLY_CONTROL_COMPANY_IDENTIFIER_BYTE1 = (byte) 0xC8;
            final byte POLY_CONTROL_COMPANY_IDENTIFIER_BYTE2 = (byte) 0x01;
            final byte KEY_PAYLOAD_VERSION = (byte) 0x01;

            byte[] ret = null;

            for (byte[] sArr :sArrays) {
                if (sArr.length > 5) {
                        if (sArr[1] == KEY_FOR_MANUFACTURE_SPECIFIC_DATA &&
                                sArr[2] == POLY_CONTROL_COMPANY_IDENTIFIER_BYTE1 &&
                                sArr[3] == POLY_CONTROL_COMPANY_IDENTIFIER_BYTE2 &&
                                sArr[4] == KEY_PAYLOAD_VERSION) {
                            ret = sArr;
                            break;
                        }
                }
            }
            return ret;
        }

        // Splits the raw advertisement into its length-prefixed structures (length byte included)
        private List<byte[]> getsubArraysFromAdvertisedScanRecord(byte[] scanRecord) {
            // For [02 01 06 03 FF x y], the result is [02 01 06] then [03 FF x y]. Parsing stops
            // at a zero length byte or at the end; a signed length byte above 127 also stops it. A
            // structure cut off by the end keeps trailing zeros.
            List<byte[]> ret = new ArrayList<>();

            for (int i = 0; i < scanRecord.length && scanRecord[i] > 0; ) {
                byte[] sub;

                // The length byte counts only the bytes after itself, hence the plus one.
                sub = new byte[scanRecord[i] + 1];

                for (int ii = 0; ii < sub.length && scanRecord.length > i; ii++, i++) {
                    sub[ii] = scanRecord[i];
                }
                ret.add(sub);
            }

            return ret;
        }

        private String getCompleteLocalname(List<byte[]> sArrays) {
            // 0x09 is the Complete Local Name data type; if several structures match, the last one
            // wins.
            final byte COMPLETE_LOCAL_NAME_BYTE_ID = (byte) 0x09;

            String localName = null;

            for (byte [] sArr : sArrays ) {
                if (sArr[1] == COMPLETE_LOCAL_NAME_BYTE_ID) {
                    localName = "";
                    // Every byte is cast to a char, including the length and type bytes, so the
                    // name starts with two extra characters; the contains checks still work on it.
                    for (byte by : sArr) {
                        localName += Character.toString ((char) by);
                    }
                }
            }

            return localName;
        }

        public boolean inclusionReady() {
            return inclusionReady;
        }
        public boolean slekIsSet() {
            return slekSet;
        }
        public String getMac() {
            return mac;
        }

        @Override
        public int compareTo(@NonNull ScannedDevice another) {
            // Sorts by descending RSSI: comparing -40 to -70 gives -70 - (-40) = -30, so the
            // stronger -40 comes first.
            return another.rssi - rssi;
        }
    }

    private ListView mListLocks;

    private ScanSettings mBleScanSettings23;
    private List<ScanFilter> mBleScanFilters23;
    /**
     * Used on Lollipop and later; mBleScanCallback18 is the pre-Lollipop form.
     */
    private ScanCallback mScanCallBack;
    private BluetoothAdapter.LeScanCallback mBleScanCallback18;
    private BluetoothAdapter bluetoothAdapter;
/**
 * Null until initializeScanner runs with the permission granted and Bluetooth enabled.
 */
private BluetoothLeScanner MBTLeScanner;


    private List<ScannedDevice>mScannedDevices;
    /**
     * Lowercased MACs already listed, used for dedup and the row count.
     */
    private List<String> mMacsList;
}
