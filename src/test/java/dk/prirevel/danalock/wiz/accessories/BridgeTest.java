/*
 * Drives the bridge screens reached from the accessories screen: the list loaded from the backend
 * stub, deleting a row, and the path from an empty list through the distance advice to Bluetooth
 * discovery and registration. Found devices are injected as ACTION_FOUND broadcasts. Each outcome
 * is checked both on screen and in the stub's user state. The shop link test checks only the view
 * intent that is started.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import dk.prirevel.danalock.AccessoriesActivity;
import dk.prirevel.danalock.R;
import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bridges (J27): list, delete, discovery and naming; the bridge name pattern; the shop link (J28). */
public class BridgeTest extends AccessoriesHarness {

    // ------------------------------------------------------------------ J27 bridges

    @Test
    public void bridgeListLoadsAndDeletingARowRemovesItOnTheServer() throws Exception {
        // The bridge is put into the stub state before the screen opens, so the list's first load
        // returns it.
        State.Bridge hall = new State.Bridge();
        hall.mac = "00:11:22:33:44:55";
        hall.alias = "Hall bridge";
        hall.username = USER;
        state().findUser(USER).bridges.add(hall);
        BridgeListActivity list = openBridges();
        ListView rows = (ListView) list.findViewById(R.id.listViewBridges);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // Each row shows the alias on the first line and the MAC on the second.
        assertEquals("Hall bridge\n00:11:22:33:44:55",
                ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The delete confirmation is a support-library dialog, so it is fetched through
        // latestDialog and cast, not through latestAlert, which returns the framework AlertDialog.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) latestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> "Hall bridge unregistered as bridge".equals(latestDialogMessage()));
        // Removal is checked on the server state first; the list refresh is awaited after that.
        assertTrue(state().findUser(USER).bridges.isEmpty());
        waitFor(() -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void noBridgesLeadsToDiscoveryAndAFoundBridgeIsAddedUnderTheNameGiven() throws Exception {
        BridgePairActivity pair = discover();
        found("C8:01:00:00:00:01", "Lock front"); // a lock, not a bridge
        found("00:11:22:33:44:55", "Hallway");
        ListView rows = (ListView) pair.findViewById(R.id.listViewAvailableBridges);
        // Of the two found broadcasts, only the Hallway device ends up listed, so the list holds
        // one row.
        assertEquals(1, rows.getAdapter().getCount());

        // register checks that the dialog offers the device's Bluetooth name before it replaces
        // that name.
        register(pair, rows, "Hallway", "Hall bridge");

        waitFor(() -> "Hall bridge registered as bridge".equals(latestDialogMessage()));
        State.Bridge b = state().findUser(USER).bridges.get(0);
        assertEquals("00:11:22:33:44:55", b.mac);
        assertEquals("Hall bridge", b.alias);
        // Dismissing the success alert is what closes the pairing screen; idle lets the finish
        // run.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pair.isFinishing());
    }

    @Test
    public void nameOfBridgeAndTwelveHexDigitsGivesTheBridgeMac() throws Exception {
        BridgePairActivity pair = discover();
        found("00:11:22:33:44:55", "Hallway");
        ListView rows = (ListView) pair.findViewById(R.id.listViewAvailableBridges);

        // The given name is "Bridge" followed by twelve hex digits. The assert expects those
        // digits, upper-cased, as the stored MAC ("0123456789AB") in place of the discovered
        // device's address.
        register(pair, rows, "Hallway", "Bridge0123456789ab");

        waitFor(() -> !state().findUser(USER).bridges.isEmpty());
        assertEquals("0123456789AB", state().findUser(USER).bridges.get(0).mac);
    }

    // ------------------------------------------------------------------ J28 shop link

    @Test
    public void shopLinkOpensTheAccessoriesPage() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_shop);
        Intent view = shadowOf(accessories).getNextStartedActivity();
        // The link is expected to leave the app through an ACTION_VIEW intent on the URL held in
        // the string resources.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(accessories.getString(R.string.accessories_web_url), view.getDataString());
    }

    // ------------------------------------------------------------------ helpers

    private BridgeListActivity openBridges() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_bridge);
        return startNext(accessories, BridgeListActivity.class);
    }

    /** With no bridges yet the list goes on to the distance advice by itself; its button opens discovery. */
    private BridgePairActivity discover() throws Exception {
        BridgeListActivity list = openBridges();
        // An empty list starts the distance screen by itself, so the helper waits for that start
        // before taking it.
        waitForStarted(list);
        BridgeAddDistanceActivity distance = startNext(list, BridgeAddDistanceActivity.class);
        clickText(distance, R.string.label_bridge_distance_next);
        BridgePairActivity pair = startNext(distance, BridgePairActivity.class);
        // The pairing screen is expected to be running classic discovery as soon as it opens.
        assertTrue(adapter().isDiscovering());
        return pair;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Classic discovery reports a device, as the phone's Bluetooth does. */
    private void found(String mac, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The RSSI extra is a short, matching the type the platform puts in ACTION_FOUND.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -55));
        // idle runs the main looper so the receiver has handled the broadcast before the caller
        // checks the list.
        idle();
    }

    /** Taps the found row, checks the name offered, gives the name and confirms. */
    private void register(BridgePairActivity pair, ListView rows, String offered, String name) {
        // This always taps the first row, so callers make sure the bridge they want is the first
        // listed device.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AlertDialog d = latestAlert();
        EditText nameBox = (EditText) d.findViewById(R.id.editTextBridgeName);
        assertEquals(offered, nameBox.getText().toString());
        nameBox.setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
