package dk.prirevel.ekey;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.user.UserManager;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job J35: the home-screen widget, configured through its screen, driving the stand-in lock through its buttons.
 */
@Config(shadows = WidgetTest.SystemWidgetService.class)
public class WidgetTest extends AppHarness {


    /**
     * Because of the Config shadows entry, this shadow is a SystemWidgetService, so updates go
     * through the methods below.
     */
    ShadowAppWidgetManager widgets;

    @Before
    public void loggedInWithKeys() throws Exception {
        // The widget shadow is taken before login, so every test and helper shares one instance.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        logIn(USER, PASSWORD);
        final List<?>[] got = new List<?>[1];
        KeyManager.getInstance().getKeysFromServer((List<PLCIR> keys, boolean error) -> got[0] = keys, app);
        // Keys arrive asynchronously; waiting ensures the configure screen has locks to list.
        waitFor(() -> got[0] != null);
    }

    @Test
    public void addWidgetOpenAndCloseTwiceThenDeleteIt() throws Exception {
        StandInLock lock = StandInLock.install(FRONT, FRONT_SLEK).placeInRange();
        int id = addWidget("Front door");

        openAndClose(id, lock);
        // Rebuilding from the stored views checks that the buttons still work when only the views
        // the app pushed remain.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id); // the launcher rebuilds it from its stored views
        openAndClose(id, lock);
        // Two rounds of open and close give two unlatches and two latches.
        assertEquals(2, lock.unlatches());
        assertEquals(2, lock.latches());

        phoneRestarts();
        // After the restart update the widget still shows its lock, so the binding survived
        // outside the views.
        assertEquals("Front door", lockName(id));
        delete(id);
        // Deleting the widget clears its stored lock name.
        assertNull(WidgetConfigureActivity.getLockName(app, id));
    }

    @Test
    public void notLoggedInAButtonOpensTheConfigureScreenForThatWidget() throws Exception {
        int id = addWidget("Front door");
        // Logging out after configuring makes the widget's buttons meet a user who is not logged
        // in.
        UserManager.getInstance().logout(app);

        view(id, R.id.button_appwidget_open).performClick();
        // Idling runs the work the click posted, which starts the configure screen.
        idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigureActivity.class.getName(), next.getComponent().getClassName());
        WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class, next).setup().get();
        assertFalse(screen.isFinishing());
        TextView notice = (TextView) screen.findViewById(R.id.textView34);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(screen.getString(R.string.user_not_logged_in), notice.getText().toString());
    }

    @Test
    public void ofTwoLocksWithOneNameThePickedOneIsBound() throws Exception {
        // The second lock gets the same alias as the first, so the configure screen shows two
        // identical names.
        state().findLock("C8:01:00:00:00:02").alias = "Front door";
        // Keys are fetched again so the app sees the new alias.
        loggedInWithKeys(); // the keys again, both now named alike
        int id = widgets.createWidget(HomeScreenWidget.class, R.layout.danalock_home_screen_app_widget);
        WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        RadioGroup locks = (RadioGroup) screen.findViewById(R.id.whatLock);
        assertEquals(((TextView) locks.getChildAt(0)).getText(), ((TextView) locks.getChildAt(1)).getText());
        locks.getChildAt(0).performClick();
        // Picking the first radio binds the first known key's MAC, so binding follows the choice,
        // not the name.
        assertEquals(KeyManager.getInstance().getKnownKeys(app).get(0).getMac(), WidgetConfigureActivity.getLockMacAddress(app, id));
    }

    /** The launcher places the widget and opens its configure screen; the user picks the lock and adds it. */
    int addWidget(String lockName) {
        int id = widgets.createWidget(HomeScreenWidget.class, R.layout.danalock_home_screen_app_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
        RadioGroup locks = (RadioGroup) screen.findViewById(R.id.whatLock);
        // Every radio whose text equals lockName is clicked; with duplicate names the last match
        // wins.
        for (int i = 0; i < locks.getChildCount(); i++) {
            if (lockName.contentEquals(((TextView) locks.getChildAt(i)).getText())) {
                locks.getChildAt(i).performClick();
            }
        }
        screen.findViewById(R.id.buttonAddWidget).performClick();
        // RESULT_OK tells the launcher the widget was configured and should be kept.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }

    /** The widget shows its lock; its open and close buttons drive the lock, each showing progress until done. */
    void openAndClose(int id, StandInLock lock) throws Exception {
        assertEquals("Front door", lockName(id));
        clickAndSeeProgress(id, R.id.button_appwidget_open, R.id.progressBargreen);
        // The green progress hides again only after the lock has unlatched.
        waitWithClock(() -> !lock.isLatched() && view(id, R.id.progressBargreen).getVisibility() == View.INVISIBLE);
        clickAndSeeProgress(id, R.id.button_appwidget_close, R.id.progressBarred);
        waitWithClock(() -> lock.isLatched() && view(id, R.id.progressBarred).getVisibility() == View.INVISIBLE);
    }

    String lockName(int id) {
        return ((TextView) view(id, R.id.textView_appwidget_lockname)).getText().toString();
    }

    /** Clicks a widget button and runs the main looper task by task until the button's progress shows. */
    void clickAndSeeProgress(int widgetId, int button, int progress) {
        view(widgetId, button).performClick();
        // At most ten main-looper tasks run, so a button that never shows progress fails instead
        // of hanging.
        for (int i = 0; i < 10 && view(widgetId, progress).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, view(widgetId, progress).getVisibility());
    }

    View view(int widgetId, int viewId) {
        // Views are looked up on the widget's current hosted view, so each call sees the latest
        // update.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    /** After a restart the system sends the provider an update for its widgets, and the launcher rebuilds them. */
    void phoneRestarts() {
        // Every widget id of this provider is sent in one update broadcast, as the system does
        // after a restart.
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, HomeScreenWidget.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // Idling delivers the broadcast before the views are rebuilt.
        idle();
        for (int id : ids) {
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        }
    }

    /** The launcher removes the widget: the system tells its provider. */
    void delete(int id) {
        // The provider's onReceive is called directly with the deletion broadcast.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /**
     * Stands in for the system's widget service in the two calls Robolectric's ShadowAppWidgetManager drops: a
     * partial update merges into the widget's stored views, an update by provider replaces those of all its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class SystemWidgetService extends ShadowAppWidgetManager {

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // widgetInfos is the parent shadow's map from widget id to its stored info, reached by
            // reflection.
            Map<Integer, Object> infos = ReflectionHelpers.getField(this, "widgetInfos");
            RemoteViews stored = ReflectionHelpers.getField(infos.get(appWidgetId), "lastRemoteViews");
            // mergeRemoteViews folds the partial update's actions into the stored views in place,
            // keeping earlier actions.
            ReflectionHelpers.callInstanceMethod(stored, "mergeRemoteViews", ClassParameter.from(RemoteViews.class, views));
            // A full update with the merged views makes the hosted view reflect them.
            updateAppWidget(appWidgetId, stored);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                partiallyUpdateAppWidget(id, views);
            }
        }

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Every widget of the provider receives the same views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
