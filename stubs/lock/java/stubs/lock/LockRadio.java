/*
 * Stand-in for the radio between the phone and the door lock: hooks Robolectric's Bluetooth shadows so the app's own
 * BLE code reaches a StandInLock. connectGatt(MAC) is caught by ShadowBluetoothDevice's connection interceptor; the
 * gatt's callback is wrapped so every GATT event reaches the app posted to the main looper, the app's writes reach
 * the lock, and the lock's replies come back as RX notifications of at most 20 bytes. A connect while the lock is out
 * of range fails after 30 s with status 133, as Android's direct connect does. Adverts go to the scan
 * callbacks registered with ShadowBluetoothLeScanner (and ShadowBluetoothAdapter's LeScanCallbacks).
 */
package stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

class LockRadio {

    static final UUID SERVICE = UUID.fromString("DCFF0001-B574-3B39-A8EA-E179E8642C4B");
    static final UUID TX = UUID.fromString("DCFF0002-B574-3B39-A8EA-E179E8642C4B");
    static final UUID RX = UUID.fromString("DCFF0003-B574-3B39-A8EA-E179E8642C4B");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERT_INTERVAL_MS = 1000;
    static final int RSSI = -60;
    /** How long Android's direct connect waits for a device that does not answer, and the status it then reports. */
    static final long CONNECT_TIMEOUT_MS = 30_000;
    static final int GATT_ERROR = 133;

    private final StandInLock lock;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Link current;
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            main.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    LockRadio(StandInLock lock) {
        this.lock = lock;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
    }

    /** Also switches the phone's Bluetooth on (Robolectric's adapter starts off), as a user near a lock has it. */
    void attach() {
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice device = adapter().getRemoteDevice(lock.mac);
        shadowOf(device).setName(lock.name());
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    void startAdvertising() {
        main.removeCallbacks(advertise);
        main.post(advertise);
    }

    void stopAdvertising() {
        main.removeCallbacks(advertise);
        if (current != null && current.active()) {
            current.drop();
        }
    }

    private void advertiseOnce() {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(lock.mac);
        byte[] record = lock.advertisement();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record);
        }
    }

    /** connectGatt(MAC): the lock's service becomes discoverable; in range the link comes up, out of range it fails. */
    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);

        Link link = new Link(gatt, shadow.getGattCallback(), rx);
        shadow.setGattCallback(link);
        current = link;
        lock.connections++;
        if (lock.inRange) {
            main.post(() -> {
                if (!shadow.isClosed()) {
                    shadow.notifyConnection(lock.mac);
                }
            });
        } else {
            main.postDelayed(() -> link.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED),
                    CONNECT_TIMEOUT_MS);
        }
    }

    /** One connectGatt: sits between the shadow gatt (which calls it inline) and the app's callback. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic rx;
        final ShadowBluetoothGatt shadow;
        final StandInLock.Session session = new StandInLock.Session();

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic rx) {
            this.gatt = gatt;
            this.app = app;
            this.rx = rx;
            this.shadow = shadowOf(gatt);
        }

        boolean active() {
            return shadow.isConnected() && !shadow.isClosed();
        }

        /** Delivers to the app on the main looper unless the app has closed the gatt by then. */
        void deliver(Runnable r) {
            main.post(() -> {
                if (!shadow.isClosed()) {
                    r.run();
                }
            });
        }

        void drop() {
            main.post(() -> {
                if (active()) {
                    gatt.disconnect();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!active()) {
                return;
            }
            byte[] burst = c.getValue().clone();
            deliver(() -> app.onCharacteristicWrite(g, c, status));
            main.post(() -> {
                if (!active()) {
                    return;
                }
                for (byte[] reply : lock.receive(session, burst)) {
                    if (reply == null) {
                        drop();
                        return;
                    }
                    if (lock.answering) {
                        notifyApp(reply);
                    }
                }
            });
        }

        /** The reply as notifications of at most 20 bytes. */
        private void notifyApp(byte[] reply) {
            for (int i = 0; i < reply.length; i += 20) {
                byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length));
                deliver(() -> {
                    if (shadow.isConnected()) {
                        rx.setValue(chunk);
                        app.onCharacteristicChanged(gatt, rx);
                    }
                });
            }
        }
    }
}
