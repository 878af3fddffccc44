/*
 * Displays one lock key as a page of the key chain. The key is looked up by the MAC address in the
 * fragment arguments, and its page is redrawn whenever a caller pushes a new lock state. When no
 * key is found, the page shows an install prompt that opens the install guide. For a key outside
 * its valid window, updateLockState greys the page and fills in a valid-from date and a daily
 * period built from the key's link data; otherwise the state picks one of the show* layouts.
 * animate, stopAnimate and the delayed runnable share mAnimating, mAnim and aniStartTime to spin
 * the key ring for at least about 1.5 seconds.
 */
package dk.prirevel.danalock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.UtilAnimator;
import dk.prirevel.danalock.wiz.InstallGuideActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Key chain page showing a single lock key and its state.
 */
public class KeyChainKeyFragment2 extends Fragment {

    /**
     * Bundle keys written by getInstance(String, int, int) and read back in onCreate, so each pair
     * must use the same constant.
     */
    private static final String ARG_POSITION = "position_in_page_list";

    private static final String ARG_COUNT = "number_of_pages_in_list";

    private static final String ARG_MAC = "plcir_and_lock_mac_address";

    private int mNumOfKeysInKeyChain;

    private int mPosition;

    /**
     * Key found for mLockMacAddress, or null when the lookup finds none; null selects the install
     * prompt in onCreateView and makes updateLockState(int) do nothing.
     */
    private PLCIR mKey;

    private String mLockMacAddress;

    /**
     * The view references from here down are fetched again from originalView on each
     * updateFragmentViewWhenLockStateKnownOrNearby call, and the show* helpers rely on that lookup
     * having run first.
     */
    View autoUnlockIcon;

    /**
     * Root view inflated in onCreateView; every later child lookup goes through it, and it is null
     * until that method has run.
     */
    View originalView;

    ImageButton keyRingImage;

    ImageView keyholeImage;

    TextView lockStateTxt;

    TextView lockNameTxtNew;

    TextView lockNameTxtOld;

    TextView lockNameNew;

    TextView lockNameOld;

    /**
     * Set by animate and cleared by the delayed stop runnable or cancelAnimate; callers read it
     * through isAnimating.
     */
    boolean mAnimating = false;

    /**
     * Wall-clock milliseconds when animate last started; the stop runnable waits until 1500 ms
     * past this value.
     */
    long aniStartTime;

    /**
     * Rotation animation, created on the first animate call and reused by every later one.
     */
    private Animation mAnim;


    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static KeyChainKeyFragment2 getInstance(String mac, int position, int count) {
        // The page's MAC, index and count travel in the arguments Bundle, which Android keeps when
        // it recreates the fragment, and onCreate reads them back from there.
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        args.putString(ARG_MAC, mac);
        KeyChainKeyFragment2 f = new KeyChainKeyFragment2();
        f.setArguments(args);
        return f;
    }

