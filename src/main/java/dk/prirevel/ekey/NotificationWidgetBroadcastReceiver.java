/*
 * Turns clicks on the home screen widget's close and open buttons into lock and unlock requests
 * for the lock saved for that widget, and shows progress on the widget while the request runs.
 * Each button broadcast carries the widget id and a direction, and the lock's mac is read back
 * through WidgetConfigureActivity. A one-shot MWMFacade listener is registered before the request
 * so that its disconnect callback can restore the widget's rings. With no user logged in, a click
 * opens the configuration activity instead.
 */
package dk.prirevel.ekey;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;

/**
 * BroadcastReceiver of the Home Screen Widget.
 * 
 * This class is used to detect the Intents triggered, when the user clicks onto
 * the close and open buttons of the widget.
 * 
 */
public class NotificationWidgetBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {

        // Login is checked on every click, so a widget placed earlier stops sending requests once
        // the user logs out.
        boolean loggedIn = UserManager.getInstance().isLoggedIn(context);
        MWMFacade.MWMListener mListener;
        if (loggedIn)
        {

            // Defaults to -1 when the extra is absent; the widget updates below are skipped for
            // ids of zero or less, while the lock request is still made.
            final int appID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            mListener = new MWMFacade.MWMListener()
            {
                @Override
                public void opDisconnect(boolean wasError, MWMErrorMessage error)
                {
                    // The listener removes itself on its first disconnect, error or not, and then
                    // puts both buttons back to their idle look.
                    MWMFacade.getInstance().removeListener(this);
                    /* Take away progress and re-paint icons. */
                    PCDebug.d("Disconnected, wasError: " + wasError);
                    if (appID > 0) 
                    {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.danalock_home_screen_app_widget);
                        views.setViewVisibility(R.id.progressBarred, View.INVISIBLE);
                        views.setViewVisibility(R.id.progressBargreen, View.INVISIBLE);
                        views.setViewVisibility(R.id.homescreen_redring, View.VISIBLE);
                        views.setViewVisibility(R.id.homescreen_greenring, View.VISIBLE);
                        // A partial update changes only these four visibilities and keeps the lock
                        // name and click intents the widget already holds; a full update would
                        // replace them.
                        appWidgetManager.partiallyUpdateAppWidget(appID, views);
                    }
                }

                @Override
                public void lockRotationSensorReturned()
                {
                }

                @Override
                public void lockSetUpReturned(MWMDevice.LockSetup lsetup)
                {
                }

                @Override
                public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID)
                {
                }

                @Override
                public void communicationResultReceived(String[] pinInfo)
                {
                }

                @Override
                public void zWaveRemoteReturned()
                {
                }
            };

            if (intent.getAction().equals(HomeScreenWidget.ACTION_HOME_SCREEN_WIDGET_BUTTON))
            {
                // Registered before the request starts, so it is in place for that request's
                // disconnect.
                MWMFacade.getInstance().addListener(mListener);

                String mac = WidgetConfigureActivity.getLockMacAddress(context, appID);
                // getInt gives 0 when the extra is missing, which matches neither HOMESCREEN_CLOSE
                // (4333) nor HOMESCREEN_OPEN (3334) and falls to the last branch.
                int direction = intent.getExtras().getInt(HomeScreenWidget.HOME_SCREEN_DIRECTION);
                if (direction == HomeScreenWidget.HOMESCREEN_CLOSE)
                {
                    PCDebug.d("asking to latch lock: " + mac);

                    MWMFacade.getInstance().lock(mac, context);
                    if (appID > 0)
                    {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.danalock_home_screen_app_widget);
                        // The red progress bar takes the red ring's place until opDisconnect swaps
                        // them back.
                        views.setViewVisibility(R.id.progressBarred, View.VISIBLE);
                        views.setViewVisibility(R.id.homescreen_redring, View.INVISIBLE);
                        appWidgetManager.partiallyUpdateAppWidget(appID, views);
                    }
                } 
                else if (direction == HomeScreenWidget.HOMESCREEN_OPEN)
                {
                    PCDebug.d("asking to unlatch lock: " + mac);

                    MWMFacade.getInstance().unLock(mac, context);
                    if (appID > 0)
                    {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.danalock_home_screen_app_widget);
                        views.setViewVisibility(R.id.progressBargreen, View.VISIBLE);
                        views.setViewVisibility(R.id.homescreen_greenring, View.INVISIBLE);
                        appWidgetManager.partiallyUpdateAppWidget(appID, views);
                    }
                } 
                else
                {
                    // With no request started, opDisconnect has nothing to follow, so the listener
                    // is removed here.
                    MWMFacade.getInstance().removeListener(mListener);
                    PCDebug.d("removed listener, no matching use");
                }
            }
        } 
        else
        {
            // The clicked widget's id is passed on, so the activity shows its not-logged-in
            // message instead of finishing at once.
            Intent configIntent = new Intent(context, WidgetConfigureActivity.class);
            // Starting an activity from a receiver context needs a new task
            configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
            context.startActivity(configIntent);
        }
    }

}
