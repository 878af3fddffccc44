/*
 * Lets the user pick one of their known locks for a newly placed home screen widget and keeps that
 * choice in shared preferences for the widget and its broadcast receiver. onCreate lists the locks
 * as radio buttons tagged with their macs; a click saves the alias and mac under keys suffixed
 * with the widget id, plus the widget id under a key suffixed with the mac. The add button then
 * paints the widget through HomeScreenWidget.getRemoteView and returns RESULT_OK. The static
 * getters and delete methods read and remove the same keys from outside the activity.
 */
package dk.prirevel.ekey;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetConfigureActivity extends ActionBarActivity
{

    /**
     * Name of the preferences file; the three keys below are prefixes that get a widget id or a
     * mac appended.
     */
    private static final String PREFS_WIDGET_TYPE             = "prefs_widget_type";
    private static final String PREFS_WIDGET_CHOSEN_LOCKALIAS = "chosen_lock_alias_boblibob126";
    private static final String PREFS_WIDGET_CHOSEN_MACADDRESS = "chosen_mac_address_bambam452";
    private static final String PREFS_WIDGET_CHOSEN_WIDGET_ID = "chosen_widget_id_hhnbfuiwo8376645";
    private static final int NOTIFICATION_WIDGET = 323;
    private static final int HOME_SCREEN_WIDGET = 232;
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    Handler handler = new Handler();

    private String choosenLockAlias = null;
    private Map<String,String> mAlias2MacMap;

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first so that leaving the activity any way other than a successful add reports a
        // cancel, and the host does not add the widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_widget_configure);
        ((TextView) findViewById(R.id.textView44)).setText(getString(R.string.choose_the_widget_lock, BuildFlavor.getProductName()));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
        } 
        else if (!UserManager.getInstance().isLoggedIn(this))
        {
            // The chooser and add button are hidden, so no lock can be saved without a user.
            PCDebug.d("no user => no widget :(");

            findViewById(R.id.textView44).setVisibility(View.INVISIBLE);
            findViewById(R.id.whatLock).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonAddWidget).setVisibility(View.INVISIBLE);

            findViewById(R.id.textView34).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textView34)).setText(R.string.user_not_logged_in);

        }
        else
        {
            // populate list of locks
            mAlias2MacMap = new HashMap<String, String>();

            List<PLCIR> mKeys = KeyManager.getInstance().getKnownKeys(this);
            if (!mKeys.isEmpty())
            {
                RadioGroup radioKeys = (RadioGroup) findViewById(R.id.whatLock);
                // Clears any buttons the layout declares, so the group holds one button per known
                // key.
                radioKeys.removeAllViews();
                for (PLCIR p : mKeys)
                {
                    PCDebug.d("alias:-" + p.getAlias() + "-, mac: " + p.getMac());
                    RadioButton rb = new RadioButton(this);
                    rb.setText(p.getAlias());
                    // The mac rides on the button's tag, which onClickRadioBtnLock reads back on
                    // click.
                    rb.setTag(p.getMac());

                    rb.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onClickRadioBtnLock(v);
                        }
                    });

                    radioKeys.addView(rb);
                    // Keyed by alias; a click puts its own button's mac back, as two locks may
                    // share an alias.
                    mAlias2MacMap.put(p.getAlias(), p.getMac());
                }
            } 
            else
            {
                PCDebug.d("no keys => no widget :(");

                findViewById(R.id.textView44).setVisibility(View.INVISIBLE);
                findViewById(R.id.whatLock).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonAddWidget).setVisibility(View.INVISIBLE);
                findViewById(R.id.textView34).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView34)).setText(R.string.there_are_no_locks_for_widget);
            }
        }

    }

    public void onClickAddTheWidget(View v)
    {
        PCDebug.d("onClick Add teh Wadgit, widgetID: " + mAppWidgetId);

        // With no lock clicked nothing was saved, so the activity closes with the RESULT_CANCELED
        // set in onCreate.
        if (choosenLockAlias == null)
        {
            finish();
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // For a widget id above zero the views carry the alias and both click intents, and the
        // full update replaces what the widget showed.
        RemoteViews views = HomeScreenWidget.getRemoteView(this, mAppWidgetId, choosenLockAlias);

        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        PCDebug.d("Configure, en update / refresh paa widget?");

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The host needs the widget id in the result to place the widget.
        setResult(RESULT_OK, resultValue);
        finish();

    }

    /**
     * Stores the chosen lock alias and mac address for this widget, and the
     * widget id for the lock's mac address.
     */
    private void saveWidgetLock()
    {
        // Reads the mac that onClickRadioBtnLock has just put under this alias.
        String macAddress = mAlias2MacMap.get(choosenLockAlias);
        for (String k: mAlias2MacMap.keySet()) {
            PCDebug.d("saveLock, alias: " + k + ", mac: " + mAlias2MacMap.get(k));
        }
        SharedPreferences.Editor prefs = getSharedPreferences(PREFS_WIDGET_TYPE, Context.MODE_PRIVATE).edit();
        if (choosenLockAlias == null)
        {
            RadioGroup radioKeys = (RadioGroup) findViewById(R.id.whatLock);
            int radioButtonID = radioKeys.getCheckedRadioButtonId();
            RadioButton radioButton = (RadioButton) radioKeys.findViewById(radioButtonID);
            choosenLockAlias = (String) radioButton.getText(); 
        }
        PCDebug.d("saving lock: " + choosenLockAlias + ", address: " + macAddress + ", id: " + mAppWidgetId);
        // For widget id 17, the alias and mac go under their prefixes followed by 17, and 17 goes
        // under the widget-id prefix followed by the mac, so the widget can be found from the lock
        // as well as the lock from the widget.
        prefs.putString(PREFS_WIDGET_CHOSEN_MACADDRESS + mAppWidgetId, macAddress);
        prefs.putString(PREFS_WIDGET_CHOSEN_LOCKALIAS + mAppWidgetId, choosenLockAlias);
        prefs.putInt(PREFS_WIDGET_CHOSEN_WIDGET_ID + macAddress, mAppWidgetId);
        // commit writes synchronously, so the receiver can read the choice as soon as a widget
        // button is pressed.
        prefs.commit();
    }

    public static void deleteWidgetPersistentInfo(Context context, String macAddress)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFS_WIDGET_TYPE, Context.MODE_PRIVATE);
        // Finds the widget through the mac-to-widget key, using -1 when none is stored.
        int widgetID = sp.getInt(PREFS_WIDGET_CHOSEN_WIDGET_ID + macAddress, -1);
        deleteTitlePref(context, widgetID);
    }

    public void onClickRadioBtnLock(View v)
    {
        RadioButton rb = (RadioButton) v;
        choosenLockAlias = rb.getText().toString();
        mAlias2MacMap.put(choosenLockAlias, (String) rb.getTag());
        PCDebug.d("Configure, radio button for which lock: " + choosenLockAlias);
        // The choice is saved on each click, before the add button is pressed, so a later click
        // overwrites this widget's stored alias and mac.
        saveWidgetLock();
    }

    public static String getLockName(Context context, int widgetID)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_WIDGET_TYPE, Context.MODE_PRIVATE);
        // Returns null when nothing is stored for the id, which getRemoteView treats as leaving
        // the name unchanged.
        return prefs.getString(PREFS_WIDGET_CHOSEN_LOCKALIAS + widgetID, null);

    }

    public static String getLockMacAddress(Context context, int widgetID)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_WIDGET_TYPE, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_WIDGET_CHOSEN_MACADDRESS + widgetID, null);

    }

    public static void deleteTitlePref(Context context, int appWidgetId)
    {
        // The mac is read before removal so the reverse mac-to-widget key can be built and removed
        // in the same commit; with no mac stored, that key ends in the text null.
        String mac = context.getSharedPreferences(PREFS_WIDGET_TYPE, Context.MODE_PRIVATE).getString(PREFS_WIDGET_CHOSEN_MACADDRESS + appWidgetId, null);
        context.getSharedPreferences(PREFS_WIDGET_TYPE, Context.MODE_PRIVATE).edit().remove(PREFS_WIDGET_CHOSEN_LOCKALIAS + appWidgetId).remove(PREFS_WIDGET_CHOSEN_MACADDRESS + appWidgetId).remove(PREFS_WIDGET_CHOSEN_WIDGET_ID + mac).commit();
    }

}
