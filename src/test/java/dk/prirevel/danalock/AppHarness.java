package dk.prirevel.danalock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import stubs.backend.BackendServer;
import stubs.backend.State;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement backend runs in-process with the seed (user demo/demo1234 owns two locks),
 * the app's alternate_url points at it, and the app's singletons start afresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    public static final String USER = "demo";
    public static final String PASSWORD = "demo1234";

    /** The seed's front door and the secret key it shares with the backend. */
    public static final String FRONT = "C8:01:00:00:00:01";
    public static final String FRONT_SLEK = "EBESExQVFhcYGRobHB0eHw==";

    protected Application app;
    protected BackendServer server;
    protected StandInLock lock;
    protected KeychainPagerActivity2 pager;

    @Before
    public void startBackend() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
        RestAdapterBuilder.saveAlternateUrl(server.url(), app);
    }

    @After
    public void stopBackend() {
        server.stop();
        // MainApplication hands crashes on to the handler it found; the next test's app must not find this one's.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected State state() {
        return server.state();
    }

    /** Runs the main looper until the condition holds; HTTP calls run on real threads, their callbacks on the looper. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits while moving the looper clock, for the app's timers (BLE scan restart, timeouts, retries). */
    public static void waitWithClock(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The view under v that shows the text, or null. */
    protected static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view that shows the text, or the clickable row that holds it. */
    protected static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view says " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
    }

    protected static void clickText(Activity a, int label) {
        clickText(a.getWindow().getDecorView(), a.getString(label));
    }

    /** The message of the alert dialog shown last, while it shows; else null. */
    protected static String latestDialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Logs in through UserManager as LoginActivity does; returns once the server answered. */
    protected void logIn(String user, String password) throws Exception {
        final boolean[] done = new boolean[2];
        UserManager.getInstance().login(user, password, (success, message) -> {
            done[0] = true;
            done[1] = success;
        }, app);
        waitFor(() -> done[0]);
        assertTrue("login of " + user + " failed", done[1]);
    }

    /** Starts the launcher activity as the phone's launcher does. */
    protected KeychainPagerActivity2 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(KeychainPagerActivity2.class, launch).setup().get();
    }

    /** Logged in as demo, the keychain open on the front door's page, the lock in range and seen. */
    protected void openKeychainNearLock() throws Exception {
        openKeychainNear(StandInLock.install(FRONT, FRONT_SLEK));
    }

    protected void openKeychainNear(StandInLock standIn) throws Exception {
        lock = standIn;
        logIn(USER, PASSWORD);
        pager = launch();
        waitWithClock(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2 && stateText() != null);
        lock.placeInRange();
        waitWithClock(() -> stateText() != null && stateText().getVisibility() == View.VISIBLE);
    }

    /** The front door's page, or null before it exists. */
    protected View frontPage() {
        ViewGroup pages = (ViewGroup) pager.findViewById(R.id.keyChainPager);
        for (int i = 0; pages != null && i < pages.getChildCount(); i++) {
            TextView name = (TextView) pages.getChildAt(i).findViewById(R.id.textKeyNameNew);
            if (name != null && "Front door".contentEquals(name.getText())) {
                return pages.getChildAt(i);
            }
        }
        return null;
    }

    protected TextView stateText() {
        return frontPage() == null ? null : (TextView) frontPage().findViewById(R.id.textLockState);
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " to be started",
                next != null && expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app keeps singletons in static fields; Robolectric keeps classes between tests, so each test gets new ones. */
    private static void resetSingletons() throws Exception {
        String[] fresh = {"dk.prirevel.danalock.user.UserManager", "dk.prirevel.danalock.mwm.MWMFacade",
                "dk.prirevel.danalock.keys.KeyManager", "dk.prirevel.danalock.geofence.GeofenceManager"};
        for (String name : fresh) {
            Class<?> c = Class.forName(name);
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            setStatic(c, "ourInstance", ctor.newInstance());
        }
        setStatic(Class.forName("dk.prirevel.danalock.database.UserDatabaseHelper"), "mInstance", null);
        setStatic(Class.forName("dk.prirevel.danalock.database.KeyDatabaseHelper"), "mInstance", null);
        setStatic(KeychainPagerActivity2.class, "mInstance", null);
        setStatic(Class.forName("dk.prirevel.danalock.keys.KeyChainSettings"), "mInstance", null);
        setStatic(Class.forName("com.prirevel.mwm_service.MWMService"), "mSessionTimer", null);
    }

    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        if (Modifier.isFinal(f.getModifiers())) {
            throw new IllegalStateException(field + " is final");
        }
        f.set(null, value);
    }
}
