/*
 * Lets the user create or edit a numeric PIN, choose permanent, recurring (weekdays plus a daily
 * time window) or temporary (date range) access, write it to the lock and then record it on the
 * server. onCreate fills the form from intent extras, the three access-mode methods switch views
 * and set inviteType, and the picker dialogs write into the shared time fields. A save or share
 * button opens an annotation dialog, then Schedule.setSchedule packs the form through
 * MWMScheduleCalendar into a 27-int payload sent with MWMFacade. When the lock reports back, a
 * listener posts the same schedule through PINScheduleService and then shares the PIN or, for key
 * fobs, moves on to Accessories.requestKeyFobApproval.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prirevel.mwm_service.MWMDevice;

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
import dk.prirevel.danalock.wiz.accessories.models.PINScheduleResponse;
import dk.prirevel.danalock.wiz.accessories.models.ScheduleForPIN;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class KeypadActivity extends ActionBarActivity {
    /**
     * Values for EXTRA_PIN_TYPE; only PIN_TYPE_KEYFOB is compared in this class, so any other
     * value takes the keypad path.
     */
    public static final String PIN_TYPE_KEYFOB = "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYFOB";
    public static final String PIN_TYPE_KEYPAD = "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_KEYPAD";
    public static final String PIN_TYPE_PINS = "dk.prirevel.danalock.wiz.accessories.PIN_TYPE_PINS";
    /**
     * Intent extra keys read in onCreate and setUpUIForCreateNewPIN; EXTRA_PIN_FROMDATE holds
     * seconds, and EXTRA_PIN_DURATION is counted in the unit named by EXTRA_PIN_DURATION_TYPE (0
     * minutes, 32 hours, 64 days).
     */
    public static final String EXTRA_PIN_CODE = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_CODE";
    public static final String EXTRA_PIN_ANNOTATION = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ANNOTATION";
    public static final String EXTRA_PIN_INDEX = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_INDEX";
    public static final String EXTRA_PIN_TYPE = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_TYPE";
    public static final String EXTRA_PIN_FROMDATE = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_FROMDATE";
    public static final String EXTRA_PIN_DURATION = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_DURATION";
    public static final String EXTRA_PIN_DURATION_TYPE = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_DURATION_TYPE";
    public static final String EXTRA_PIN_WEEK = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_WEEK";
    public static final String EXTRA_PIN_ACCESSORIES = "dk.prirevel.danalock.wiz.accessories.EXTRA_PIN_ACCESSORIES";

    private String mPinType;
    private String mAnnotation;
    /**
     * Slot index of the PIN; onCreate overwrites it from EXTRA_PIN_INDEX, and it is shown as the
     * "N :" offset text that the save flow later parses back.
     */
    private int mEditPin = -1;
    /**
     * Accessories value forwarded to the server by setSchedule; stays 0 unless the extra is given.
     */
    private int mAccessories = 0;
    /**
     * Temporary-guest range in epoch milliseconds from the date pickers; 0 means not chosen, which
     * getDurationType and yearStart test for.
     */
    private long mFromInMillis = 0, mToInMillis = 0;
    /**
     * Daily window as "HH:mm" text for display only; the payload uses mHhMmFrom_minutes and
     * mHhMmTo_minutes instead.
     */
    private String mHhMmFrom = null, mHhMmTo = null;

    private TextView mTitleText;

    /**
     * Scratch calendar shared by every picker and by the extras decoding; each picker opens at its
     * current value and writes back into it, which is why the mode methods reset it to now.
     */
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Progress dialog created by showDialog and dismissed by stopDialog; null until a save reaches
     * the server step.
     */
    ProgressDialog dialog;

    /**
     * Shows the slot as "N :"; setSchedule and requestKeyFobApproval strip the colon, trim and
     * parse this text, so any other non-digit here makes the save fail as a NumberFormatException.
     */
    private TextView mPinCodeOffsetTextView;

    /**
     * Typed PIN; when it is empty the random hint is sent instead.
     */
    private EditText mPinCodeTextView;
    private Bundle bundle;
    /**
     * Key for the lock looked up by MAC; its getMac() is the address the save flow writes to.
     */
    private PLCIR mKey;
    private String mMac;
    private EditText mDailyFrom;
    private EditText mDailyTo;
    private EditText mDateFrom;
    private EditText mDateTo;

    /**
     * Values of inviteType, the access mode chosen by permanentAccess, recurrentAccess or
     * temporaryAccess.
     */
    private static final int PERMANENT_GUEST = 43;
    private static final int TEMPORARY_GUEST = 44;
    private static final int RECURRING_GUEST = 45;
    /**
     * Tags telling getDateTime which field a picker fills; they are only ever compared for
     * equality.
     */
    static final int DAILY_TIME_FROM = 21,
            DAILY_TIME_TO = 71,
            DATE_TIME_FROM = 27,
            DATE_TIME_TO = 12;
    /**
     * Underline views of the three mode tabs; hideOtherUnderlinesExcept hides all of them before
     * showing one.
     */
    private int[] underlineViews = {R.id.imgViewUnderlinePermanent,
            R.id.imgViewUnderlineRecurrent, R.id.imgViewUnderlineTemporary};
    /**
     * Current access mode; every payload getter below branches on it.
     */
    private int inviteType;

    /**
     * Reads the extras and chooses the flow: an existing fob PIN goes straight to approval, while
     * a new fob PIN and every other type get the schedule form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad);
        mTitleText = (TextView)findViewById(R.id.titleText);

        mPinCodeTextView = ((EditText) findViewById(R.id.editTextPinCode));
        mPinCodeOffsetTextView = ((TextView) findViewById(R.id.editTextPINIndexOffset));
        // All setup below needs the extras; without them the form gets no hint and no picker
        // listeners.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            mMac = bundle.getString("extra_mac_address");
            mKey = KeyManager.getInstance().getKnownKey(mMac, this);
            mPinType = bundle.getString(EXTRA_PIN_TYPE);
            // Bundle.getInt returns 0 when the extra is missing, which replaces the -1 initial
            // value.
            mEditPin = bundle.getInt(EXTRA_PIN_INDEX);
            mAccessories = bundle.getInt(EXTRA_PIN_ACCESSORIES, 0);

            // The hint is set before any branch because getPINFromEitherHintOrValue falls back to
            // it and the fob edit path reads the PIN at once.
            setRandomPinHint();
            // custom actions based on fob/pad
            if (PIN_TYPE_KEYFOB.equals(mPinType)) {
                PCDebug.d("onCreate Fob");
                showKeyfobPinView();
                ((TextView) findViewById(R.id.textDescriptionDefinePIN)).setText(R.string.choose_pin_for_fob);
                mAnnotation = getString(R.string.fob_new_annotation);
                mPinCodeOffsetTextView.setText(mEditPin + " :");

                String PIN = bundle.getString(EXTRA_PIN_CODE);
                // Editing an existing fob PIN skips the form and requests fob approval with a
                // schedule built from the current fields.
                if(PIN != null) {
                    mPinCodeTextView.setText(PIN);
                    PCDebug.d("bobbob, FOB edit PIN");
                    mTitleText.setText(R.string.edit_user_codes);
                    PINScheduleResponse schedule = getPinScheduleFromBundle();
                    Accessories.requestKeyFobApproval(mMac, mPinCodeOffsetTextView, mPinCodeTextView, mAnnotation, schedule, this);
                } else {
                    // setUpUIForCreateNewPIN runs showKeypadPinView, which makes the SMS and share
                    // buttons visible, so they are hidden again afterwards for fobs.
                    setUpUIForCreateNewPIN();
                    findViewById(R.id.imgBtnSMS).setVisibility(View.INVISIBLE);
                    findViewById(R.id.imgBtnShare).setVisibility(View.INVISIBLE);
                }
            } else {
                PCDebug.d("onCreate NOT fob 1");
                setUpUIForCreateNewPIN();
            }
        }
    }

    /**
     * Builds the editable schedule form and, when EXTRA_PIN_FROMDATE is present, restores the
     * stored mode and times from the extras; it relies on bundle being non-null, which onCreate
     * checks first.
     */
    private void setUpUIForCreateNewPIN() {
        PCDebug.d("onCreate NOT fob 2");
        // Sets the keypad title, which the edit or create title below then replaces.
        showKeypadPinView();

        String PIN = bundle.getString(EXTRA_PIN_CODE);
        if(PIN != null) {
            mPinCodeTextView.setText(PIN);
            PCDebug.d("bobbob, !FOB edit PIN");
            mTitleText.setText(R.string.edit_user_codes);
        } else {
            PCDebug.d("bobbob, FOB/PIN create PIN");
            mTitleText.setText(R.string.title_create_user_code);
        }

        mAnnotation = bundle.getString(EXTRA_PIN_ANNOTATION);
        mPinCodeOffsetTextView.setText(mEditPin + " :");
        // Starts in permanent mode; the restore step at the end may switch to another mode.
        createGuest();

        mDailyFrom = (EditText) findViewById(R.id.editTextFrom2);
        mDailyTo = (EditText) findViewById(R.id.editTextTo2);
        // Each time field opens a picker instead of taking typed input; getDateTime decides
        // whether any dialog appears for the current mode.
        mDailyFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDateTime(DAILY_TIME_FROM);
            }
        });
        mDailyTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDateTime(DAILY_TIME_TO);
            }
        });

        mDateFrom = (EditText) findViewById(R.id.editTextFrom);
        mDateTo = (EditText) findViewById(R.id.editTextTo);
        mDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDateTime(DATE_TIME_FROM);
            }
        });
        mDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDateTime(DATE_TIME_TO);
            }
        });


        // -1 is the default for a missing extra, so any stored start, including 0, triggers the
        // restore.
        if(bundle.getLong(EXTRA_PIN_FROMDATE, -1) >= 0) {
            long fromTimeSeconds = bundle.getLong(EXTRA_PIN_FROMDATE);
            int durationType = bundle.getInt(EXTRA_PIN_DURATION_TYPE);
            // Converts the stored duration to minutes: type 32 multiplies by 60 and type 64 by
            // 1440, e.g. 3 with type 64 gives 4320; any other type leaves 0.
            long durationMinutes = 0;
            if(durationType == 0) {
                durationMinutes = bundle.getInt(EXTRA_PIN_DURATION);
            } else if(durationType == 32) {
                durationMinutes = bundle.getInt(EXTRA_PIN_DURATION) * 60;
            } else if(durationType == 64) {
                durationMinutes = bundle.getInt(EXTRA_PIN_DURATION) * 60 * 24;
            }
            int week = bundle.getInt(EXTRA_PIN_WEEK);

            // 65535 minutes marks permanent access, the value a permanent PIN produces, since
            // duration() sends [0xff, 0xff] with type 0 and getDuration() rejoins that to 65535.
            if(durationMinutes == 0xffff) {
                permanentAccess(null);
            } else if(fromTimeSeconds < 60 * 24 * 60 || week > 0) {
                recurrentAccess(null);
                // Seconds since midnight become minutes, e.g. 30600 gives 510, shown as 08:30;
                // with a 120-minute duration the end is 630, shown as 10:30.
                mHhMmFrom_minutes = (int) (fromTimeSeconds / 60.0f);
                myCalendar.set(Calendar.HOUR_OF_DAY, mHhMmFrom_minutes / 60);
                myCalendar.set(Calendar.MINUTE, mHhMmFrom_minutes % 60);
                mHhMmFrom = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
                mDailyFrom.setText(mHhMmFrom);
                mHhMmTo_minutes = mHhMmFrom_minutes + (int)durationMinutes;
                myCalendar.set(Calendar.HOUR_OF_DAY, mHhMmTo_minutes / 60);
                myCalendar.set(Calendar.MINUTE, mHhMmTo_minutes % 60);
                mHhMmTo = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
                mDailyTo.setText(mHhMmTo);
                // Bit i of week checks the i-th child of llWeekDays, e.g. week 5 checks children 0
                // and 2; this is the reverse of getWeekdaysAsBitArray.
                for(int i=0;i<((ViewGroup) findViewById(R.id.llWeekDays)).getChildCount();i++) {
                    if((1 << i & week) > 0) {
                        ((CheckBox)((ViewGroup) findViewById(R.id.llWeekDays)).getChildAt(i)).setChecked(true);
                        ((CheckBox)((ViewGroup) findViewById(R.id.llWeekDays)).getChildAt(i)).setTextColor(getResources().getColor(R.color.Ablack));
                    }
                }
            } else {
                temporaryAccess(null);
                // Temporary entries store Unix seconds; the end is start plus duration, e.g. 1440
                // minutes ends exactly one day later.
                mFromInMillis = fromTimeSeconds * 1000L;
                myCalendar.setTimeInMillis(mFromInMillis);
                mDateFrom.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
                mToInMillis = mFromInMillis + durationMinutes * 60 * 1000;
                myCalendar.setTimeInMillis(mToInMillis);
                mDateTo.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
            }
        }
    }

    // the hint is used as the PIN when none is typed in
    private void setRandomPinHint() {
        // Eight independent digits 0 to 9, so leading zeros can occur and the hint always passes
        // the 4 to 8 length check.
        SecureRandom random = new SecureRandom();
        String randomPin = "";
        for(int i=0; i<8; i++) {
            randomPin += random.nextInt(10);
        }
        mPinCodeTextView.setHint(randomPin);
    }

    /**
     * Reveals the guest schedule section and makes permanent access the default mode.
     */
    private void createGuest() {

        findViewById(R.id.guestTimeId).setVisibility(View.VISIBLE);
        PCDebug.d("create guest");
        findViewById(R.id.llGuestSettings).setVisibility(View.VISIBLE);
        permanentAccess(null);
    }

    /**
     * Its View argument is unused, so code can call it with null just to select the mode.
     */
    public void permanentAccess(View v) {
        hideOtherUnderlinesExcept(R.id.imgViewUnderlinePermanent);
        PCDebug.d("permanentAccess");
        // Hides every schedule input, so a permanent PIN carries no dates, weekdays or times.
        findViewById(R.id.llWeekDays).setVisibility(View.GONE);
        findViewById(R.id.llFromDate).setVisibility(View.GONE);
        findViewById(R.id.llToAndFromDatetimes).setVisibility(View.GONE);
        findViewById(R.id.llFromDate).setVisibility(View.GONE);
        findViewById(R.id.imageView12).setVisibility(View.GONE);
        inviteType = PERMANENT_GUEST;
    }

    public void recurrentAccess(View v) {
        // Resets the shared calendar to now so the pickers open at the current date and time.
        myCalendar.setTime(Calendar.getInstance().getTime());
        hideOtherUnderlinesExcept(R.id.imgViewUnderlineRecurrent);
        PCDebug.d("ShareLock, recurrentAccess");
        findViewById(R.id.llWeekDays).setVisibility(View.VISIBLE);
        findViewById(R.id.llToAndFromDatetimes).setVisibility(View.GONE);
        findViewById(R.id.llFromDate).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView12).setVisibility(View.VISIBLE);
        inviteType = RECURRING_GUEST;
    }

    /**
     * Shows only the chosen tab's underline; the show step must follow the loop because the chosen
     * id is also in underlineViews and would be hidden again.
     */
    private void hideOtherUnderlinesExcept(int unhideView) {
        for(int hideViewId : underlineViews) {
            View hv = findViewById(hideViewId);
            if(hv != null) {
                hv.setVisibility(View.INVISIBLE);
            } else {
                PCDebug.e("Diz shoud no happenz");
            }
        }
        findViewById(unhideView).setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the date-range inputs, after resetting the shared calendar to now so the date
     * picker opens on today.
     */
    public void temporaryAccess(View v) {
        myCalendar.setTime(Calendar.getInstance().getTime());
        hideOtherUnderlinesExcept(R.id.imgViewUnderlineTemporary);
        PCDebug.d("temporaryAccess");
        findViewById(R.id.llWeekDays).setVisibility(View.GONE);
        findViewById(R.id.llFromDate).setVisibility(View.GONE);
        findViewById(R.id.llToAndFromDatetimes).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView12).setVisibility(View.VISIBLE);
        inviteType = TEMPORARY_GUEST;
    }

    /**
     * Fob PINs can only be saved, so the SMS and share buttons are hidden.
     */
    private void showKeyfobPinView() {
        PCDebug.d("show Fob pad|fob: " + mPinType + ", pinNo: " + mEditPin);
        findViewById(R.id.imgBtnSMS).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgBtnShare).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textViewSaveOrShare)).setText(R.string.save_pin_to_fob_text);
    }

    /**
     * Keypad PINs can be saved or shared, so both share buttons are shown.
     */
    private void showKeypadPinView() {
        PCDebug.d("set Pin, pad|fob: " + mPinType + ", pinNo: " + mEditPin);
        mTitleText.setText(R.string.title_keypad_pin);
        findViewById(R.id.imgBtnSMS).setVisibility(View.VISIBLE);
        findViewById(R.id.imgBtnShare).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewSaveOrShare)).setText(R.string.save_or_share_pin_text);
    }

    /**
     * Builds a 24-hour time picker and a date picker from myCalendar's current value, then shows
     * one by mode: recurring picks by the input tag, temporary always shows the date picker, and
     * permanent shows nothing.
     */
    private void getDateTime(final int input) {

        PCDebug.d("DatePicker, first: " + new SimpleDateFormat("MM/dd/yy - HH:mm", Locale.getDefault()).format(myCalendar.getTime()));
        TimePickerDialog.OnTimeSetListener time_listener;
        time_listener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Also stores minutes since midnight for the payload, e.g. 14:45 gives 885.
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                if (input == DAILY_TIME_TO) {
                    mHhMmTo = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
                    mDailyTo.setText(mHhMmTo);
                    mHhMmTo_minutes = hourOfDay * 60 + minute;
                }
                else if (input == DAILY_TIME_FROM) {
                    mHhMmFrom = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
                    mDailyFrom.setText(mHhMmFrom);
                    mHhMmFrom_minutes = hourOfDay * 60 + minute;
                }
            }
        };
        final TimePickerDialog tpd = new TimePickerDialog(this, time_listener, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true);
        final DatePickerDialog dateDialog;

        DatePickerDialog.OnDateSetListener date_listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, years);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // End dates are pushed to 23:59 and start dates to 00:00, so picking the same day
                // for both yields a 1439-minute range.
                if (input == DATE_TIME_TO) {
                    myCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    myCalendar.set(Calendar.MINUTE, 59);
                    mDateTo.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
                    mToInMillis = myCalendar.getTimeInMillis();
                }
                else if (input == DATE_TIME_FROM) {
                    myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    myCalendar.set(Calendar.MINUTE, 0);
                    mDateFrom.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
                    mFromInMillis = myCalendar.getTimeInMillis();
                }
            }
        };

        dateDialog  = new DatePickerDialog(this, date_listener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        if (inviteType == RECURRING_GUEST) {
            if(input == DATE_TIME_FROM || input == DATE_TIME_TO) dateDialog.show();
            else if(input == DAILY_TIME_TO || input == DAILY_TIME_FROM) tpd.show();
        }
        else if (inviteType == TEMPORARY_GUEST) {
            dateDialog.show();
        }
    }

    /**
     * Only recolors the box; its checked state is read later by getWeekdaysAsBitArray.
     */
    public void weekDayClick(View v) { // checkbox
        PCDebug.d("weekday click");
        CheckBox cb = ((CheckBox) v);
        if (cb.isChecked()) {
            cb.setTextColor(getResources().getColor(R.color.Ablack));
        } else {
            cb.setTextColor(getResources().getColor(R.color.Amore_grey));
        }
    }

    /**
     * The share type must be set before the save flow, because the lock listener reads it only
     * after the lock has answered.
     */
    public void onClickBtnSavePin(View v) {
        mShareType = SHARE_NONE;
        saveApproveOrSetPinToLock();
    }

    /**
     * Validates the range, then asks for an annotation; pressing OK starts the lock write. Equal
     * start and end pass, and temporary mode with no dates chosen compares 0 with 0 and passes
     * too.
     */
    void saveApproveOrSetPinToLock() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        if(inviteType == TEMPORARY_GUEST  && mToInMillis-mFromInMillis< 0 ||
           inviteType == RECURRING_GUEST && mHhMmTo_minutes-mHhMmFrom_minutes < 0) {
            ab.setTitle(R.string.dialog_title_time_error);
            ab.setMessage(R.string.pin_time_error_negative);
            ab.setPositiveButton(R.string.dialog_okay,  null);
        } else {

            ab.setTitle(R.string.annotate_pin_and_save);
            final EditText etAnot = new EditText(this);
            // Falls back to the intent annotation, then to "PIN " plus the offset text without its
            // colon, e.g. "3 :" gives "PIN 3 " with a trailing space.
            if(mAnnotation == null ||mAnnotation.isEmpty()) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    mAnnotation = bundle.getString(EXTRA_PIN_ANNOTATION);
                }
                if (mAnnotation == null ||mAnnotation.isEmpty()) {
                    mAnnotation = "PIN " + mPinCodeOffsetTextView.getText().toString().replace(":", "");
                }
            }
            etAnot.setText(mAnnotation);
            ab.setView(etAnot);
            ab.setPositiveButton(
                    R.string.dialog_okay,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            mAnnotation = etAnot.getText().toString();
                            PCDebug.d("annotation: " + mAnnotation);
                            // The lock address comes from the stored key rather than mMac and is
                            // used for both the lock write and the server record.
                            Schedule.setSchedule(mKey.getMac(),
                                    mPinCodeOffsetTextView, mPinCodeTextView,
                                    mAnnotation, mAccessories, KeypadActivity.this);

                        }
                    });
        }

        ab.create();
        ab.show();
    }

    /**
     * Builds a response object from the current fields: slot index, typed or hinted PIN,
     * annotation, MAC and the string "1".
     */
    private PINScheduleResponse getPinScheduleFromBundle() {
        return PINScheduleResponse.newInstance(mEditPin,
                getPINFromEitherHintOrValue(mPinCodeTextView),
                mAnnotation, mMac, "1");
    }

    /**
     * Shares the PIN by SMS once the lock has accepted it.
     */
    public void onClickBtnSharePinSms(View v) {
        mShareType = SHARE_SMS;
        saveApproveOrSetPinToLock();
    }

    /**
     * Shares the PIN through the system chooser once the lock has accepted it.
     */
    public void onClickBtnSharePinAndroid(View v) {
        mShareType = SHARE_ANDROID;
        saveApproveOrSetPinToLock();
    }

    /**
     * mShareType is static, so it is shared by all instances and keeps its value after this
     * activity closes; each button sets it before saving.
     */
    static final int SHARE_NONE = 0, SHARE_SMS = 1, SHARE_ANDROID = 2;
    static int mShareType = SHARE_NONE;

    /**
     * Spreads the PIN over the 10 digit slots of the payload, one parsed digit per character with
     * 0xee in unused slots, e.g. "1234" gives [1, 2, 3, 4] then six 0xee. A non-digit throws
     * NumberFormatException, which the callers catch; characters past the tenth are dropped.
     */
    private static int[] getIntArrayPinFromEditText(String nums) {
        int[] pin = new int[10];
        for (int i = 0; i < 10; i++) {
            PCDebug.d("i:-" + i + ", toInt:-" + ((i < nums.length()) ? "*" : "e") + "-");
            pin[i] = (i < nums.length()) ? Integer.parseInt(nums.substring(i, i + 1)) : 0xee;
        }
        return pin;
    }

    /**
     * Returns the typed text or, when that is empty, the hint set by setRandomPinHint.
     */
    private static String getPINFromEitherHintOrValue(EditText et) {
        PCDebug.d("hint length:-" + et.getHint().toString().length() + ", txt length:-" + et.getText().toString().length() + "-");
        String nums = et.getText().toString();
        if(nums.isEmpty()) {
            nums = et.getHint().toString();
        }
        return nums;
    }

    /**
     * Writes the PIN and schedule to the lock, then records them on the server once the lock
     * reports back.
     */
    private static class Schedule {

        public static void setSchedule(String mac, TextView etOffset,
                                       final EditText etPin, String annotation,
                                       int accessories, final KeypadActivity activity) {

            // The length check runs on the string that will really be sent, so an empty field is
            // judged by its 8-digit hint.
            final String pinStr = getPINFromEitherHintOrValue(etPin);
            int pinLen = pinStr.length();
            if((pinLen >= 4 && pinLen <= 8) || pinLen == 0)
                try {
                    int[] pin = getIntArrayPinFromEditText(pinStr);
                    PCDebug.d("Dude, len" + pin.length);
                    // Parses the slot from the "N :" label; a label that fails to parse lands in
                    // the same handler as a non-numeric PIN.
                    int offset = Integer.parseInt(etOffset.getText().toString().replace(":", "").trim());
                    // Reads the whole form state from the activity now; form changes after this
                    // point do not reach this save.
                    final MWMScheduleCalendar schedule = new MWMScheduleCalendar(activity, offset, pin);
                    PCDebug.d("\npayload:   y  m  d  w h+t m d0 d1          " + hexStringFromArray(schedule.getPayload()));

                    // The listener is registered before the write is started below, and it removes
                    // itself on disconnect or after handling the result.
                    MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
                        @Override
                        public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
                        }

                        @Override
                        public void opDisconnect(boolean wasError, MWMErrorMessage error) {
                            MWMFacade.getInstance().removeListener(this);
                        }

                        @Override
                        public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
                        }

                        @Override
                        public void lockRotationSensorReturned() {
                        }

                        @Override
                        public void zWaveRemoteReturned() {
                        }

                        @Override
                        public void communicationResultReceived(String[] pinInfo) {
                            // Runs after the lock has answered; the server record is built from
                            // the same schedule object that produced the lock payload, so both
                            // carry the same values.
                            RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                                    JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(activity)), activity);
                            String idu = UserManager.getInstance().getUsername(activity);
                            String idp = UserManager.getInstance().getPassword(activity);
                            String gcmId = GCMSetup.getGCMId(activity);
                            PINScheduleService service = restAdapter.create(PINScheduleService.class);
                            if(activity != null) activity.showDialog(activity.getString(R.string.dialog_saving_pin));
                            // The slot is sent both as index and as schedule_id, and the schedule
                            // fields are the decimal strings from MWMScheduleCalendar's getters.
                            service.savePin("pincode.savewithschedule",
                                    "Android-Ivory", idu, idp, gcmId, mac, annotation, pinStr, ""+offset,
                                    schedule.getFromDateUnixTimeStamp(), schedule.getWeekDays(), schedule.getDuration(),
                                    schedule.getDurationType(), "" + offset, "" + accessories, new Callback<JsonConverter.SimpleServerResult>() {
                                        @Override
                                        public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                                            PCDebug.d("awesome \\0/");
                                            // A fob PIN needs a further approval step after the
                                            // server save; a keypad PIN is done once the user
                                            // dismisses the message.
                                            if (PIN_TYPE_KEYFOB.equals(activity.mPinType)) {
                                                PINScheduleResponse schedule = activity.getPinScheduleFromBundle();
                                                Accessories.requestKeyFobApproval(activity.mMac,
                                                        activity.mPinCodeOffsetTextView, activity.mPinCodeTextView,
                                                        activity.mAnnotation, schedule, activity);
                                            } else {
                                                AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                                                ab.setMessage("PIN code saved to lock.");
                                                ab.setPositiveButton(R.string.dialog_okay,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialogInterface,
                                                                    int i) {
                                                                activity.stopDialog();
                                                                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                                                                activity.finish();
                                                            }
                                                        });
                                                ab.create();
                                                ab.show();
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            activity.stopDialog();
                                            PCDebug.d("bummer Dude :(");
                                            new RetrofitErrorHandling().doErrorHandling(error, activity);
                                        }
                                    }
                            );

                            // Sharing starts right after the request is queued, without waiting
                            // for the server's answer.
                            if (mShareType == SHARE_ANDROID) {
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "PIN: " + pinStr);
                                sendIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_invitation_via)));
                            } else if (mShareType == SHARE_SMS) {
                                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", pinStr));
                            }
                            // Removes itself so a later lock result is not handled a second time.
                            MWMFacade.getInstance().removeListener(this);
                        }
                    });
                    // Starts the lock write; the listener above carries the flow on from the
                    // lock's answer.
                    MWMFacade.getInstance().scheduleSetPin(mac, schedule.getPayload(), activity);
                } catch (NumberFormatException nfe) {
                    // Reached for a non-digit PIN character or an unparsable slot label.
                    etPin.setError(activity.getString(R.string.error_pin_numeric));
                    nfe.printStackTrace();
                }
            else {
                // A typed PIN shorter than 4 or longer than 8 digits is rejected here, before
                // anything is sent.
                etPin.setError(activity.getString(R.string.error_pin_length));
            }
        }
    }

    /**
     * Asks the lock to approve a fob PIN, then records it on the server using the schedule held in
     * the given response object.
     */
    private static class Accessories {
        public static void requestKeyFobApproval(String mac, TextView etOffset, final EditText etPin,
                                                 final String annotation, final PINScheduleResponse schedule,
                                                 final KeypadActivity activity) {

            final String pinStr = getPINFromEitherHintOrValue(etPin);

            if ((pinStr.length() >= 4 && pinStr.length() <= 8) || pinStr.length() == 0)
                try {
                    final int[] pin = getIntArrayPinFromEditText(pinStr);
                    PCDebug.d("bob, len " + pin.length);
                    int offset = Integer.parseInt(etOffset.getText().toString().replace(":", "").trim());
                    // Same listener pattern as setSchedule, except that this one removes itself
                    // first when the result arrives.
                    MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

                        @Override
                        public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
                        }

                        @Override
                        public void opDisconnect(boolean wasError, MWMErrorMessage error) {
                            MWMFacade.getInstance().removeListener(this);
                        }

                        @Override
                        public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
                        }

                        @Override
                        public void lockRotationSensorReturned() {
                        }

                        @Override
                        public void zWaveRemoteReturned() {
                        }

                        @Override
                        public void communicationResultReceived(String[] pinInfo) {
                            MWMFacade.getInstance().removeListener(this);

                            RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                                    JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(activity)), activity);
                            String idu = UserManager.getInstance().getUsername(activity);
                            String idp = UserManager.getInstance().getPassword(activity);
                            String gcmId = GCMSetup.getGCMId(activity);
                            PINScheduleService service = restAdapter.create(PINScheduleService.class);

                            // The server fields come from the stored schedule rather than from the
                            // form, and accessories is sent as "1".
                            ScheduleForPIN sche = schedule.getPinschedule();
                            activity.showDialog(activity.getString(R.string.dialog_saving_pin));

                            service.savePin("pincode.savewithschedule",
                                    "Android-Ivory", idu, idp, gcmId, mac, annotation, pinStr, "" + offset,
                                    "" + sche.fromdate, "" + sche.week, "" + sche.duration, "" + sche.duration_type, "" + offset,
                                    "1", new Callback<JsonConverter.SimpleServerResult>() {
                                        @Override
                                        public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                                            activity.stopDialog();
                                            PCDebug.d("awesome \\0/");
                                            activity.finish();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            activity.stopDialog();
                                            PCDebug.d("bummer Dude :(");
                                            activity.finish();
                                        }
                                    }
                            );

                            // The approval screen opens as soon as the request is queued, before
                            // the server answers.
                            activity.startActivity(new Intent(activity, InfoRequestApprovalActivity.class)
                                    .putExtra(EXTRA_PIN_TYPE, PIN_TYPE_KEYFOB)
                            );
                            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
                        }
                    });
                    // Sends the slot and the 10-slot digit array to the lock for fob approval.
                    MWMFacade.getInstance().requestKeyFobApproval(mac, offset, pin, activity);
                } catch (NumberFormatException nfe) {
                    etPin.setError(activity.getString(R.string.error_pin_numeric));
                    nfe.printStackTrace();
                }
            else
                etPin.setError(activity.getString(R.string.error_pin_length));
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it, and skips the dialog when the
     * activity is already finishing.
     */
    private void showDialog(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // The fourth argument is the indeterminate flag; this overload makes the
                    // dialog not cancelable, so it stays until stopDialog dismisses it.
                    dialog = ProgressDialog.show(KeypadActivity.this, "", info, false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                }
            }
        });
    }

    /**
     * dialog is null until showDialog has run, and only a showing dialog is dismissed.
     */
    private void stopDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * Takes the schedule from the activity's form in one pass and turns it into the lock payload
     * plus the string fields for the server.
     */
    public static class MWMScheduleCalendar {
        long mFromTime;
        /**
         * Duration as two bytes, high byte first, in the unit given by durationType.
         */
        int[] duration;
        int[] payload;
        int durationType;
        int wd;

        public MWMScheduleCalendar(KeypadActivity activity, int offset, int[] pin) {
            // Call order matters: getDurationType may move mFromInMillis to now minus 10 seconds,
            // which duration() and yearStart() must then see; yearStart() also sets activity.cal,
            // read by the month, day, hour and minute getters for temporary guests, and Java
            // evaluates the arguments left to right.
            wd = activity.weekDays();
            durationType = activity.getDurationType();
            duration = activity.duration(durationType);
            // Slot 5 adds the duration type to the start hour, e.g. hour 8 with type 32 gives 40,
            // and a whole-day recurring window gives 31 + 0.
            payload = getSetSceduleUserPinPayload(offset,
                    activity.yearStart(), activity.monthStart(), activity.dayOfMonthStart(), wd,
                    activity.hourStart() + durationType,
                    activity.minuteStart(), duration,
                    activity.reportsToFollow(), activity.numOfCmdToFollow(), activity.cmdLength(),
                    activity.userPinClass(), activity.userPinCmd(), offset, pin);

            // cal is only assigned by yearStart() for temporary guests. When it is null, the from
            // time is seconds since midnight, e.g. 08:30 gives (8*60+30)*60 = 30600, and 0 when
            // hourStart() gives 31 (no start hour). The field keeps its value across saves once it
            // has been set.
            if (activity.cal == null) {
                mFromTime = activity.hourStart() == 31 ? 0 : (activity.hourStart() * 60 + activity.minuteStart()) * 60;
                PCDebug.d("FromDate: call==null, fromTimeInMinutes: " + activity.mHhMmFrom_minutes);
            } else {
                PCDebug.d("FromDate: cal!=null, cal: " + activity.cal.getTimeInMillis()/1000);
                mFromTime = activity.cal.getTimeInMillis() / 1000;
            }
        }

        int[] getPayload() {
            return payload;
        }

        /**
         * Lays out the 27 slots: schedule values at 0 to 8, the fixed values from reportsToFollow
         * through userPinCmd at 9 to 13, the slot again at 14 and the 10 PIN digits at 15 to 24;
         * slots 25 and 26 stay 0.
         */
        private int[] getSetSceduleUserPinPayload(int scheduleID, int y, int m, int d, int wd, int typeDur, int min,
                                                  int[] duration, int reportsToFollow, int numOfCmdToFollow, int cmdLen, int pCls, int pCmd, int offset, int[] pin) {
            int[] payload = new int[27];
            payload[0] = scheduleID; // schedule ID  0
            payload[1] = y; // start year           1
            payload[2] = m; // start month          2
            payload[3] = d; // start day of month   3
            payload[4] = wd; // weekdays             4
            payload[5] = typeDur; // hr dur type     5
            payload[6] = min; // min start          6
            payload[7] = duration[0]; // duration           7
            payload[8] = duration[1]; // duration           8
            payload[9] = reportsToFollow; // reports to follow  9
            payload[10] = numOfCmdToFollow; // number of cmds to follow 10
            payload[11] = cmdLen; // command length     11
            payload[12] = pCls; // command class      12
            payload[13] = pCmd; // command            13
            payload[14] = offset; // PIN offset         14
            // Needs pin to hold at least 10 entries, which getIntArrayPinFromEditText always
            // provides.
            System.arraycopy(pin, 0, payload, 15, 10);
            return payload;
        }

        public String getWeekDays() {
            return "" + wd;
        }

        public String getFromDateUnixTimeStamp() {
            return "" + mFromTime;
        }

        /**
         * Rejoins the two bytes, e.g. [0x10, 0xDF] gives 4319 and [0xff, 0xff] gives 65535.
         */
        public String getDuration() {
            return "" + ((duration[0] << 8) + duration[1]);
        }

        public String getDurationType() {
            return "" + durationType;
        }
    }

    /**
     * Logs the decoded weekday bits and duration, and returns slots 1 to 8 as two-digit hex
     * separated by spaces, e.g. 5 becomes "05 "; slot 0 and slots from 9 on are skipped. Its only
     * use is a debug log in setSchedule.
     */
    private static String hexStringFromArray(int[] payload) {
        int[] week = new int[7];
        for (int i = 0; i < week.length; i++)
            week[i] = (payload[4] & (1 << i)) > 0 ? 1 : 0;
        PCDebug.d("week: " + Arrays.toString(week));
        PCDebug.d("durationType: " + ((payload[5] < 32) ? "minutes" : (payload[5] == 32) ? "hours"
                : (payload[5] > 64) ? "days" : "?"));
        PCDebug.d("duration " + ((payload[7]<<8) + payload[8]));
        String retStr = "";
        int j = 0;
        for (int i : payload) {
            if (j > 0 && j < 9) {
                // Splitting into high and low nibbles keeps two digits for values below 16.
                final int b0 = i >> 4;
                final int b1 = i & 0xf;
                retStr += Integer.toHexString(b0) + Integer.toHexString(b1) + " ";
            }
            j++;
        }
        return retStr;
    }

    /**
     * userPinCmd, userPinClass, cmdLength, numOfCmdToFollow and reportsToFollow return fixed
     * values that fill payload slots 13 down to 9.
     */
    private int userPinCmd() {
        return 1;
    }

    private int userPinClass() {
        return 2;
    }

    private int cmdLength() {
        return 11;
    }

    private int numOfCmdToFollow() {
        return 1;
    }

    private int reportsToFollow() {
        return 1;
    }

    /**
     * Returns the duration in the unit chosen by getDurationType, as two bytes with the high byte
     * first. Recurring uses the daily window, e.g. 08:30 to 10:30 gives 120 as [0, 120]; temporary
     * uses the date range, e.g. 4319 minutes gives [0x10, 0xDF], and type 32 divides by 60 so
     * 144000 minutes gives 2400 hours as [0x09, 0x60]. A permanent guest keeps 0, and any value
     * not above 0 becomes [0xff, 0xff].
     */
    private int[] duration(int durationtype) {

        long duration = 0;
        if (inviteType ==  RECURRING_GUEST) {
            duration = mHhMmTo_minutes - mHhMmFrom_minutes;
            PCDebug.d("from: " + mHhMmFrom_minutes + " to: " + mHhMmTo_minutes + " duration: " + duration);
        } else if (inviteType ==  TEMPORARY_GUEST) {
            duration = (mToInMillis - mFromInMillis) / 1000 / 60;
        }
        if (durationtype == 32) { // hours
            duration = duration / 60;
            PCDebug.d("duration in hours: " + duration);
        } else if (durationtype == 64) { // days
            duration = duration / 60 / 24;
            PCDebug.d("duration in days: " + duration);
        }  else if (durationtype == 0) { // minutes
            PCDebug.d("duration in minutes: " + duration);
        } else duration = 0xffff; //permanent
        int[] item = new int[2];
        // Only the low 16 bits of the duration are kept.
        item[0] = duration > 0 ? (int) ((duration >> 8) & 0xff) : 0xff;
        item[1] = duration > 0 ? (int) (duration & 0xff) : 0xff;

        PCDebug.d("duration [" + item[0] + ", " + item[1] + "]");
        return item;
    }


    int mDuration;
    /**
     * Daily window in minutes since midnight; the defaults 0 and 1439 (00:00 to 23:59) are treated
     * as a whole day by hourStart and minuteStart.
     */
    int mHhMmFrom_minutes = 0, mHhMmTo_minutes = 60 * 24 - 1;
    /**
     * Start-date calendar, assigned only by yearStart for temporary guests and read by the other
     * start getters and by MWMScheduleCalendar.
     */
    Calendar cal;

    /**
     * Start minute for slot 6: the from minute of a recurring window, the start calendar's minute
     * for a temporary guest (0 when the date picker set it), and 63 for a whole-day window or a
     * permanent guest.
     */
    private int minuteStart() {
        if (inviteType ==  RECURRING_GUEST) {
            if(mHhMmFrom_minutes == 0 && mHhMmTo_minutes == 60 * 24 - 1) {
                PCDebug.d("minutes start: 63");
                return 63;
            }
            PCDebug.d("minutes start: " + mHhMmFrom_minutes % 60);
            return mHhMmFrom_minutes % 60;

        } else if (inviteType ==  TEMPORARY_GUEST) {
            PCDebug.d("minutes start: " + cal.get(Calendar.MINUTE));
            return cal.get(Calendar.MINUTE);
        }
        PCDebug.d("minutes start: 3f = 63");
        return 63;
    }

    /**
     * Chooses the smallest unit that fits: 0 (minutes) for permanent, for a positive recurring
     * window and for ranges up to 65535 minutes, 32 (hours) above that, and 64 (days) once the
     * hour count reaches 65535. Example: 100 days is 144000 minutes, over the limit, giving 2400
     * hours and type 32.
     */
    private int getDurationType() {
        mDuration = 0xffff;
        int durationType = 0;
        // Permanent keeps type 0; duration() then sends [0xff, 0xff] because its duration stays 0.
        if (inviteType ==  PERMANENT_GUEST) { // Permanent
            durationType = 0x0;
        }
        else if (inviteType ==  RECURRING_GUEST && mHhMmTo_minutes-mHhMmFrom_minutes > 0) { // Recurring
            mDuration = (int) Math.min((mHhMmTo_minutes - mHhMmFrom_minutes) / 60,
                    0xffff);
            durationType = 0x0;
        }
        else { // temporary, or recurring without a positive time range
            PCDebug.d("from: " + mFromInMillis/60000 + ", to " + mToInMillis/60000 + ", diff " + ((mToInMillis-mFromInMillis)/60000));
            // If a date is set but the start is missing or after the end, the start becomes now
            // minus 10 seconds; MWMScheduleCalendar's later getter calls read this new value.
            if((mToInMillis != 0 || mFromInMillis != 0) // a time is set
                    && (mToInMillis-mFromInMillis < 0 || mFromInMillis <= 0)) { // negative difference or no start
                mFromInMillis = Calendar.getInstance().getTimeInMillis() - 10000; // now - 10 seconds
            }
            PCDebug.d("from: " + mFromInMillis/60000);
            // Whole minutes between start and end; a range of 0 or less keeps type 0.
            long duration = (mToInMillis - mFromInMillis) / 1000 / 60;
            if(duration > 0)  {
                if (duration <= 0xffff) {
                    durationType = 0x0;
                    mDuration = (int) duration;
                }
                else {
                    duration = duration/60; //hours
                    if(duration < 0xffff) {
                        durationType = 32;
                    }
                    else {
                        duration = duration /24 ; //days
                        if(duration < 0xffff) {
                            durationType = 64;
                        }
                    }
                }
            }
        }
        return durationType;
    }

    /**
     * Start hour for slot 5 before the type is added: the from hour of a recurring window, the
     * start calendar's hour for a temporary guest, and 31 for a whole-day window or a permanent
     * guest.
     */
    private int hourStart() {
        if (inviteType ==  RECURRING_GUEST) {
            if(mHhMmFrom_minutes == 0 && mHhMmTo_minutes == 60 * 24 - 1)
                return 31;
            PCDebug.d("hour start: " + (mHhMmFrom_minutes / 60));
            return (mHhMmFrom_minutes / 60);
        }
        else if (inviteType ==  TEMPORARY_GUEST) {
            PCDebug.d("hour start: " + cal.get(Calendar.HOUR_OF_DAY));
            return cal.get(Calendar.HOUR_OF_DAY);
        }
        else return 31;
    }

    private int weekDays() {
        return getWeekdaysAsBitArray();
    }

    /**
     * Adds bit i for each checked i-th child of llWeekDays, e.g. the first and third checked give
     * 5; every child must be a CheckBox. Other modes give 0.
     */
    private int getWeekdaysAsBitArray() {
        int res = 0;
        if (inviteType ==  RECURRING_GUEST) {
            ViewGroup g = (ViewGroup) findViewById(R.id.llWeekDays);
            for (int i = 0; i < g.getChildCount(); i++) {
                CheckBox cb = (CheckBox) g.getChildAt(i);
                if (cb.isChecked()) {
                    res += 1 << i;
                }
            }
        }
        return res;
    }

    /**
     * Day of month from cal for a temporary guest with a chosen start, otherwise 0; cal must
     * already be set by yearStart.
     */
    private int dayOfMonthStart() {
        if (inviteType ==  TEMPORARY_GUEST) {
            if(mFromInMillis > 0) {
                PCDebug.d("dayOfTheMonth start: " + cal.get(Calendar.DAY_OF_MONTH));
                return cal.get(Calendar.DAY_OF_MONTH);
            } else {
                return 0;
            }
        }
        else {
            PCDebug.d("dayOfTheMonth start: 00 ");
            return 0;
        }
    }

    /**
     * Calendar.MONTH is zero-based, so 1 is added to give months 1 to 12; 0 when no temporary
     * start is chosen.
     */
    private int monthStart() {
        if (inviteType ==  TEMPORARY_GUEST) {
            if(mFromInMillis > 0) {
                PCDebug.d("month start: " +(cal.get(Calendar.MONTH) + 1));
                return cal.get(Calendar.MONTH) + 1;
            } else {
                return 0;
            }
        }
        else {
            PCDebug.d("month start: 00");
            return 0;
        }
    }

    /**
     * Only this getter assigns cal, a fresh one on each call for temporary guests, so it must run
     * before the other start getters. The year goes out as two digits, e.g. a year ending in 31
     * gives 31; with no start chosen, or outside temporary mode, 0xff is returned.
     */
    private int yearStart() {
        int retYear;
        if (inviteType ==  TEMPORARY_GUEST) {
            cal = Calendar.getInstance();
            if(mFromInMillis == 0) {
                retYear = 0xff;
            } else {
                cal.setTimeInMillis(mFromInMillis);
                retYear = cal.get(Calendar.YEAR) % 100;
            }
            PCDebug.d("year start: " + cal.get(Calendar.YEAR) + ", " + "year start % 100: " + cal.get(Calendar.YEAR) % 100 + ", retY: " + retYear);
            return retYear;
        }
        else
            return 0xff;
    }

    /**
     * Retrofit form-encoded POST calls on /index.php; the cmd field selects the server action and
     * each call answers asynchronously through its Callback.
     */
    public interface PINScheduleService {
        /**
         * Stores a PIN with its schedule; both save flows pass the slot as index and as
         * schedule_id, and the schedule values as decimal strings.
         */
        @FormUrlEncoded
        @POST("/index.php")
        void savePin(
                @Field("cmd") String cmd,
                @Field("User-Agent") String userAgent,
                @Field("idu") String idu,
                @Field("idp") String idp,
                @Field("and_pn_reg") String andPnReg,
                @Field("lock") String lock,
                @Field("alias") String alias,
                @Field("code") String code,
                @Field("index") String index,
                @Field("fromdate") String fromDate,
                @Field("week") String week,
                @Field("duration") String duration,
                @Field("duration_type") String durationType,
                @Field("schedule_id") String scheduleID,
                @Field("accessories") String accessories,
                Callback<JsonConverter.SimpleServerResult> simpleServerResult
        );

        /**
         * Requests the PINs stored for one lock, with the result parsed as a
         * PINScheduleServerResult.
         */
        @FormUrlEncoded
        @POST("/index.php")
        void getPins(
                @Field("cmd") String cmd,
                @Field("User-Agent") String userAgent,
                @Field("idu") String idu,
                @Field("idp") String idp,
                @Field("and_pn_reg") String andPnReg,
                @Field("lock") String lock,
                Callback<JsonConverter.PINScheduleServerResult> list
        );

        /**
         * Removes the PIN held at one slot of a lock.
         */
        @FormUrlEncoded
        @POST("/index.php")
        void deletePin(
                @Field("cmd") String cmd,
                @Field("User-Agent") String userAgent,
                @Field("idu") String idu,
                @Field("idp") String idp,
                @Field("and_pn_reg") String andPnReg,
                @Field("lock") String lock,
                @Field("index") String index, // the PIN offset
                Callback<JsonConverter.SimpleServerResult> simpleServerResult
        );
    }
}