    /**
     * With no arguments, onCreate leaves mKey null, so this instance always shows the install
     * prompt.
     */
    public static KeyChainKeyFragment2 getInstance() {
        return new KeyChainKeyFragment2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments!=null){
            mNumOfKeysInKeyChain = arguments.getInt(ARG_COUNT);
            mPosition = arguments.getInt(ARG_POSITION);
            mLockMacAddress = arguments.getString(ARG_MAC);
            
            // A MAC with no known key leaves mKey null, which onCreateView turns into the install
            // prompt.
            mKey = KeyManager.getInstance().getKnownKey(mLockMacAddress, getActivity());
            
            // initialize the new lockState
            if (mKey!=null) mKey.setLockState(KeysUtils.PLCIR_STATE_UNDEFINED); // lockState not known (initialize like this everytime)
        }
    }

    @SuppressLint("StringFormatInvalid")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// The install text is filled with the product name whether or not a key exists, since the
    	// default view may be shown.
    	View v = inflater.inflate(R.layout.keychain_fragment2, container, false);
        ((TextView) v.findViewById(R.id.defaultView_installText)).setText(getString(R.string.keychain_addLock, BuildFlavor.getProductName()));

        lockNameNew = ((TextView) v.findViewById(R.id.textKeyNameNew));
        lockNameOld = ((TextView) v.findViewById(R.id.textKeyNameOld));
        
        // Kept so later calls from outside onCreateView, such as BLE state updates, can still find
        // child views.
        originalView = v;

        // With no key, the main page is hidden and the default view opens the install guide,
        // started from this fragment with INSTALL_REQUEST_CODE so the result comes back through
        // the fragment.
        if (mKey==null){
            v.findViewById(R.id.keyChainMain).setVisibility(View.GONE);
            v.findViewById(R.id.keychainDefaultView).setVisibility(View.VISIBLE);
            v.findViewById(R.id.keychainDefaultView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), InstallGuideActivity.class);
                    startActivityForResult(i, KeyChainSettings.INSTALL_REQUEST_CODE);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);

                }
            });

        } else {
            lockNameNew.setText(mKey.getAlias());
            lockNameOld.setText(mKey.getAlias());

            // Draws with the key's stored state, which onCreate reset to undefined unless
            // updateLockState(int) has run since.
            updateFragmentViewWhenLockStateKnownOrNearby(mKey.getLockState());
        }

        return v;
    }


    /**
     * Redraws from a BLE advertisement. The isAdded check skips all work while the fragment is
     * detached, so getResources and the view lookups are never reached then.
     */
    public void updateLockState (KeysUtils.BLEAdvertiseData lockState, int viewPosition,int numberOfViews ){
        if(isAdded()) {

            // A positive getStart() or a negative getEnd() greys the page and shows when the key
            // can be used; any other key, including a null one, has the advertised state drawn
            // instead.
            if ((mKey != null && (mKey.getStart() > 0 || mKey.getEnd() < 0))) {
                PCDebug.d("key is not valid");
                ImageView keyRingImage = (ImageView) originalView.findViewById(R.id.imgBtnKeyRingGradient);
                ImageView keyholeImage = (ImageView) originalView.findViewById(R.id.imgBtnLatchUnLatch);
                TextView lockStateTxt = (TextView) originalView.findViewById(R.id.textLockState);

                keyRingImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_grey_out_off_range));
                keyholeImage.setImageDrawable(getResources().getDrawable(R.mipmap.light_grey_keyhole_unknown));
                lockStateTxt.setVisibility(View.GONE);

                // The period is shown when at least one of dailystart and dailyend is non-empty;
                // an empty side becomes "00:00" in getHHmmStringTime.
                if (null != mKey.getLink() && (!"".equals(mKey.getLink().dailystart) || !"".equals(mKey.getLink().dailyend))) {
                    String strOutDailyStart = getHHmmStringTime(mKey.getLink().dailystart, mKey.getLink().timezone);
                    String strOutDailyEnd = getHHmmStringTime(mKey.getLink().dailyend, mKey.getLink().timezone);
                    PCDebug.d("link not null, and dailyStart not empty, start:-" + strOutDailyStart + "-, end:-" + strOutDailyEnd + "-");
                    // Equal ends, for example both empty so both read "00:00", leave the period
                    // hidden.
                    if (! strOutDailyStart.equals(strOutDailyEnd)) {
                        TextView tvPeriod = (TextView) originalView.findViewById(R.id.textViewValidPeriod);
                        tvPeriod.setText(strOutDailyStart + " - " + strOutDailyEnd);
                        tvPeriod.setVisibility(View.VISIBLE);
                    }
                } else {
                    PCDebug.d("link null || dailyStart empty");
                }

                // Records that a weekday date was written, so the start-date branch and the
                // fallback below know whether to keep it or replace it.
                boolean hasWeekdaysArgs = false;
                Calendar validFromWeekdayDate = Calendar.getInstance();

                if (null != mKey.getLink() && ! "".equals(mKey.getLink().weekdays)) {
                    hasWeekdaysArgs = true;
                    originalView.findViewById(R.id.textViewValidFrom).setVisibility(View.VISIBLE);
                    TextView tvFrom = (TextView) originalView.findViewById(R.id.textViewValidFromDate);
                    List<String> allWeekdaysList = Arrays.asList("sun","mon","tue","wed","thu","fri","sat");
                    // E.g. "sun tue wed fri"
                    String[] selected_weekdays = mKey.getLink().weekdays.trim().split(" ");
                    int today = validFromWeekdayDate.get(Calendar.DAY_OF_WEEK);
                    int nextWweekday = today; // init to whatever
                    int difference = 0;
                    String sw = selected_weekdays[0];
                    int countOfDay = selected_weekdays.length;
                    PCDebug.d("count of days " + countOfDay);
                    // Walks the selected days from the last one back; each day not before today
                    // replaces sw, and the walk stops at the first day before today. The day
                    // number is the list index plus one, matching Calendar's Sunday = 1. For "sun
                    // tue wed fri" on a Wednesday (4), fri (5) and wed (4) are taken and tue (3)
                    // stops the walk, so sw is wed.
                    while (countOfDay > 0) {
                        if (today > allWeekdaysList.indexOf(selected_weekdays[countOfDay-1])+1) {
                            break;
                        }
                        sw = selected_weekdays[countOfDay-1];
                        countOfDay --;
                        PCDebug.d("count of days " + countOfDay);
                    }
                    nextWweekday = allWeekdaysList.indexOf(sw);
                    // Continuing the example, Wednesday gives 4 - 4 = 0, so today. On a Saturday
                    // (7), fri (5) stops the walk at once, sw stays sun, and 1 - 7 = -6 plus 7
                    // gives 1, which is tomorrow.
                    difference = (nextWweekday + 1) - today; // weekday is zero-based
                    if (difference < 0) {
                        difference += 7;
                    }
                    validFromWeekdayDate.add(Calendar.DATE, difference);
                    // Shows only the date, in month-day-year order, with no time of day.
                    tvFrom.setText(new SimpleDateFormat("MM-dd-yyyy").format(validFromWeekdayDate.getTime()));
                    tvFrom.setVisibility(View.VISIBLE);
                }

                // The start value is seconds since the epoch, and both empty and "0" count as no
                // start date; a non-numeric value makes parseLong throw NumberFormatException.
                if (null != mKey.getLink() && !"".equals(mKey.getLink().start) && !"0".equals(mKey.getLink().start)) {
                    originalView.findViewById(R.id.textViewValidFrom).setVisibility(View.VISIBLE);
                    TextView tvFrom = (TextView) originalView.findViewById(R.id.textViewValidFromDate);
                    Long fromDate = Long.parseLong(mKey.getLink().start); // in seconds
                    fromDate *= 1000L; // to milliseconds
                    // if weekDayPresent and startdate < weekdayDate, then take weekdayDate
                    if (hasWeekdaysArgs) {
                        long validFromWeekdayDateLong = validFromWeekdayDate.getTimeInMillis();
                        if (fromDate < validFromWeekdayDateLong) {
                            return; // "Valid From: weekday is more urgent that the startdate",
                        }
                    }
                    // Reached when there are no weekdays or the start date is not earlier than the
                    // weekday date, so it overwrites the weekday date in the same TextView.
                    tvFrom.setText(new SimpleDateFormat("MM-dd-yyyy").format(fromDate));
                    tvFrom.setVisibility(View.VISIBLE);
                    return;
                }
                if (hasWeekdaysArgs) {
                    return; // the weekday date stays shown
                }
                // Reached only when the link has neither weekdays nor a start date. It shows now plus
                // getStart() seconds: for example, getStart() of 86400 gives tomorrow's date.
                originalView.findViewById(R.id.textViewValidFrom).setVisibility(View.VISIBLE);
                TextView tvFrom = (TextView) originalView.findViewById(R.id.textViewValidFromDate);
                tvFrom.setText(new SimpleDateFormat("MM-dd-yyyy").format
                        (System.currentTimeMillis() + mKey.getStart() * 1000));
                tvFrom.setVisibility(View.VISIBLE);
            } else {
                // A valid key hides the validity fields that an earlier out-of-window call may
                // have made visible.
                originalView.findViewById(R.id.textViewValidFrom).setVisibility(View.INVISIBLE);
                originalView.findViewById(R.id.textViewValidFromDate).setVisibility(View.INVISIBLE);
                originalView.findViewById(R.id.textViewValidPeriod).setVisibility(View.INVISIBLE);

                int state = lockState.getLockState();
                updateFragmentViewWhenLockStateKnownOrNearby(state);
                // The force-open button appears only when the advertisement carries the
                // break-and-go-back flag and the state is unlatched; any other combination hides
                // it again.
                if (lockState.isBreakAndGoBack() && state == KeysUtils.PLCIR_STATE_UNLATCHED) {
                    originalView.findViewById(R.id.btnForceOpen).setVisibility(View.VISIBLE);
                } else {
                    originalView.findViewById(R.id.btnForceOpen).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reads an "HH:mm" wall time as today's date in the device time zone and returns that instant
     * as shown in the given zone. For example, with the device at UTC and a zone at UTC+1 on that
     * day, "08:30" becomes "09:30". Empty input counts as "00:00", and a value without ':' means
     * midnight.
     */
    private String getHHmmStringTime(String daily, String timezone) {
        String lTime = "00:00";
        if (!"".equals(daily)) lTime=daily;

        SimpleDateFormat sdf =  new SimpleDateFormat("HH:mm");

        Calendar date = Calendar.getInstance();

        TimeZone tzd = TimeZone.getDefault();
        // The loop below matches IDs case-insensitively against the available list, so a
        // differently cased spelling of a listed ID still resolves. Without a match, tzp keeps the
        // getTimeZone result, which for an unknown ID is GMT.
        TimeZone tzp = TimeZone.getTimeZone(timezone);

        boolean found = false;
        String tzKey = null;
        for (String tzId : TimeZone.getAvailableIDs()) {
            if (tzId.equalsIgnoreCase(timezone)) {
                found = true;
                tzKey = tzId;
                break;
            }
        }
        if (tzKey != null) {
            tzp = TimeZone.getTimeZone(tzKey);
            PCDebug.d(" Hello Found ID?: " + found + ", id: " + tzKey);
        }


        // Only hour and minute are replaced; seconds and milliseconds keep the current values, but
        // "HH:mm" never shows them. A non-numeric hour or minute makes parseInt throw.
        date.set(Calendar.HOUR_OF_DAY, lTime.contains(":") ? Integer.parseInt(lTime.split(":")[0]): 0);
        date.set(Calendar.MINUTE, lTime.contains(":") ? Integer.parseInt(lTime.split(":")[1]): 0);

        // The device-zone format here and the admin-zone format below only feed the debug log.
        sdf.setTimeZone(tzd);
        PCDebug.d("localeTime: " + sdf.format(date.getTime()) + ", " +
                        tzd.getID() + ", dst: " + millisToHours(tzd.getDSTSavings()) +
                        ", offset: " + millisToHours(tzd.getOffset(date.getTimeInMillis()))
        );

        sdf.setTimeZone(tzp);
        PCDebug.d("adminTime: " + sdf.format(date.getTime()) + ", " +
                        tzp.getID() + ", dst: " + millisToHours(tzp.getDSTSavings()) +
                        ", offset: " + millisToHours(tzp.getOffset(date.getTimeInMillis()))
        );

        // sdf still holds tzp from the second log step, so the returned text is in the link's time
        // zone.
        return sdf.format(date.getTime());
    }

    /**
     * Integer division truncates, so 5,400,000 ms (1.5 hours) gives 1, and a negative offset stays
     * negative.
     */
    long millisToHours(long timeMilis) {
        return timeMilis/1000/60/60;
    }


    /**
     * Stores the state on the key before redrawing, so the stored value and the view agree; with
     * no key nothing changes.
     */
    public void updateLockState(int state) {
        if (mKey !=null) {
            mKey.setLockState(state);
            updateFragmentViewWhenLockStateKnownOrNearby(state);
        }
    }


    /**
     * The guard means nothing is drawn before onCreateView has run or once the fragment has no
     * activity.
     */
    private void updateFragmentViewWhenLockStateKnownOrNearby(int state){

        if (originalView!=null && getActivity() != null) {

            keyRingImage = ((ImageButton) originalView.findViewById(R.id.imgBtnKeyRingGradient));
            lockStateTxt = (TextView) originalView.findViewById(R.id.textLockState);

            lockNameTxtNew = (TextView) originalView.findViewById(R.id.textKeyNameNew);
            lockNameTxtOld = (TextView) originalView.findViewById(R.id.textKeyNameOld);

            autoUnlockIcon = originalView.findViewById(R.id.imgvAutoUnlockIndicator);
            keyholeImage = ((ImageView) originalView.findViewById(R.id.imgBtnLatchUnLatch));

            // The remote icon is hidden first, so only the branches that call showRemote leave it
            // visible.
            hideRemote();

            // Keys whose MCU is not old get a single red or green keyhole for latched or
            // unlatched. A present but unknown state, or a remote-capable key, gets the coloured
            // two-keyhole layout, and anything else gets a grey single keyhole.
            if (mKey != null && !KeysUtils.oldMCU(mKey.getMcu())) {
                if (state == KeysUtils.PLCIR_STATE_LATCHED) {
                    showLock_ColoredRed();
                } else if (state == KeysUtils.PLCIR_STATE_UNLATCHED) {
                    showLock_ColoredGreen();
                } else if (state == KeysUtils.PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN) {
                    show100Lock_TwoKeyHole_Colored();
                } else if (mKey.canRemote()) {
                    show100Lock_TwoKeyHole_Colored();
                    showRemote();
                } else {
                    showLock_SingleKeyHole_Grey();
                }

            } else if (mKey != null) {
                if (state == KeysUtils.PLCIR_STATE_UNDEFINED) {
                    if (mKey.canRemote()) {
                        show100Lock_TwoKeyHole_Colored();
                        showRemote();
                    } else {
                        show100Lock_TwoKeyHole_Grey();
                    }
                } else {
                    show100Lock_TwoKeyHole_Colored();
                }
            }

            // The auto-unlock icon depends only on the user's locking type for this MAC, not on
            // the lock state, and it is updated even when mKey is null.
            KeysUtils.UserLockingType ltype = KeysUtils.getUsersChosenLockingType(mLockMacAddress, getActivity());
            if (ltype == KeysUtils.UserLockingType.DISABLED) {
                hideAutoUnlockIcon();
            } else {
                showAutoUnlockIcon();
            }

        }
    }

    /**
     * Like the other show* helpers, this uses the view fields set by
     * updateFragmentViewWhenLockStateKnownOrNearby, so it must not run before that lookup.
     */
    private void showLock_SingleKeyHole_Grey() {
        originalView.findViewById(R.id.llTwoBtnLatchUnlatch).setVisibility(View.GONE);
        originalView.findViewById(R.id.rlBtnLatchUnLatch).setVisibility(View.VISIBLE);
        keyRingImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_grey_out_off_range));
        keyholeImage.setImageDrawable(getResources().getDrawable(R.mipmap.light_grey_keyhole_unknown));
        lockNameTxtNew.setTextColor(getResources().getColor(R.color.Amore_grey));
        lockStateTxt.setVisibility(View.GONE);
    }

    private void showLock_ColoredRed() {
        originalView.findViewById(R.id.llTwoBtnLatchUnlatch).setVisibility(View.GONE);
        originalView.findViewById(R.id.rlBtnLatchUnLatch).setVisibility(View.VISIBLE);
        keyRingImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_red_ring_with_graduating));
        keyholeImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_keyhole_red));
        lockNameTxtNew.setTextColor(getResources().getColor(R.color.Ared));
        lockStateTxt.setVisibility(View.VISIBLE);
        lockStateTxt.setTextColor(getResources().getColor(R.color.Ared));
        lockStateTxt.setText(R.string.lock_state_latched);
    }

    private void showLock_ColoredGreen() {
        originalView.findViewById(R.id.llTwoBtnLatchUnlatch).setVisibility(View.GONE);
        originalView.findViewById(R.id.rlBtnLatchUnLatch).setVisibility(View.VISIBLE);
        keyRingImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_green_ring_with_graduating));
        keyholeImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_keyhole_green));
        lockNameTxtNew.setTextColor(getResources().getColor(R.color.Agreen));
        lockStateTxt.setVisibility(View.VISIBLE);
        lockStateTxt.setTextColor(getResources().getColor(R.color.Agreen));
        lockStateTxt.setText(R.string.lock_state_unlatched);
    }

    /**
     * The two-keyhole helpers colour lockNameTxtOld, while the single-keyhole helpers colour
     * lockNameTxtNew.
     */
    private void show100Lock_TwoKeyHole_Colored() {
        originalView.findViewById(R.id.llTwoBtnLatchUnlatch).setVisibility(View.VISIBLE);
        originalView.findViewById(R.id.rlBtnLatchUnLatch).setVisibility(View.GONE);
        lockStateTxt.setVisibility(View.GONE);
        keyRingImage.setImageDrawable(getResources().getDrawable(R.mipmap.danalock_keyring_split_page_splitring));

        ((ImageButton)originalView.findViewById(R.id.btnUnlatch)).setImageDrawable(
                getResources().getDrawable(R.mipmap.danalock100_keyhole_green));

        ((ImageButton)originalView.findViewById(R.id.btnLatch)).setImageDrawable(
                getResources().getDrawable(R.mipmap.danalock100_keyhole_red));
        
        lockNameTxtOld.setTextColor(getResources().getColor(R.color.Ablack));

    }

    private void showRemote() {
        originalView.findViewById(R.id.imgRemote).setVisibility(View.VISIBLE);
    }

    private void hideRemote() {
        originalView.findViewById(R.id.imgRemote).setVisibility(View.INVISIBLE);
    }

    private void show100Lock_TwoKeyHole_Grey() {
        originalView.findViewById(R.id.llTwoBtnLatchUnlatch).setVisibility(View.VISIBLE);
        originalView.findViewById(R.id.rlBtnLatchUnLatch).setVisibility(View.GONE);
        lockStateTxt.setVisibility(View.GONE);
        keyRingImage.setImageDrawable(getResources().getDrawable(R.mipmap.keyring_grey_out_off_range));

        ((ImageButton)originalView.findViewById(R.id.btnUnlatch)).setImageDrawable(
                getResources().getDrawable(R.mipmap.danalock100_keyhole_grey));

        ((ImageButton)originalView.findViewById(R.id.btnLatch)).setImageDrawable(
                getResources().getDrawable(R.mipmap.danalock100_keyhole_grey));
        
        lockNameTxtOld.setTextColor(getResources().getColor(R.color.Amore_grey));
    }

    private void showAutoUnlockIcon() {
        autoUnlockIcon.setVisibility(View.VISIBLE);
    }

    private void hideAutoUnlockIcon() {
        autoUnlockIcon.setVisibility(View.INVISIBLE);
    }
    public boolean isAnimating() {
        return mAnimating;
    }

    public void animate() {

        // Loaded only once; infinite repeat with RESTART keeps the rotation going until cancel is
        // called.
        if (null == mAnim) {
            mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation270);
            mAnim.setRepeatCount(Animation.INFINITE); // REPEAT
            mAnim.setRepeatMode(Animation.RESTART);
        }
        mAnimating = true;

        UtilAnimator.startAnimation(originalView.findViewById(R.id.imgBtnKeyRingGradient), mAnim);

        // The stop runnable compares against this time to keep the rotation running for at least
        // 1500 ms.
        aniStartTime = System.currentTimeMillis();
    }

    /**
     * Does not stop at once: a runnable posted 1000 ms later checks the elapsed time. For example,
     * a call 200 ms after animate checks at about 1200 ms, finds it too early and reposts, then
     * stops at about 2200 ms. Nothing is scheduled if the activity is gone or destroyed.
     */
    public void stopAnimate(final int stateToSwitchTo, final MWMFacade.MWMListener mListener) {

        if (getActivity()!=null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside runOnUiThread, so it is bound to the main
                    // looper and its runnables touch the views on the UI thread.
                    new Handler().postDelayed(getAnimationRunnable(stateToSwitchTo, mListener), 1000);
                }
            });
        }

    }

    /**
     * Expects animate to have run first, because mAnim is only created there.
     */
    public void cancelAnimate() {
        mAnimating = false;
        mAnim.cancel();
    }

    private Runnable getAnimationRunnable(final int stateToSwitchTo, final MWMFacade.MWMListener mListener) {
        
    	return new Runnable() {
            @Override
            public void run() {

                // Stops only once 1500 ms have passed since aniStartTime, removing the listener
                // from MWMFacade at the same moment; until then it reschedules a fresh copy of
                // itself every 1000 ms.
                if (aniStartTime+1500 < System.currentTimeMillis()) {
                    PCDebug.d("animation should stop");
                    MWMFacade.getInstance().removeListener(mListener);
                    mAnimating = false;
                    if (mAnim != null) {
                        mAnim.cancel();
                    }
                    
                } else {
                    PCDebug.d("animation should carry on");
                    new Handler().postDelayed(getAnimationRunnable(stateToSwitchTo, mListener), 1000);
                }
            }
        };
    }
}
