/*
 * Installs new locks through InstallGuideActivity against the backend stub and a StandInLock
 * reached over BLE, and checks the error paths and the mounting guide. Tests place a lock in
 * range, log in, and open the wizard directly, from the keychain, or from its menu. They then step
 * through the pages: Next to the scan list, the arrow on the lock's row, the page lock.query's
 * answer chooses, and naming, which pairs and registers. The wizard field holds the current
 * activity, which the helpers read for page, name field and dialogs. Results are checked on the
 * lock, in the server state, in KeyManager's known keys and in the next started activity.
 */
package dk.prirevel.danalock.wiz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirevel.mwm_service.MWMDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.VideoModalActivity;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.wiz.direction_and_degrees.DirectionAndDegrees100SettingsWizardActivity;
import dk.prirevel.danalock.wiz.lock_install_owner_error.InstallErrorFirstTimeUse;
import dk.prirevel.danalock.wiz.lock_install_owner_error.InstallErrorFrontPage;
import dk.prirevel.danalock.wiz.lock_install_owner_error.InstallErrorMultiplePhones;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J16, J17, J20: installing a new lock through InstallGuideActivity (scan list, lock.query, naming, pairing over
 * BLE with the stand-in lock, app.newlock, app.getkeys), its error pages, and the mounting guide; then the branches.
 */
public class InstallLockTest extends AppHarness {

    /**
     * MAC of the lock being installed; known keys are looked up by its lower-case form.
     */
    static final String NEW_MAC = "C8:01:00:00:00:07";
    /**
     * Second account; as this user, FRONT belongs to someone else, which drives the another-user
     * error path.
     */
    static final String GUEST = "guest";

    /**
     * Current wizard activity shared by the helpers. After a recreate the new instance must be
     * stored here, since the old one is gone.
     */
    InstallGuideActivity wizard;

