/*
 * Lists the PIN schedules stored on the backend for one lock, identified by the MAC address passed
 * in the starting intent, and lets the user add, edit, delete or attach a key fob to them through
 * KeypadActivity. Each resume fetches the list asynchronously, sorts it by numeric index, works
 * out the lowest free PIN slot and installs a fresh adapter over the shared list. In key-fob mode
 * a row tap opens KeypadActivity for that PIN and closes this screen. In ordinary PIN mode each
 * row has edit and delete buttons. A delete goes first to the lock through MWMFacade, and only
 * when the lock reports back is the backend record removed.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;
import dk.prirevel.danalock.wiz.accessories.models.PINScheduleResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PINListActivity extends Activity {

    /**
     * Only the key-fob branch of the add button starts KeypadActivity with this code, so only a
     * return from that flow reaches the finish in onActivityResult.
     */
    private static final int REQUEST_CODE_NEW_PIN_FOR_FOB = 15243;
    static final int IME_ACTION_DELETE = 1334108;
    private String mMac;
    private ListView mListView;
    private String mPinType;
    /**
     * Lowest user PIN slot, counting from 1, that the last successful fetch found free. It stays 0
     * until a fetch returns a non-null list, and a null response leaves the previous value in
     * place.
     */
    private int mNextAvailableIndex = 0;
    /**
     * Backs the adapter. A fetch replaces it with a whole new list rather than changing it in
     * place, and then installs a new adapter.
     */
    private List<PINScheduleResponse> definedPINsToChooseFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinlist);
        // Extras may be missing. Then mMac and mPinType stay null, and the constant-first equals
        // checks below put the screen in ordinary PIN mode.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mMac = b.getString("extra_mac_address");
            mPinType = b.getString("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE");
        }
        if ("dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB".equals(mPinType)) {
            ((TextView) findViewById(R.id.textView41))
                    .setText(R.string.choose_a_pin_schedule_for_fob);
        }

        mListView = (ListView) findViewById(R.id.lvPINList);
        // Starts empty so the adapter reports zero rows until the first fetch completes.
        definedPINsToChooseFrom = new ArrayList<PINScheduleResponse>();
        mListView.setAdapter(getPINListAdapter());
    }

    @Override
    protected void onResume() {
        // Fetching on every resume, not only in onCreate, refreshes the rows and the next free
        // index after returning from KeypadActivity.
        super.onResume();
        // Get a list of PIN-schedules from backend..
        getPinsToChooseFrom();

    }

    /**
     * Opens KeypadActivity to create a PIN in slot mNextAvailableIndex. Key-fob mode passes
     * accessories 1 and waits for a result, so this list closes afterwards. PIN mode passes 0 and
     * starts it plainly, relying on the fetch in onResume to show the new PIN.
     */
    public void onClickAddNewPINcode(View v) {
        PCDebug.d("click add new PIN, next available i: "+mNextAvailableIndex+", mac: "+mMac);
        Intent i = new Intent(this, KeypadActivity.class)
                .putExtra("extra_mac_address", mMac)
                .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_INDEX", mNextAvailableIndex);
        if ("dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB".equals(mPinType)) {
            i.putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE",
                    "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB");
            i.putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ACCESSORIES", 1);
            startActivityForResult(i, REQUEST_CODE_NEW_PIN_FOR_FOB);
        } else {
            i.putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE",
                    "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_PINS");
            i.putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ACCESSORIES", 0);
            startActivity(i);
        }
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, so any return from the fob flow, including a cancel,
        // ends this screen.
        if (requestCode == REQUEST_CODE_NEW_PIN_FOR_FOB) {
            finish();
        }
    }

    /**
     * Builds an adapter that reads the definedPINsToChooseFrom field on every call, so it always
     * sees the current list. It is created in onCreate and again after every fetch.
     */
    private ListAdapter getPINListAdapter() {
        return new BaseAdapter() {

            @Override
            public int getCount() {
                return definedPINsToChooseFrom.size();
            }

            @Override
            public Object getItem(int position) {
                return definedPINsToChooseFrom.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Position doubles as the id, so ids are not stable once a refetch reorders or
                // replaces the list.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                ViewHolder holder;
                // Holder pattern: child views are looked up once per inflated row and cached in
                // its tag. Because rows are recycled, every visibility or listener a branch below
                // changes has to be set explicitly for each row.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.pin_association_row, null);
                    holder = new ViewHolder();
                    holder.restrType = (ImageView) convertView.findViewById(R.id.imgVRestrictionType);
                    holder.tvAnnotAndPIN = (TextView) convertView.findViewById(R.id.textViewAnnotationAndPIN);
                    holder.imgvFob = (ImageView) convertView.findViewById(R.id.imageViewFobAssociated);
                    holder.imgBtnEdit = (ImageButton) convertView.findViewById(R.id.imgBtnEditPIN);
                    holder.imgBtnDelete = (ImageButton) convertView.findViewById(R.id.imgBtnDeletePIN);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final PINScheduleResponse pin = definedPINsToChooseFrom.get(position);
                holder.tvAnnotAndPIN.setText(pin.getAlias()+"\n"+pin.getCode());

                // Indices arrive as strings, and "0" marks the system PIN. It is shown with the
                // admin label and offers no edit, delete or fob action.
                if ("0".equals(pin.getIndex())) { // The system PIN
                    holder.imgBtnDelete.setVisibility(View.GONE);
                    holder.imgBtnEdit.setVisibility(View.GONE);
                    holder.imgvFob.setVisibility(View.GONE);
                    // A recycled row may still carry another PIN's fob-mode listeners.
                    holder.restrType.setOnClickListener(null);
                    holder.tvAnnotAndPIN.setOnClickListener(null);
                    holder.imgvFob.setOnClickListener(null);
                    holder.tvAnnotAndPIN.setText(String.format("%s\n%s", getString(R.string.adminpin), pin.getCode()));
                } else {
                    holder.tvAnnotAndPIN.setText(String.format("%s\n%s", pin.getAlias(), pin.getCode()));
                    holder.restrType.setImageDrawable(
                            getResources().getDrawable(pin.getRestrictionTypeDrawable()));
                    // INVISIBLE rather than GONE keeps the fob icon's space, so text lines up on
                    // rows with and without a fob.
                    if (pin.getAccesories()==0) {
                        holder.imgvFob.setVisibility(View.INVISIBLE);
                    } else {
                        holder.imgvFob.setVisibility(View.VISIBLE);
                    }

                    // Key-fob mode hides edit and delete and makes the restriction icon, text and
                    // fob icon all act as one tap target for associating a fob.
                    if ("dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB".equals(mPinType)) {
                        holder.imgBtnDelete.setVisibility(View.GONE);
                        holder.imgBtnEdit.setVisibility(View.GONE);
                        // Jump directly to KeypadActivity with the registered PIN to associate a fob
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PCDebug.d("Associate Fob, index: " + pin.getIndex());
                                Intent intent = new Intent(PINListActivity.this, KeypadActivity.class)
                                        .putExtra("extra_mac_address", mMac)
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE",
                                                "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB")
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_INDEX",
                                                Integer.parseInt(pin.getIndex()))
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_CODE",
                                                pin.getCode())
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ACCESSORIES",
                                                pin.getAccesories())
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ANNOTATION",
                                                pin.getAlias());
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                                // Finishing after the new activity starts drops this list from the
                                // back stack, so going back from the keypad skips it.
                                PINListActivity.this.finish();
                            }
                        };
                        holder.restrType.setOnClickListener(listener);
                        holder.tvAnnotAndPIN.setOnClickListener(listener);
                        holder.imgvFob.setOnClickListener(listener);
                    } else { // Otherwise the edit & delete buttons are used for edit/delete operations
                        holder.imgBtnDelete.setVisibility(View.VISIBLE);
                        holder.imgBtnEdit.setVisibility(View.VISIBLE);
                        // Edit passes the full schedule (start date, duration, duration type,
                        // week) along with code, accessories and alias, so getPinschedule() must
                        // be non-null for every user PIN shown in this mode.
                        holder.imgBtnEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PCDebug.d("Edit pin, index: " + pin.getIndex());
                                Intent intent = new Intent(PINListActivity.this, KeypadActivity.class)
                                        .putExtra("extra_mac_address", mMac)
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE",
                                                "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_PINS")
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_INDEX",
                                                Integer.parseInt(pin.getIndex()))
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_CODE",
                                                pin.getCode())
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_FROMDATE",
                                                pin.getPinschedule().fromdate)
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_DURATION",
                                                pin.getPinschedule().duration)
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_DURATION_TYPE",
                                                pin.getPinschedule().duration_type)
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_WEEK",
                                                pin.getPinschedule().week)
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ACCESSORIES",
                                                pin.getAccesories())
                                        .putExtra("dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ANNOTATION",
                                                pin.getAlias());
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                            }
                        });
                        holder.imgBtnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PCDebug.d("MWMdelete PIN "+pin.getIndex()+" pin: 0eeeeeeeee, mac: "+mMac+", accessories: "+pin.getAccesories());
                                // A PIN with fobs attached gets an extra warning first. OK leads
                                // to the same removeSchedule call as a PIN without fobs, and
                                // cancel does nothing.
                                if (pin.getAccesories() > 0) {
                                    AlertDialog.Builder ab = new AlertDialog.Builder(PINListActivity.this)
                                            .setMessage(R.string.alert_you_have_fobs)
                                            .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Schedule.removeSchedule(mMac, Integer.parseInt(pin.getIndex()), PINListActivity.this);
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null);
                                    ab.create().show();
                                } else { // remove schedule, PIN has no fob associated
                                    Schedule.removeSchedule(mMac, Integer.parseInt(pin.getIndex()), PINListActivity.this);
                                }
                            }
                        });
                    }
                }
                return convertView;
            }
        };
    }


    /**
     * Builds a REST adapter whose converter parses PINScheduleServerResult, then calls pincode.get
     * for mMac with the stored username, password and GCM id. The call is asynchronous, and its
     * callback updates the list, the next free index, the prompt text and the add button.
     */
    private void getPinsToChooseFrom() {
        // Get a list of schedules to choose from..
        RestAdapter restAdapter = new RestAdapterBuilder()
                .getDefaultAdapter(JsonConverter.getConverter(JsonConverter.PINScheduleServerResult.class,
                        new AdvertismentHandler(this)), this);
        String idu = UserManager.getInstance().getUsername(this);
        String idp = UserManager.getInstance().getPassword(this);
        String gcmId = GCMSetup.getGCMId(this);
        KeypadActivity.PINScheduleService service = restAdapter.create(KeypadActivity.PINScheduleService.class);
        // The last argument is ProgressDialog's indeterminate flag. The dialog stays up until
        // either callback dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.dialog_getting_pins), false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        // Retrofit's asynchronous callbacks on Android run on the main thread, which is why both
        // handlers can touch views and dialogs directly.
        service.getPins("pincode.get", "Android-Ivory", idu, idp, gcmId, mMac, new Callback<JsonConverter.PINScheduleServerResult>() {
            @Override
            public void success(JsonConverter.PINScheduleServerResult pinScheduleServerResult, Response response) {
                // The dialog may already be gone, for example after being cancelled, so it is
                // dismissed only while still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (pinScheduleServerResult.getResponse()!=null) {
                    definedPINsToChooseFrom = pinScheduleServerResult.getResponse();
                    // Sorting ascending by numeric index puts the system PIN 0 first and lets the
                    // scan below find the first gap in a single pass. Subtraction is fine for
                    // these small slot numbers.
                    Collections.sort(definedPINsToChooseFrom, new Comparator<PINScheduleResponse>() {
                        @Override
                        public int compare(PINScheduleResponse p1, PINScheduleResponse p2) {
                            return Integer.parseInt(p1.getIndex()) - Integer.parseInt(p2.getIndex());
                        }
                    });
                    // Scan for the lowest free slot: start at 1, skip index 0, bump the candidate
                    // on each match and stop at the first mismatch. For indices 0,1,2,4 the
                    // candidate goes 1→2→3, then 4≠3 breaks, giving 3. For 0,1,2 the result is 3,
                    // and for an empty list it is 1.
                    mNextAvailableIndex = 1;
                    for (PINScheduleResponse r : definedPINsToChooseFrom) {
                        PCDebug.d("find nextPin: "+mNextAvailableIndex+", r: "+r.getIndex());
                        if (Integer.parseInt(r.getIndex())==0) //0 is system PIN code
                            continue;
                        if (mNextAvailableIndex != Integer.parseInt(r.getIndex())) {
                            break;
                        } else {
                            mNextAvailableIndex++;
                        }
                    }
                    PCDebug.d("nextPIN found: "+mNextAvailableIndex);
                } else {
                    definedPINsToChooseFrom = new ArrayList<PINScheduleResponse>();
                    PCDebug.d("Bummer, Response is Null");
                }
                // With no schedules at all, key-fob mode changes the prompt to ask for a new
                // schedule, since there is nothing to choose from.
                if (definedPINsToChooseFrom.isEmpty()) {
                    if ("dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB".equals(mPinType)) {
                        ((TextView) findViewById(R.id.textView41))
                                .setText(R.string.add_a_new_pin_schedule_for_fob);
                    }
                }
                // Twenty or more means slots 1 to 19 are all taken, matching the 1..19 range
                // delete accepts. Nothing here shows the button again once it is hidden.
                if (mNextAvailableIndex>=20) { //Disable the add a new PIN button, if we have maximum PINs already registered...
                    findViewById(R.id.button).setVisibility(View.GONE);
                }
                // Setting a new adapter makes the ListView redraw from the replaced list.
                mListView.setAdapter(getPINListAdapter());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the list, next index and button keep what they had before, and only
                // the progress dialog is closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                PCDebug.d("Bummer");
            }
        });
    }


    /**
     * Two-step delete: a confirmation dialog with a checkbox, then a lock command followed by the
     * backend delete. It holds no state of its own, and everything passes through parameters and
     * closures.
     */
    private static class Schedule {
        public static void removeSchedule(final String mac,
                                          final int offset,
                                          final PINListActivity activity) {
            // Reuses the delete_dialog layout. Its view with id editTextLockName is a CheckBox
            // relabelled for PINs, and the red warning is hidden.
            AlertDialog.Builder ab = new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_delete_lock);
            ViewGroup dialogView = (ViewGroup) LayoutInflater.from(activity)
                    .inflate(R.layout.delete_dialog, null);
            ab.setView(dialogView);
            final CheckBox cBox = (CheckBox) dialogView.findViewById(R.id.editTextLockName);
            cBox.setText(R.string.delete_pin);
            dialogView.findViewById(R.id.TextViewRedWarning).setVisibility(View.GONE);
            ab.setNeutralButton(R.string.dialog_cancel, null);
            // OK only hands the checkbox to the next step, which acts only if the box is ticked.
            // The neutral button just closes the dialog.
            ab.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkTextInputAndDeleteSchedule(cBox, mac, offset, activity);
                }
            });

            ab.show();

        }

        /**
         * An unticked checkbox does nothing. Offsets outside 1..19 are ignored, so the system PIN
         * 0 and any out-of-range slot never reach the lock or the backend from here.
         */
        private static void checkTextInputAndDeleteSchedule(
                final CheckBox cBox,
                final String mac,
                final int offset,
                final PINListActivity activity) {

            if (cBox.isChecked()) {
                if (offset < 1 || offset > 19) { // Do nothing if the offset is out of range
                    return;
                }

                // The listener is registered before the lock command is issued on the last line,
                // so the result callback cannot arrive before anyone is listening. Only the
                // disconnect and communication-result callbacks do work.
                MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
                    @Override
                    public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
                        // Do nothing
                    }

                    @Override
                    public void opDisconnect(boolean connectionDropped, MWMErrorMessage message) {
                        // If the link ends without a result, the listener removes itself, and no
                        // backend delete happens.
                        MWMFacade.getInstance().removeListener(this);
                        return;
                    }

                    @Override
                    public void lockSetUpReturned(MWMDevice.LockSetup lockSetup) {
                        return;
                    }

                    @Override
                    public void lockRotationSensorReturned() {
                        return;
                    }

                    @Override
                    public void zWaveRemoteReturned() {
                        return;
                    }

                    @Override
                    public void communicationResultReceived(String[] pinInfo) {
                        // Once the lock reports back, the same PIN slot is deleted on the backend
                        // through pincode.delete, with the offset sent as a string and the same
                        // stored credentials.
                        RestAdapter restAdapter = new RestAdapterBuilder().
                                getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class,
                                        new AdvertismentHandler(activity)), activity);
                        String idu = UserManager.getInstance().getUsername(activity);
                        String idp = UserManager.getInstance().getPassword(activity);
                        String gcmId = GCMSetup.getGCMId(activity);
                        KeypadActivity.PINScheduleService service = restAdapter.create(KeypadActivity.PINScheduleService.class);
                        service.deletePin("pincode.delete", "Android-Ivory", idu, idp, gcmId, mac, offset+"", new Callback<JsonConverter.SimpleServerResult>() {
                            @Override
                            public void success(JsonConverter.SimpleServerResult serverResult, Response response) {
                                // After the backend confirms, OK on the message closes this screen
                                // with the slide animation rather than refreshing the list in
                                // place.
                                AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                                ab.setMessage(R.string.schedule_removed);
                                ab.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                                        activity.finish();
                                    }
                                });
                                ab.create();
                                ab.show();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // Backend failures go to the shared Retrofit error handler, and
                                // this screen stays open even though the lock command has already
                                // been sent.
                                new RetrofitErrorHandling().doErrorHandling(retrofitError, activity);
                            }
                        });
                        // The listener removes itself here, right after queuing the backend
                        // request, or in opDisconnect when the link ends without a result. pinInfo
                        // is not read.
                        MWMFacade.getInstance().removeListener(this);
                    }
                });
                // Sends the remove command for this slot to the lock. Its outcome comes back
                // through the listener registered above.
                MWMFacade.getInstance().scheduleRemoveSchedule(mac, offset, activity);
            }

        }
    }


    /**
     * Row child views cached in each row's tag by the adapter, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public ImageView imgvFob;
        public ImageView restrType;
        public TextView tvAnnotAndPIN;
        public ImageButton imgBtnEdit;
        public ImageButton imgBtnDelete;
    }

}
