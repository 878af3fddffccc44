/*
 * Builds and posts status-bar notifications for server advertisements, auto-unlock and geofence
 * events, and a test message, and removes them again. Each producer follows the same path:
 * getBuilder sets the icon, text and optional vibration, the caller adds a tap intent, and
 * showBuilder posts the result under a fixed ID. Android identifies a notification by its tag and
 * ID together, so posting the same pair again replaces the earlier one. Advertisement
 * notifications share one ID and are told apart by their token as a tag, so removing them needs
 * the list of pending advertisements.
 */
package dk.prirevel.danalock.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.PresentAdvertismentsActivity;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.Advertisment;

public class NotificationsHandler {
    /**
     * Public so other code can refer to the ID shared by all advertisement notifications.
     */
    public static final int ADVERTISMENT_NOTIFICATION_ID = 4242;
    /**
     * The three geofence producers all post under AUTO_UNLOCK_ID, so a newer geofence notification
     * replaces the older one.
     */
    private static final int BLE_NOTENABLED_ID = 12121;
    private static final int AUTO_UNLOCK_ID = 12122;

    /**
     * The lint warning is suppressed for this method's string-format check, since the headline
     * string takes the product name as a format argument.
     */
    @SuppressLint("StringFormatInvalid")
    public static void produceNotificationForChoiceMaking(Context context, Advertisment adv, int num_msgs) {
        // Vibration level 0, so the advertisement appears without vibrating.
        NotificationCompat.Builder mBuilder = getBuilder(context, context.getString(R.string.title_notification_from_server, BuildFlavor.getProductName()), adv.getBody(),0);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, PresentAdvertismentsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // setNumber shows the count of pending messages on the notification, for example 3 when
        // three advertisements are waiting.
        mBuilder.setNumber(num_msgs);

        // The token becomes the tag, so each advertisement has its own notification under the
        // shared ID rather than replacing the previous one.
        showBuilder(context, ADVERTISMENT_NOTIFICATION_ID, mBuilder, ""+adv.getToken());
    }

    /**
     * Cancels one tagged notification for each advertisement still pending. A notification for an
     * advertisement no longer in that list is not cancelled here.
     */
    public static void dismissNotificationForChoiceMaking(Context context) {
        for (Advertisment adv : AdvertismentHandler.getPendingAdvertisments(context)) {
            dismissNotificationIdTag(context, ADVERTISMENT_NOTIFICATION_ID, adv.getToken());
        }
    }

    public static void produceNotificationForAutoUnlockAndNoBLE(Context context) {
        NotificationCompat.Builder mBuilder = getBuilder(context, context.getString(R.string.ble_dialog_headline),
                context.getString(R.string.ble_disabled_on_autoUnlock),0);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, KeychainPagerActivity2.class), PendingIntent.FLAG_UPDATE_CURRENT));
        showBuilder(context, BLE_NOTENABLED_ID, mBuilder);
    }

    public static void produceNotificationForGeofenceEnter(Context context, String mac) {
        // A lock setup in progress blocks only the enter notification, not the leave or timeout
        // ones.
        if (WizardKey.getLockSetup() != null) {
            // No notification while a lock setup is in progress.
            return;
        }

        NotificationCompat.Builder mBuilder = getBuilder(context, context.getString(R.string.auto_unlock),
                context.getString(R.string.geofence_enter_notification_auto),1);
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and makes a new one,
        // instead of updating it as the advertisement and BLE intents do.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, KeychainPagerActivity2.class), PendingIntent.FLAG_CANCEL_CURRENT));
        showBuilder(context, AUTO_UNLOCK_ID, mBuilder);
    }

    public static void produceNotificationForGeofenceLeave(Context context) {
        NotificationCompat.Builder mBuilder = getBuilder(context, context.getString(R.string.auto_unlock),
                context.getString(R.string.geofence_leave_notification),1);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, KeychainPagerActivity2.class), PendingIntent.FLAG_CANCEL_CURRENT));
        showBuilder(context, AUTO_UNLOCK_ID, mBuilder);
    }

    public static void produceNotificationForGeofenceConnectTimeout(Context context) {
        NotificationCompat.Builder mBuilder = getBuilder(context, context.getString(R.string.auto_unlock),
                context.getString(R.string.geofence_timeout_notification),0);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, KeychainPagerActivity2.class), PendingIntent.FLAG_CANCEL_CURRENT));
        showBuilder(context, AUTO_UNLOCK_ID, mBuilder);
    }

    /**
     *
     * @param vibr 0-none,1-1short ,2-morethanone
     */
    private static NotificationCompat.Builder getBuilder(Context context, String headline, String body, int vibr) {
        // The vibr levels map to Android vibration patterns, where the first value is a start
        // delay and the rest alternate on and off times in milliseconds.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(headline)
                .setContentText(body);

        if (vibr == 2) {
            // No delay, then three pulses of 100, 90 and 100 ms separated by pauses of 60 and 95
            // ms.
            mBuilder.setVibrate(new long[]{0,100,60,90,95,100});
        }
        if (vibr == 1) {
            // A single 210 ms pulse with no delay. Any vibr other than 1 or 2 leaves vibration
            // unset.
            mBuilder.setVibrate(new long[]{0,210});
        }

        return mBuilder;
    }


    private static void showBuilder(Context context, int ID, NotificationCompat.Builder mBuilder) {
        // A null tag posts an untagged notification, which can be cancelled by ID alone.
        showBuilder(context, ID, mBuilder, null);
    }

    private static void showBuilder(Context context, int ID, NotificationCompat.Builder mBuilder, String tag) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SecurityException from notify is printed and dropped, so the caller carries on and no
        // notification is shown.
        try {
            mNotifyMgr.notify(tag, ID, mBuilder.build());
        } catch (SecurityException se) {
            se.printStackTrace();
        }


    }

    private static void dismissNotification(Context context, int ID) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels only the untagged notification with this ID. Tagged ones need
        // dismissNotificationIdTag.
        mNotifyMgr.cancel(ID);
    }

    public static void dismissNotificationIdTag(Context context, int ID, String tag) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(tag, ID);
    }



    public static void dismissAllNotifications(Context context) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels every notification this app has posted. The cancels below name the advertisement
        // and BLE IDs and each pending advertisement tag explicitly.
        mNotifyMgr.cancelAll();



        // cancel(ID) matches only the untagged notification, so the tagged advertisement
        // notifications are handled in the loop below.
        mNotifyMgr.cancel(ADVERTISMENT_NOTIFICATION_ID);
        mNotifyMgr.cancel(BLE_NOTENABLED_ID);

        // explicitly cancel each pending advertisment notification by its tag
        for (Advertisment adv : AdvertismentHandler.getPendingAdvertisments(context)) {
            dismissNotificationIdTag(context, ADVERTISMENT_NOTIFICATION_ID, adv.getToken());
        }

    }

    public static void produceTestMessage(Context context, String msg) {
        NotificationCompat.Builder mBuilder = getBuilder(context, "test", msg,1);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, KeychainPagerActivity2.class), PendingIntent.FLAG_CANCEL_CURRENT));
        // A fixed ID of its own, so a test message replaces only an earlier test message and
        // leaves the other notifications in place.
        showBuilder(context, 14475, mBuilder);
    }

}