    /** The user allowed location when the keychain asked; the scan list needs it. */
    @Before
    public void allowLocation() {
        // ACCESS_FINE_LOCATION is granted to the app through its shadow before each test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // ------------------------------------------------------------------ J16 install

    @Test
    public void newUserInstallsALockFromTheAddLockPageThenUnlocksAndLocksIt() throws Exception {
        // An uninstalled lock placed in range and stored in the harness's lock field, which later
        // waits and assertions query.
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        logIn(GUEST, "guest1234");
        KeychainPagerActivity2 pager = launch();
        // The wait lasts until the keychain shows its default view, whose click must start the
        // wizard.
        waitWithClock(() -> visible(pager.findViewById(R.id.keychainDefaultView)));
        assertTrue(pager.findViewById(R.id.keychainDefaultView).performClick());
        wizard = startNext(pager, InstallGuideActivity.class);

        pickTheLockInTheList();
        waitWithClock(() -> page() == 3); // lock.query "2", the lock in inclusion mode: straight to naming
        nameItAndPair("Back door");
        WizardInitSettingsActivity settings = startNext(wizard, WizardInitSettingsActivity.class);

        // The MAC extra is upper-cased before the comparison, so the case the wizard passes does
        // not matter.
        assertEquals(NEW_MAC, settings.getIntent().getStringExtra("mac").toUpperCase());
        assertEquals(GUEST, state().findLock(NEW_MAC).owner);
        assertEquals("Back door", state().findLock(NEW_MAC).alias);
        // The key the server stored for the lock, Base64-encoded, must match the lock's own key,
        // so the key the app paired with reached the server.
        assertEquals(lock.slekBase64(), java.util.Base64.getEncoder().encodeToString(state().findLock(NEW_MAC).slek));

        KeychainPagerActivity2 keychain = launch(); // the key app.getkeys brought opens the new lock
        waitWithClock(() -> visible(keychain.findViewById(R.id.textLockState)));
        // The button handlers are called directly. Each wait lasts until the lock reports the new
        // latch state, and the counters prove exactly one command of each kind.
        keychain.onClickBtnUnlatch(null);
        waitWithClock(() -> !lock.isLatched());
        keychain.onClickBtnLatch(null);
        waitWithClock(lock::isLatched);
        assertEquals(1, lock.unlatches());
        assertEquals(1, lock.latches());
    }

    @Test
    public void ownerAddsALockFromTheLockMenuAfterTheThreeBeepsPage() throws Exception {
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        // With inclusion mode off, lock.query sends the wizard to the three-beeps page instead of
        // naming.
        lock.setInclusionMode(false);
        openWizardFromTheLockMenu();

        pickTheLockInTheList();
        waitWithClock(() -> page() == 2); // not in inclusion mode: the page asks for the three beeps
        assertFooterOfThePage();
        // Inclusion mode is switched on before Next, as the beeps would do. The direct assert
        // shows Next moves to naming without any wait.
        lock.setInclusionMode(true);
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        assertEquals(3, page());
        nameItAndPair("Garage");
        startNext(wizard, WizardInitSettingsActivity.class);

        assertEquals(USER, state().findLock(NEW_MAC).owner);
        // Three keys: the two the owner already had plus the new lock's key.
        assertEquals(3, KeyManager.getInstance().getKnownKeys(app).size());
        assertNotNull(KeyManager.getInstance().getKnownKey(NEW_MAC.toLowerCase(), app));
    }

    @Test
    public void eyeButtonMakesTheLockIdentifyItself() throws Exception {
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        logIn(GUEST, "guest1234");
        openWizard();
        View row = listRow();
        assertEquals("lock-00:00:07", ((TextView) row.findViewById(R.id.textViewLabel)).getText().toString());

        // performClick returns true only when a click listener ran. The eye must make the lock
        // identify exactly once without installing it.
        assertTrue(row.findViewById(R.id.imgBtnEye).performClick());
        waitWithClock(() -> lock.identifies() == 1);
        assertFalse(lock.isInstalled());
    }

    // ------------------------------------------------------------------ lock.query's answers

    @Test
    public void lockOfTheCallerThatIsStillInstalledAsksForAResetAndOffersItsName() throws Exception {
        // FRONT is installed with its key and placed in range, so the scan finds the calling
        // owner's own lock still installed.
        lock = StandInLock.install(FRONT, FRONT_SLEK).placeInRange();
        openWizardFromTheLockMenu();
        pickTheLockInTheList(); // lock.query "0"

        // The reset request comes as a dialog over the naming page, with the name field already
        // holding the lock's name.
        waitWithClock(() -> wizard.getString(R.string.wizard_notInInlcusion_headline).equals(latestDialogTitle()));
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, page());
        assertFooterOfThePage();
        assertEquals("Front door", nameField().getText().toString());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the reset finishes the wizard.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void lockOwnedByAnotherUserLeadsToTheErrorPagesAndTheSupportMail() throws Exception {
        // FRONT stays installed but the guest scans it, so the lock belongs to another user.
        lock = StandInLock.install(FRONT, FRONT_SLEK).placeInRange();
        logIn(GUEST, "guest1234");
        openWizard();
        pickTheLockInTheList(); // lock.query "1"
        // Instead of continuing, the wizard finishes and opens the error front page.
        waitWithClock(wizard::isFinishing);
        InstallErrorFrontPage front = startNext(wizard, InstallErrorFrontPage.class);

        // J17: a new lock -> first time use, whose link writes to support
        assertTrue(front.findViewById(R.id.install_error_newLock).performClick());
        InstallErrorFirstTimeUse firstTime = startNext(front, InstallErrorFirstTimeUse.class);
        // Registering an app for a mailto SENDTO intent gives the package manager something to
        // resolve the support link to. The started intent must then carry one recipient and the
        // product's subject.
        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        assertTrue(firstTime.findViewById(R.id.install_error_emaillink).performClick());
        Intent sent = shadowOf(firstTime).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertEquals(1, sent.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals(firstTime.getString(R.string.email_subject, BuildFlavor.getProductName()),
                sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The failed install leaves FRONT with its owner.
        assertEquals(USER, state().findLock(FRONT).owner);
    }

    @Test
    public void errorPagesForALockInstalledOnAnotherPhone() throws Exception {
        // The error pages are built without intents so they can be checked apart from the wizard.
        InstallErrorFrontPage front = Robolectric.buildActivity(InstallErrorFrontPage.class).setup().get();
        assertTrue(front.findViewById(R.id.install_error_installedOnOtherPhone).performClick());
        assertTrue(front.isFinishing());
        InstallErrorMultiplePhones phones = startNext(front, InstallErrorMultiplePhones.class);

        assertTrue(phones.findViewById(R.id.install_error_confirmOnlyUser).performClick());
        startNext(phones, InstallErrorFirstTimeUse.class);

        // A fresh page is built so its back button is checked on its own: it finishes and starts
        // nothing.
        InstallErrorMultiplePhones again = Robolectric.buildActivity(InstallErrorMultiplePhones.class).setup().get();
        assertTrue(again.findViewById(R.id.install_error_backtokeychain).performClick());
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ naming and pairing that fail

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        logIn(GUEST, "guest1234");
        openWizard();
        pickTheLockInTheList();
        waitWithClock(() -> page() == 3);
        // The connection count taken before Next shows afterwards that an empty name stops the
        // wizard before any BLE connection.
        int connections = lock.connectionCount();

        nameField().setText("");
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));

        assertEquals(wizard.getString(R.string.invalid_alias), nameField().getError().toString());
        assertEquals(connections, lock.connectionCount());
        assertFalse(lock.isInstalled());
    }

    @Test
    public void aLockNotInInclusionModeRefusesToPair() throws Exception {
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        lock.setInclusionMode(false);
        logIn(GUEST, "guest1234");
        openWizard();
        pickTheLockInTheList();
        waitWithClock(() -> page() == 2);
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity)); // the user skips the beeps

