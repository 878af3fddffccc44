/*
 * Pairs a keypad with a lock. onCreate finds the lock's key by the MAC extra, onResume puts a
 * fresh random PIN in the field's hint, and Next passes the key's MAC and the field to the nested
 * Accessories helper. The helper checks the PIN length, turns the PIN into a digit array,
 * registers a one-time MWMFacade listener and then sends the request to the lock. When the lock
 * reports back, the listener saves the same PIN on the server with pincode.savewithschedule and,
 * on success, opens InfoRequestApprovalActivity with it.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;

import java.security.SecureRandom;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class KeypadPairActivity extends Activity {

    /**
     * Lock key looked up by MAC in onCreate; Next sends its MAC.
     */
    PLCIR mKey;
    EditText mPin;
    /**
     * Progress dialog shown while the server save runs; stopDialog dismisses it.
     */
    ProgressDialog dialog;

    @Override
    @SuppressLint("StringFormatInvalid")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad_pair);

        ((TextView)findViewById(R.id.pair1)).setText(getString(R.string.title_keypad_pair, BuildFlavor.getProductName()));
        ((TextView)findViewById(R.id.pair2)).setText(getString(R.string.title_keypad_pair_txt1, BuildFlavor.getProductName()));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            String mac = b.getString("extra_mac_address");
            mKey = KeyManager.getInstance().getKnownKey(mac, this);
        }

        mPin = (EditText)findViewById(R.id.editTextPINcode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Suggested 8-digit PIN, used when the user leaves the field empty
        SecureRandom random = new SecureRandom();
        String pin = "";
        // Each pass appends one digit from 0 to 9, so the hint always has 8 characters and may
        // start with zero, e.g. "04718263". It is regenerated on every resume, so returning to the
        // screen changes the suggestion.
        for (int i = 0; i < 8; i++) {
            pin = pin + random.nextInt(10);
        }

        mPin.setHint(pin);
    }

    public void onClickNext(View v) {
        Accessories.requestKeypadApproval(mKey.getMac(), mPin, this);
    }

    private void showDialog(final String info) {
        // Posts to the UI thread, so the listener callbacks can call it whatever thread they run
        // on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialog.show(KeypadPairActivity.this, "", info, false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            }
        });
    }

    private void stopDialog() {
        // Dismisses only a dialog that is showing, so a call before any dialog exists does
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static class Accessories {
        /**
         * Validates the PIN, sends it to the lock, and leaves the server save to the listener's
         * result callback.
         */
        public static void requestKeypadApproval(final String mac, EditText etPin, final KeypadPairActivity activity) {
            final String pinStr = getPINFromEitherHintOrValue(etPin);

            int length = pinStr.length();
            // "123" and "123456789" fail with the length error, while "1234" passes. Length 0 also
            // passes this check, though the hint fallback normally supplies a value.
            if ((length >= 4 && length <= 8) || length == 0) {
                try {
                    // A non-digit character throws NumberFormatException here, before any listener
                    // is registered or request sent, and the catch below marks the field.
                    final int[] pin = getIntArrayPinFromEditText(pinStr);

                    // Registered before the request so the reply is not missed. It removes itself
                    // on the first result, or when the link ends without one, so it runs once.
                    MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
                        @Override
                        public void opDisconnect(boolean wasError, MWMErrorMessage error) {
                            // The link ended without a result: the listener only removes itself,
                            // with no dialog or message.
                            MWMFacade.getInstance().removeListener(this);
                        }

                        @Override
                        public void communicationResultReceived(String[] pinInfo) {
                            MWMFacade.getInstance().removeListener(this);

                            Context ctx = activity;
                            RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(ctx)), ctx);
                            String idu = UserManager.getInstance().getUsername(ctx);
                            String idp = UserManager.getInstance().getPassword(ctx);
                            String gcmId = GCMSetup.getGCMId(ctx);

                            KeypadActivity.PINScheduleService service = restAdapter.create(KeypadActivity.PINScheduleService.class);

                            if (activity != null) {
                                activity.showDialog(activity.getString(R.string.dialog_saving_pin));
                            }

                            // Fixed schedule arguments: index, from date, week and duration type
                            // are all "0", and the "65535" field is passed as it is.
                            String index = "0";
                            String fromDate = "0";
                            String durationType = "0";
                            String week = "0";
                            // Saves the same pinStr the lock received, not the padded digit array,
                            // together with the admin PIN string from resources.
                            service.savePin(
                                    "pincode.savewithschedule",
                                    "Android-Ivory",
                                    idu,
                                    idp,
                                    gcmId,
                                    mac,
                                    activity.getString(R.string.adminpin),
                                    pinStr,
                                    index,
                                    fromDate,
                                    week,
                                    "65535",
                                    durationType,
                                    "0",
                                    "0",
                                    new Callback<JsonConverter.SimpleServerResult>() {
                                        @Override
                                        public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {

                                            PCDebug.d("awesome \0/");
                                            activity.stopDialog();
                                            // The PIN and the keypad type go to
                                            // InfoRequestApprovalActivity, whose text shows the
                                            // code; this screen then finishes.
                                            activity.startActivity(new Intent(activity, InfoRequestApprovalActivity.class)
                                                    .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE", "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYPAD")
                                                    .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_CODE", pinStr)
                                            );
                                            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                                            activity.finish();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // On failure the error is shown and the screen stays
                                            // open, so Next can send the PIN again; the PIN already
                                            // sent to the lock is left as it is.
                                            activity.stopDialog();
                                            PCDebug.d("bummer Dude :(");
                                            new RetrofitErrorHandling().doErrorHandling(error, activity);
                                        }
                                    });
                        }

                        @Override
                        public void zWaveRemoteReturned() {

                        }

                        @Override
                        public void lockRotationSensorReturned() {

                        }

                        @Override
                        public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {

                        }

                        @Override
                        public void lockSetUpReturned(MWMDevice.LockSetup lockSetup) {

                        }
                    });
                    // Sent only after the listener is in place.
                    MWMFacade.getInstance().requestKeypadApproval(mac, pin, activity);

                } catch (NumberFormatException nfe) {
                    etPin.setError(activity.getString(R.string.error_pin_numeric));
                    nfe.printStackTrace();
                }
            } else {
                etPin.setError(activity.getString(R.string.error_pin_length));
            }
        }

        // Positions past the end of the PIN are padded with 238
        private static int[] getIntArrayPinFromEditText(String nums) {
            // Always fills 10 slots. "1234" becomes {1,2,3,4,238,238,238,238,238,238}, and because
            // each character is parsed on its own, "12a4" throws at 'a'.
            int[] pin = new int[10];
            for (int i = 0; i < pin.length; i++) {
                PCDebug.d("i:-" + i +
                        ", toInt:-" +
                        ((i < nums.length()) ? "digit" : "e") +
                        "-");
                pin[i] = (i < nums.length()) ? Integer.parseInt(nums.substring(i, i + 1)) : 238;
            }
            return pin;
        }

        private static String getPINFromEitherHintOrValue(EditText et) {
            // Logs only the lengths of the hint and the text, never the PIN.
            PCDebug.d("hint length:-" + et.getHint().toString().length() + ", txt length:-" + et.getText().toString().length() + "-");
            String nums = et.getText().toString();
            // Typed text wins; an empty field falls back to the hint set in onResume, so pressing
            // Next without typing sends the suggested PIN.
            if (nums.isEmpty()) {
                nums = et.getHint().toString();
            }
            return nums;
        }
    }
}
