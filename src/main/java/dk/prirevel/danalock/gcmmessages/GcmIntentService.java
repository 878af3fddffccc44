/*
 * Receives GCM push intents, sorts them by message type and turns each handled one into a posted
 * notification. onHandleIntent posts diagnostic notifications for send-error and deleted-message
 * types, and passes the "message" extra of a regular message to sendNotification under a title
 * that includes the product name. sendNotification picks a lock by matching known key aliases
 * against the payload text, then reads the payload as JSON. A "message" field supplies the text
 * and count, an "advertisment" field starts a key refresh instead of a notification, and non-JSON
 * text is shown as it is. After handling, the intent is passed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package dk.prirevel.danalock.gcmmessages;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.ShowLogEventsForLockActivity;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final String EKEY_MESSAGE = "message";
    public static final String GCM_MESSAGE = "GCM_MESSAGE";
    public static final int NOTIFICATION_ID = 12121210;
    private static final String TAG = null;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    static String JS_KEY_MSG = "message";
    static String JS_KEY_ADV = "advertisment";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        PCDebug.d("gcm, in on HandleIntent!");
        // Only intents that carry extras are handled; a regular message without a "message" extra
        // and any unrecognised type post nothing.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                extras.putString("ERROR", "send_error");
                // The +1 and +2 offsets give error and deleted-message notifications their own
                // IDs, so they don't replace the regular message notification, which notify would
                // do for a shared ID.
                sendNotification("GCM_ERROR", extras.toString(), NOTIFICATION_ID + 1);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                extras.putString("DELMSG", "Deleted messages on server");
                sendNotification("GCM_DEL_MSG_ON_SERVER", extras.toString(), NOTIFICATION_ID + 2);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                PCDebug.d("gcm, GCM message: " + extras.toString());
                // Post notification of received message.
                if (extras.containsKey(EKEY_MESSAGE)) {
                    PCDebug.i("gcm, Received: " + extras.getString(EKEY_MESSAGE));
                    String title = getResources().getString(R.string.title_advertisments_from_server, BuildFlavor.getProductName());
                    sendNotification(title, extras.getString(EKEY_MESSAGE),
                            NOTIFICATION_ID);
                }
            }
        }

        // Complete the Wakeful manner broadcastreceiver for receiving intent messages.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Puts the message into a notification and posts it.
     */

    private void sendNotification(String notificationTitle, String ekey_message,
                                  int notificationId) {

        new AdvertismentHandler(GcmIntentService.this.getApplicationContext());
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifIntent = new Intent(this, ShowLogEventsForLockActivity.class);

        // The first known key whose alias occurs anywhere in the payload text supplies the mac and
        // alias passed to the log activity; with no match both extras stay empty strings.
        List<PLCIR> list = KeyManager.getInstance().getKnownKeys(this);
        String mac = "";
        String alias = "";

        for (PLCIR p : list) {
            if (ekey_message.contains(p.getAlias())) {
                mac = p.getMac();
                alias = p.getAlias();
                break;
            }
        }


        notifIntent.putExtra("extra_mac_address", mac);
        notifIntent.putExtra("alias_extraa", alias);

        notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setContentTitle(notificationTitle)
                        .setAutoCancel(true);

        // count stays 0 unless the payload is JSON with a "message" field, which leaves the posted
        // number at 1.
        int count = 0;
        try {
            JSONObject js = new JSONObject(ekey_message);

            if (js.has(JS_KEY_MSG)) {
                String jsonStrMessage = js.getString(JS_KEY_MSG);
                notifIntent.putExtra(GCM_MESSAGE, jsonStrMessage);
                // getInt throws JSONException when "count" is missing, so {"message":"Door
                // opened"} lands in the catch block and the raw JSON text is shown instead,
                // overwriting the GCM_MESSAGE extra set just above.
                notifIntent.putExtra("count", js.getInt("count"));

                String notif_msg = js.getString(JS_KEY_MSG);

                mBuilder
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notif_msg))
                        .setContentText(notif_msg);

                count = js.getInt("count");
                mBuilder.setNumber(count);
                PCDebug.d("gcm, GCM Intent number / count: " + count);
            } else if (js.has(JS_KEY_ADV)) {
                PCDebug.d("gcm, Trying to get new keys...");

                /*
                    We got a flag from the server that tells us we have to get new keys...
                    - we call the server and get the new keys!
                 */
                KeyManager.getInstance().resetAlarm(new KeyHandlingNotification() {
                    @Override
                    public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
                        // Do nothing.
                    }
                }, this);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Payloads that are not valid JSON are shown and forwarded to the activity as plain
            // text.
            mBuilder
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(ekey_message))
                    .setContentText(ekey_message);
            notifIntent.putExtra(GCM_MESSAGE, ekey_message);
        }

        // Request code 0 together with FLAG_UPDATE_CURRENT makes every notification from this
        // service share one PendingIntent, so the newest extras replace those of earlier,
        // still-visible notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notification = mBuilder.setContentIntent(contentIntent).build();

        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The number is set after build, so this value is the one that is posted. Starting at 1
        // and adding one per step up to count gives count itself when count is at least 1, for
        // example count 3 gives 1+1+1 = 3, and gives 1 when count is 0 or negative.
        notification.number = 1;

        for (int i = 1; i < count; i++) {
            notification.number = notification.number + 1;
        }

        PCDebug.d("gcm, Sending the notification out ... yo!");
        mNotificationManager.notify(notificationId, notification);
    }
}