        nameField().setText("Back door");
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        String notReady = wizard.getString(R.string.wizard_notInInclusion_text, BuildFlavor.getProductName());
        // Pairing fails with the not-in-inclusion text naming the product. No lock is installed or
        // registered and no next activity starts.
        waitWithClock(() -> notReady.equals(latestDialogMessage()));

        assertFalse(lock.isInstalled());
        assertNull(state().findLock(NEW_MAC));
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void aLockThatStopsAnsweringWhilePairingEndsInAnErrorAndNothingIsAdded() throws Exception {
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        logIn(GUEST, "guest1234");
        openWizard();
        pickTheLockInTheList();
        waitWithClock(() -> page() == 3);

        // The lock stops answering only after the query, so the failure hits during pairing.
        lock.setAnswering(false);
        nameField().setText("Back door");
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        waitWithClock(() -> wizard.getString(R.string.error).equals(latestDialogTitle()));

        assertFalse(lock.isInstalled());
        assertNull(state().findLock(NEW_MAC));
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void aWizardRecreatedOnTheScanAndNamingPagesStillInstallsTheLock() throws Exception {
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        logIn(GUEST, "guest1234");
        // The controller is kept so the same wizard can be recreated. listRow first waits for the
        // lock to appear in the scan list.
        ActivityController<InstallGuideActivity> pages = Robolectric.buildActivity(InstallGuideActivity.class).setup();
        wizard = pages.get();
        listRow();
        wizard = pages.recreate().get(); // e.g. the phone turned
        pickTheLockInTheList();
        waitWithClock(() -> page() == 3);
        // A second recreate, this time on the naming page, after which pairing must still finish
        // from the new instance.
        wizard = pages.recreate().get();
        nameItAndPair("Back door");
        startNext(wizard, WizardInitSettingsActivity.class);
    }

    @Test
    public void aServerOutOfReachEndsTheWaitWithItsError() throws Exception {
        namingPageOfANewLock();
        // Pointing the app at a loopback URL makes the server call fail. Its network error dialog
        // must also close the server wait.
        RestAdapterBuilder.saveAlternateUrl("http://127.0.0.1:1", app);
        nameField().setText("Back door");
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        waitWithClock(() -> wizard.getString(R.string.network_error_headline).equals(latestDialogTitle()));
        assertFalse(waiting());
    }

    @Test
    public void aLockTheServerRefusesEndsTheWait() throws Exception {
        namingPageOfANewLock();
        // Registering NEW_MAC on the server for USER before Next makes it another user's lock.
        // Pairing over BLE still installs it, but the server refuses, and the wait must end with
        // nothing started.
        state().addLock(NEW_MAC, new byte[16], USER, "Taken", "v2.1.6", 10); // now another user's
        nameField().setText("Back door");
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        waitWithClock(() -> lock.isInstalled() && !waiting());
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void leavingWhileTheServerRegistersTheLockOpensNothing() throws Exception {
        ActivityController<InstallGuideActivity> pages = namingPageOfANewLock();
        nameField().setText("Back door");
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        // The wait lasts until the key has arrived; then the wizard is paused, stopped and
        // destroyed. Idling the main looper for one second lets posted work run, and nothing may
        // start from the destroyed activity.
        waitWithClock(() -> KeyManager.getInstance().getKnownKey(NEW_MAC.toLowerCase(), app) != null);
        pages.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void aWizardRecreatedWhileTheServerRegistersTheLockStillFetchesItsKey() throws Exception {
        ActivityController<InstallGuideActivity> pages = namingPageOfANewLock();
        nameField().setText("Back door");
        String forServer = wizard.getString(R.string.waiting_for_server);
        // While this block holds the state's monitor, the click and the recreate happen. The wait
        // inside checks that the progress dialog shows the waiting_for_server message, so the
        // recreate falls within the server wait.
        synchronized (state()) { // the server answers once the phone has turned
            wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
            waitWithClock(() -> waiting() && forServer.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
            wizard = pages.recreate().get();
        }
        // Once the block is left the server answers, and the recreated instance must still fetch
        // the new lock's key.
        waitWithClock(() -> KeyManager.getInstance().getKnownKey(NEW_MAC.toLowerCase(), app) != null);
    }

    // ------------------------------------------------------------------ J20 mounting guide

    @Test
    public void mountingGuideLinksOpenTheVideoAndTheVideoPageClosesOnATap() throws Exception {
        wizard = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
        // The mounting-guide label on the wizard's first page is found by its text, and its click
        // must start a view intent for the video.
        assertTrue(findText(wizard.getWindow().getDecorView(), wizard.getString(R.string.label_install_mounting_guide)).performClick());
        assertGuide(shadowOf(wizard).getNextStartedActivity());

        WizardKey.setLockSetup(new MWMDevice.LockSetup()); // as the settings wizard leaves it
        // The direction page is built only after the lock setup above has been stored.
        DirectionAndDegrees100SettingsWizardActivity direction = Robolectric
                .buildActivity(DirectionAndDegrees100SettingsWizardActivity.class).setup().get();
        assertTrue(findText(direction.getWindow().getDecorView(), direction.getString(R.string.label_direction_mounting_guide)).performClick());
        assertGuide(shadowOf(direction).getNextStartedActivity());

        // The video page gets the URL in VIDEO_URL and hands it to its VideoView; a tap on the
        // modal area must finish it.
        Intent play = new Intent(app, VideoModalActivity.class).putExtra(VideoModalActivity.VIDEO_URL, app.getString(R.string.mounting_video_all3));
        VideoModalActivity video = Robolectric.buildActivity(VideoModalActivity.class, play).setup().get();
        assertEquals(app.getString(R.string.mounting_video_all3),
                shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());
        assertTrue(video.findViewById(R.id.videoModal).performClick());
        assertTrue(video.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private void assertGuide(Intent guide) {
        // Both guide links must open the same video URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(app.getString(R.string.mounting_video_all3), guide.getDataString());
    }

    /** The wizard as the lock menu's "add new lock" row opens it. */
    private void openWizard() throws Exception {
        // Builds the wizard directly without an intent and runs it through create, start and
        // resume.
        wizard = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
    }

    /** Next to the scan list; once the lock's advert lists it, a tap on its arrow. */
    private void pickTheLockInTheList() throws Exception {
        // The assert holds only if a listener handled the tap on the row's arrow.
        assertTrue(listRow().findViewById(R.id.imgBtnNext).performClick());
    }

    /** The lock's row in the scan list (Next from the first page to get there). */
    private View listRow() throws Exception {
        // Only the first page needs Next; after a recreate the wizard may already be on the list
        // page.
        if (page() == 0) {
            wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        }
        ListView list = (ListView) wizard.findViewById(R.id.listViewLocks);
        // Waits until the scan list holds exactly one row. getView then builds that row fresh from
        // the adapter, with the same click listeners.
        waitWithClock(() -> list.getAdapter().getCount() == 1);
        return list.getAdapter().getView(0, null, list);
    }

    private ActivityController<InstallGuideActivity> namingPageOfANewLock() throws Exception {
        // Shared setup for the server-side tests: a new lock, the guest logged in, and the wizard
        // on the naming page. The controller is returned so tests can recreate or destroy the
        // activity.
        lock = StandInLock.newUninstalled(NEW_MAC, 10).placeInRange();
        logIn(GUEST, "guest1234");
        ActivityController<InstallGuideActivity> pages = Robolectric.buildActivity(InstallGuideActivity.class).setup();
        wizard = pages.get();
        pickTheLockInTheList();
        waitWithClock(() -> page() == 3);
        return pages;
    }

    /** The wait for the server after pairing still shows. */
    private static boolean waiting() {
        // Any ProgressDialog that was shown and is still showing counts as the server wait.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private void nameItAndPair(String name) throws Exception {
        nameField().setText(name);
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNextInstallActivity));
        // peek leaves the started intent in place, so the caller's startNext can still take it.
        // The lock must be installed by then.
        waitWithClock(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        assertTrue(lock.isInstalled());
    }

    /** The footer drawn for the page shown: Next there and the page's own dot lit. */
    private void assertFooterOfThePage() {
        assertTrue(visible(wizard.findViewById(R.id.imageButtonNextInstallActivity)));
        RadioGroup dots = (RadioGroup) wizard.findViewById(R.id.progressRadiosInstallActivity);
        // The dot at the current page's index must be the checked one.
        assertTrue(((RadioButton) dots.getChildAt(page())).isChecked());
    }

    private EditText nameField() {
        return (EditText) wizard.findViewById(R.id.installLockNameField);
    }

    private int page() {
        return ((ViewPager) wizard.findViewById(R.id.settingsPager)).getCurrentItem();
    }

    /** The owner (demo, two locks) opens the keychain, its menu, and there "add new lock". */
    private void openWizardFromTheLockMenu() throws Exception {
        logIn(USER, PASSWORD);
        KeychainPagerActivity2 pager = launch();
        // Both the two known keys and the menu label are awaited before the menu is clicked.
        waitFor(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2
                && findText(pager.getWindow().getDecorView(), pager.getString(R.string.label_keychain_menu)) != null);
        assertTrue(findText(pager.getWindow().getDecorView(), pager.getString(R.string.label_keychain_menu)).performClick());
        KeyChainSettings menu = startNext(pager, KeyChainSettings.class);
        // The add-new-lock handler is called directly with a null view and must start the wizard.
        menu.onClickSettingsAddNewLock(null);
        wizard = startNext(menu, InstallGuideActivity.class);
    }

    private static boolean visible(View v) {
        // Null-safe, so waits can poll it before the view exists.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private static String latestDialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no alert is showing, so waits that compare titles only match a live dialog.
        // String.valueOf gives "null" for a missing title.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
    }

}
