package dk.prirevel.danalock.wiz.home_control;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import stubs.backend.State;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart-home links (J29), Z-Wave inclusion (J30) and rental listings (J31) from a key's settings. */
public class HomeControlTest extends AppHarness {

    /**
     * Lower-case MAC of the test lock; the backend keys associations by its upper-case form, so
     * lookups use MAC.toUpperCase().
     */
    private static final String MAC = "c8:01:00:00:00:01";
    private static final String SLEK = "EBESExQVFhcYGRobHB0eHw==";
    private static final String LISTING = "1001";

    /**
     * Settings screen built by openSmartHome and reused by reopenSmartHome, so openSmartHome must
     * run first.
     */
    private KeyChainSettings keySettings;

    @Test
    public void nestLinkOpensTheLinkPageAndClearUnlinks() throws Exception {
        SmartHomeSettings home = openSmartHome();
        TextView nest = (TextView) home.findViewById(R.id.nestTextview);
        nest.performClick();
        Intent view = waitForStarted(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith(server.url() + "/link/nest?lock="));
        fetch(view.getDataString()); // the user finishes linking in the browser
        // Keys are fetched again so the local key picks up the link that fetching the page made,
        // and the reopened screen shows it.
        fetchKeys();

        TextView linked = (TextView) reopenSmartHome().findViewById(R.id.nestTextview);
        assertEquals("remove nest", linked.getText().toString());
        linked.performClick();
        // Clicking the linked label removes the link on the server; the label reads "cleared" once
        // the reply arrives.
        waitFor(() -> "cleared".equals(linked.getText().toString()));
        assertNull(state().findLock(MAC).nestStructureName);
        // The local copy of the key must also lose its thermostat data, seen as an empty toString.
        waitFor(() -> KeyManager.getInstance().getKnownKey(MAC, app).getData().nest.toString().isEmpty());

        TextView unlinked = (TextView) reopenSmartHome().findViewById(R.id.nestTextview);
        // With no link left, the label falls back to the plain thermostat label.
        assertEquals(home.getString(R.string.label_smart_home_thermostat), unlinked.getText().toString());
    }

    @Test
    public void harmonyLinkedIsCleared() throws Exception {
        // Both harmony fields are set on the server before logging in, so the fetched key arrives
        // linked and the label offers removal.
        state().findLock(MAC).harmonyLatch = "Lock door";
        state().findLock(MAC).harmonyUnlatch = "Unlock door";
        SmartHomeSettings home = openSmartHome();
        TextView harmony = (TextView) home.findViewById(R.id.harmonyTextview);
        assertEquals("remove Harmony", harmony.getText().toString());

        harmony.performClick();

        waitFor(() -> "cleared".equals(harmony.getText().toString()));
        assertNull(state().findLock(MAC).harmonyLatch);
        waitFor(() -> KeyManager.getInstance().getKnownKey(MAC, app).getData().harmony.toString().isEmpty());
    }

    @Test
    public void linkedNestAndHarmonyValuesAreKeptWithTheKey() throws Exception {
        state().findLock(MAC).nestStructureName = "Home";
        state().findLock(MAC).nestStructureId = "s-1";
        state().findLock(MAC).harmonyLatch = "Lock door";
        state().findLock(MAC).harmonyUnlatch = "Unlock door";
        logIn(USER, PASSWORD);
        fetchKeys();

        PLCIR.HCData data = KeyManager.getInstance().getKnownKey(MAC, app).getData();
        // Both fields are joined into one string so a single assert checks each value and its
        // order.
        assertEquals("Home s-1", data.nest.structure_name + " " + data.nest.structure_id);
        assertEquals("Lock door/Unlock door", data.harmony.latch + "/" + data.harmony.unlatch);
    }

