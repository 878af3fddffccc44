package dk.prirevel.ekey;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.utils.PCDebug;

/**
* Home screen widget with buttons to close and open the chosen lock.
*/
public class HomeScreenWidget extends AppWidgetProvider
{
    /* LOGICAL actions: */
    public static final int HOMESCREEN_CLOSE = 4333;
    /**
     * Each constant is also the base of the PendingIntent request code (value plus widget id), so
     * the close and open intents of one widget stay distinct, e.g. widget 7 gets 4340 and 3341.
     */
    public static final int HOMESCREEN_OPEN  = 3334;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // An unconfigured widget has no stored alias (null), so its lock name text keeps the
        // layout's value.
        for (int id : appWidgetIds)
        {
            String chosenLockAlias = WidgetConfigureActivity.getLockName(context, id);
            RemoteViews views = getRemoteView(context, id, chosenLockAlias);
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        PCDebug.d("widget, onDeleted");
        // When the user deletes the widget, delete the preference associated with it.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++)
        {
            // Removes the alias, the mac and the mac-to-widget entry stored for this widget id.
            WidgetConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        PCDebug.d("onEnabled, onEnabled");
    }

    @Override
    public void onDisabled(Context context)
    {
        PCDebug.d("onDisabled, onDisabled");
    }

    /**
     * The receiver only acts on broadcasts with exactly this action.
     */
    public static final String ACTION_HOME_SCREEN_WIDGET_BUTTON = "home_screen_123_action";
    public static final String HOME_SCREEN_DIRECTION            = "home_screen_direction_close_open";

    private static PendingIntent getPendingIntent(Context context, int btnAction, int appWidgetId)
    {
        // Intent sent to the broadcast receiver when a widget button is clicked
        Intent intent = new Intent(context, NotificationWidgetBroadcastReceiver.class);
        intent.setAction(ACTION_HOME_SCREEN_WIDGET_BUTTON);
        intent.putExtra(HOME_SCREEN_DIRECTION, btnAction);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent with the same request code,
        // so the code must differ per button and per widget.
        return PendingIntent.getBroadcast(context, btnAction + appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled; the views are then rebuilt for any broadcast.
        super.onReceive(context, intent);
        String action = intent.getAction();
        int widgID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String chosenLockAlias = WidgetConfigureActivity.getLockName(context, widgID);
        RemoteViews views = getRemoteView(context, widgID, chosenLockAlias);
        PCDebug.d("update, widgID== " + widgID + ", action: " + action + ", lock name is: " + chosenLockAlias);
        // With no widget id, the views carry no lock name and no click intents, so every instance
        // of this provider gets them only as a partial update that keeps its own.
        if (widgID == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            // update / refresh all widgets...
            ComponentName thisProvider = new ComponentName(context, getClass());
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            gm.partiallyUpdateAppWidget(gm.getAppWidgetIds(thisProvider), views);
        } 
        else
        {
            AppWidgetManager.getInstance(context).updateAppWidget(widgID, views);
        }
    }

    /**
     * Returns a remote view for the home screen widget.
     * 
     * @param context
     *            The Context
     * @param widgetId
     *            The ID of the Widget
     * @param alias
     *            The lock name to show, or null to leave it unchanged
     * @return The remote view
     */
    public static RemoteViews getRemoteView(Context context, final int widgetId, String alias)
    {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.danalock_home_screen_app_widget);

        if (alias != null) 
        {
            remoteViews.setTextViewText(R.id.textView_appwidget_lockname, alias);
        }
        // INVALID_APPWIDGET_ID is 0, so views built without a real id get no button intents.
        if (widgetId > 0) {
            remoteViews.setOnClickPendingIntent(R.id.button_appwidget_close, getPendingIntent(context, HOMESCREEN_CLOSE, widgetId));
            remoteViews.setOnClickPendingIntent(R.id.button_appwidget_open, getPendingIntent(context, HOMESCREEN_OPEN, widgetId));
        }
        return remoteViews;
    }

}