    @Test
    public void rentalListingAssociatedAndAcceptedReservationSharedByMail() throws Exception {
        // Without a registered handler for mailto the share button's intent would not resolve.
        acceptMailIntents();
        SmartHomeSettings home = openSmartHome();
        labelled(home, R.string.label_smart_home_rental).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Listings load asynchronously, so the test first waits until the settings screen has
        // started the listings activity.
        AirbnbListingsActivity listings = startNext(home, AirbnbListingsActivity.class);
        ListView listingRows = (ListView) listings.findViewById(R.id.listViewListings);
        waitFor(() -> listingRows.getAdapter() != null);
        assertEquals(1, listingRows.getAdapter().getCount());
        row(listingRows, 0).findViewById(R.id.rowLabel).performClick();
        AirnbnReservations reservations = startNext(listings, AirnbnReservations.class);
        Switch associated = waitForSwitch(reservations);
        // The lock has no association yet, so the switch starts off.
        assertFalse(associated.isChecked());

        associated.performClick();

        // Turning the switch on stores LISTING under the upper-case MAC in the user's
        // associations.
        waitFor(() -> LISTING.equals(user().airbnbAssociations.get(MAC.toUpperCase())));
        ListView rows = (ListView) reservations.findViewById(R.id.listViewReservations);
        // After association, two reservations load; row 0 is the accepted one that offers sharing.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        row(rows, 0).findViewById(R.id.btnShareKey).performClick();
        Intent mail = waitForStarted(reservations);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("guest@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(server.url() + "/invite?code="));
        // The last invitation is the one the share button just created on the server.
        State.Invitation inv = state().invitations.get(state().invitations.size() - 1);
        // The invitation times are in seconds; the same instants appear in milliseconds (times
        // 1000) in the date test below, and 1925251200 minus 1924992000 gives 259200 s, a
        // three-day stay.
        assertEquals(1924992000L, inv.start);
        assertEquals(1925251200L, inv.end);
    }

    @Test
    public void leavingTheListingsBeforeTheServerAnswersTakesTheWaitAlong() throws Exception {
        logIn(USER, PASSWORD);
        // Port 0 picks any free port; accept is never called, so a connection sits in the backlog
        // and no reply ever comes.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // a server slow to answer
            // saveAlternateUrl is given the silent socket's address, so the listings request made
            // during setup gets no answer.
            RestAdapterBuilder.saveAlternateUrl("http://127.0.0.1:" + silent.getLocalPort(), app);
            Intent i = new Intent(app, AirbnbListingsActivity.class).putExtra("extra_mac_address", MAC);
            // The activity is taken through its whole lifecycle while its request is still
            // pending.
            Robolectric.buildActivity(AirbnbListingsActivity.class, i).setup().pause().stop().destroy();
            // The wait dialog shown during loading must be closed by the time the activity is
            // destroyed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void rentalNotYetAuthenticatedOpensTheAuthorisationPage() throws Exception {
        // With the rental account not authorised, the rental entry opens a page instead of the
        // listings.
        user().airbnbAuthenticated = false;
        SmartHomeSettings home = openSmartHome();

        labelled(home, R.string.label_smart_home_rental).performClick();

        Intent view = waitForStarted(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Fetching the page stands in for the user authorising in the browser, which flips the
        // flag on the server.
        fetch(view.getDataString());
        assertTrue(user().airbnbAuthenticated);
    }

    @Test
    public void switchingOffRightAfterAssociatingDisassociates() throws Exception {
        AirnbnReservations reservations = openReservations();
        Switch associated = waitForSwitch(reservations);
        associated.performClick();
        waitFor(() -> LISTING.equals(user().airbnbAssociations.get(MAC.toUpperCase())));
        ListView rows = (ListView) reservations.findViewById(R.id.listViewReservations);
        // The reservations must have loaded before the second click, so switching off has to undo
        // a completed association.
        waitFor(() -> rows.getAdapter() != null);

        associated.performClick();

        waitFor(() -> !user().airbnbAssociations.containsKey(MAC.toUpperCase()));
        // Disassociating also empties the reservation list.
        waitFor(() -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void onlyAcceptedReservationsCanBeSharedAndRowsShowTheirDates() throws Exception {
        // The association is seeded before opening, so the switch starts checked and reservations
        // load at once.
        user().airbnbAssociations.put(MAC.toUpperCase(), LISTING);
        AirnbnReservations reservations = openReservations();
        ListView rows = (ListView) reservations.findViewById(R.id.listViewReservations);
        waitFor(() -> rows.getAdapter() != null);
        assertTrue(((Switch) reservations.findViewById(R.id.switchAssociated)).isChecked());

        View accepted = row(rows, 0);
        View pending = row(rows, 1);

        assertEquals(View.VISIBLE, accepted.findViewById(R.id.btnShareKey).getVisibility());
        // Only an accepted reservation gets a share button; the pending one hides it with GONE.
        assertEquals(View.GONE, pending.findViewById(R.id.btnShareKey).getVisibility());
        DateFormat df = DateFormat.getDateTimeInstance();
        String text = ((TextView) accepted.findViewById(R.id.rowLabel)).getText().toString();
        // The row label holds the reservation code, its start and end in the default date-time
        // format (seconds times 1000 as milliseconds), and its status.
        assertTrue(text, text.contains("5001") && text.contains(df.format(new Date(1924992000000L)))
                && text.contains(df.format(new Date(1925251200000L))) && text.contains("accept"));
    }

    @Test
    public void zWaveConnectPutsTheLockInInclusionAndTheDialogFollows() throws Exception {
        // The lock is installed with SLEK as its key and placed in range, so the Z-Wave connect
        // can reach it.
        StandInLock.install(MAC, SLEK).placeInRange();
        SmartHomeSettings home = openSmartHome();
        labelled(home, R.string.label_smart_home_network).performClick();
        ZWaveActivity zwave = startNext(home, ZWaveActivity.class);

        labelled(zwave, R.string.label_zwave_connect).performClick();

        // The Z-Wave screen finishes once the lock has entered inclusion mode.
        waitWithClock(zwave::isFinishing);
        assertEquals(SmartHomeSettings.ZWaveResult, shadowOf(zwave).getResultCode());
        // The result is handed back to the settings screen by hand, which then shows the
        // inclusion-mode dialog.
        shadowOf(home).receiveResult(zwave.getIntent(), shadowOf(zwave).getResultCode(), null);
        assertEquals(home.getString(R.string.dialog_in_zwave_inclusionmode), latestDialogMessage());
    }

    @Test
    public void zWaveLockThatRefusesTheKeyShowsTheError() throws Exception {
        // The lock is given a different key, so it refuses the app's key.
        StandInLock.install(MAC, "AAAAAAAAAAAAAAAAAAAAAA==").placeInRange();
        SmartHomeSettings home = openSmartHome();
        labelled(home, R.string.label_smart_home_network).performClick();
        ZWaveActivity zwave = startNext(home, ZWaveActivity.class);

        labelled(zwave, R.string.label_zwave_connect).performClick();

        waitWithClock(() -> zwave.getString(R.string.mwm_encryption_error).equals(latestDialogMessage()));
        // On the encryption error the Z-Wave screen stays open, showing the error, instead of
        // returning a result.
        assertFalse(zwave.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private State.User user() {
        return state().findUser(USER);
    }

    /** Logs in, fetches the keys and opens the key's settings, then its smart-home entry. */
    private SmartHomeSettings openSmartHome() throws Exception {
        // Logging in and fetching keys must come first so the settings screen finds the key for
        // MAC.
        logIn(USER, PASSWORD);
        fetchKeys();
        keySettings = Robolectric.buildActivity(KeyChainSettings.class,
                new Intent(app, KeyChainSettings.class).putExtra("extra_mac_address", MAC)).setup().get();
        return reopenSmartHome();
    }

    private SmartHomeSettings reopenSmartHome() {
        keySettings.findViewById(R.id.settingsSmartHome).performClick();
        return startNext(keySettings, SmartHomeSettings.class);
    }

    /** The reservations screen as the listings screen opens it. */
    private AirnbnReservations openReservations() throws Exception {
        logIn(USER, PASSWORD);
        fetchKeys();
        Intent i = new Intent(app, AirnbnReservations.class)
                .putExtra(AirbnbListingsActivity.EXTRA_LISTING_ID, LISTING)
                .putExtra(AirbnbListingsActivity.EXTRA_LISTING_NAME, "Sunny flat")
                .putExtra(AirbnbListingsActivity.EXTRA_LOCK_ALIAS, "Front door")
                .putExtra("extra_mac_address", MAC);
        // The reservations screen is built directly with the extras the listings screen would
        // pass, skipping the listings request.
        return Robolectric.buildActivity(AirnbnReservations.class, i).setup().get();
    }

    /** The switch gets its listener (and the wait dialog closes) once the server said which listing the lock is associated with. */
    private Switch waitForSwitch(AirnbnReservations reservations) throws Exception {
        Switch s = (Switch) reservations.findViewById(R.id.switchAssociated);
        // Closing the latest dialog marks that the association reply has arrived; clicking earlier
        // would hit a switch with no listener.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return s;
    }

    private void fetchKeys() throws Exception {
        // A one-slot array lets the lambda store the keys, since captured locals must be
        // effectively final.
        final List<?>[] got = new List<?>[1];
        KeyManager.getInstance().getKeysFromServer((List<PLCIR> keys, boolean error) -> got[0] = keys, app);
        waitFor(() -> got[0] != null);
    }

    private Intent waitForStarted(android.app.Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Peeking first lets the wait leave the intent in place; getNextStartedActivity then
        // consumes it.
        return shadowOf(from).getNextStartedActivity();
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh row, so each call gives an
        // independent view.
        return list.getAdapter().getView(position, null, list);
    }

    private static View labelled(android.app.Activity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by containment and ignores case, so the loop below keeps only
        // an exact match.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (a.getString(label).contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        // Fails the test when no view carries exactly this label.
        throw new AssertionError("no view labelled " + a.getString(label));
    }

    /** A mail app on the phone, so the app's mail intent resolves. */
    private void acceptMailIntents() {
        // The component is registered only in the shadow package manager; no such activity runs.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
    }

    /** What the user's browser does with a link page. */
    private static void fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The page is read to the end so the server handles the whole request before the test
            // goes on.
            while (in.read() != -1) {
                // drain
            }
        }
    }
}
