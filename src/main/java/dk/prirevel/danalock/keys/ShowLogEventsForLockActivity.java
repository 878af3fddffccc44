/*
 * Shows the event log of one lock, picked by the MAC address in the launching intent, as rows with
 * an icon, a time and a user. onCreate binds the list view to an empty list, shows a spinning ring
 * overlay and calls getLogEvents. getLogEvents posts a form request through Retrofit, and its
 * callback fills that same list, stops the ring and sets the title. The adapter reads the
 * activity's list by reference, so changes reach the screen only after notifyDataSetChanged. A
 * right swipe on a row acts like the back button.
 */
package dk.prirevel.danalock.keys;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.gcmmessages.model.LogResponse;
import dk.prirevel.danalock.mwm.LogHelper;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.utils.UtilAnimator;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ShowLogEventsForLockActivity extends SwipableWithoutNextPrevBtnsActionBarActivity {

    private ListView mListView;
    private LogListAdapter mAdapter;
    /**
     * Shared by reference with mAdapter and refilled only in the success callback.
     */
    private List<LogResponse> mLogResponseList;
    /**
     * Sent as the lock field of the request; stays null when the intent carries no extras.
     */
    private String mMacAddress;
    private String mAlias;
    /**
     * Loaded once in onCreate and cancelled by whichever callback branch ends the request.
     */
    private Animation mAnim;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_log_events_for_lock);

        // Without extras, both the MAC and the alias stay null, yet the request is still sent and
        // the title is still formatted with the alias.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMacAddress = extras.getString("extra_mac_address");
            mAlias = extras.getString("alias_extraa");
        }

        mListView = (ListView)findViewById(R.id.listViewLogList);
        // The adapter keeps this very list instance, so the callback updates rows by mutating it
        // instead of replacing the adapter.
        mLogResponseList = new ArrayList<>();
        mAdapter = new LogListAdapter(this, mLogResponseList);
        mListView.setAdapter(mAdapter);

        mTitle = (TextView)findViewById(R.id.textViewLogsTitle);

        // The overlay and rotation stay up until one of the callback branches hides the overlay.
        findViewById(R.id.thinkingRingOverlay).setVisibility(View.VISIBLE);
        if (mAnim == null) {
            mAnim = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation270);
        }
        UtilAnimator.startAnimation(findViewById(R.id.logGreenThinkingRing), mAnim);

        getLogEvents();
    }

    private void getLogEvents() {

        // The converter is built for LogEventServerResult, the same type the callback below
        // receives.
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.LogEventServerResult.class,new AdvertismentHandler(this)), this);

        LogLockServerInterface service =
                restAdapter.create(LogLockServerInterface.class);

        // The stored credentials and the push registration id go with the request as form fields.
        final String idu = UserManager.getInstance().getUsername(this);
        final String idp = UserManager.getInstance().getPassword(this);
        final String gcmId = GCMSetup.getGCMId(this);

        // With a Callback argument the call returns at once, and the result arrives later in
        // success or failure.
        service.logLockGet("log.lock", "Android-Ivory", idu, idp, gcmId, mMacAddress, new Callback<JsonConverter.LogEventServerResult>() {
            @Override
            public void success(JsonConverter.LogEventServerResult model, Response response) {
                // A null body, a null list or an empty list all take the else branch, which shows
                // the empty-log title.
                if (model != null && model.getResponse() != null && !model.getResponse().isEmpty())
                {
                    PCDebug.d("model is good, model.response.size: " + model.getResponse().size());
                    PCDebug.d("model[1] " + model.getResponse().get(0).getEntry().getEventid());
                    mAnim.cancel();
                    findViewById(R.id.thinkingRingOverlay).setVisibility(View.GONE);
                    // Clearing first makes the list hold only this response's entries.
                    mLogResponseList.clear();
                    int i = 0;
                    for (LogResponse ls : model.getResponse() ) {
                        // Only event ids 1 to 99 with no hciErr are listed, so id 0 or 100 is
                        // logged below but dropped; if every entry is dropped, the list stays
                        // empty but the title still uses lock_event_for.
                        if (ls.getEntry().getEventid() < 100 && ls.getEntry().getEventid() > 0 && ls.getEntry().getHciErr() == null)
                        {
                            mLogResponseList.add(ls);
                        }
                        PCDebug.d(i++ +") " + ls.getEntry().toString() + ls.getTimestamp());
                    }
                    // The adapter reads mLogResponseList directly, so this call is what redraws
                    // the rows.
                    mAdapter.notifyDataSetChanged();
                    mTitle.setText(String.format(getString(R.string.lock_event_for), mAlias));
                }
                else
                {
                    PCDebug.d("model is null or somethin");
                    mAnim.cancel();
                    findViewById(R.id.thinkingRingOverlay).setVisibility(View.GONE);
                    mTitle.setText(String.format(getString(R.string.lock_event_empty_for), mAlias));
                }
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                PCDebug.d(retrofitError.toString());
                // Stops the ring before passing the error, with this activity, to
                // RetrofitErrorHandling.
                mAnim.cancel();
                findViewById(R.id.thinkingRingOverlay).setVisibility(View.GONE);
                new RetrofitErrorHandling().doErrorHandling(retrofitError, ShowLogEventsForLockActivity.this);
            }
        });

    }

    /**
     * Retrofit turns each String parameter into one form-encoded field of a single POST to
     * /index.php, and the last parameter receives the parsed result.
     */
    public interface LogLockServerInterface {
        @FormUrlEncoded
        @POST("/index.php")
        void logLockGet(@Field("cmd") String cmd, @Field("User-Agent") String userAgent, @Field("idu") String idu, @Field("idp") String idp, @Field("and_pn_reg") String gcmId, @Field("lock") String macAddress, Callback<JsonConverter.LogEventServerResult> cb);
    }

    /**
     * Holds the activity's list, not a copy, so getCount follows whatever the callback has put in
     * it.
     */
    private class LogListAdapter extends BaseAdapter
    {
        Context context;
        List<LogResponse> logResponses;

        public LogListAdapter (Context context, List<LogResponse> logResponses)
        {
            this.context = context;
            this.logResponses = logResponses;
        }

        @Override
        public int getCount() {
            return logResponses.size();
        }

        @Override
        public Object getItem(int position) {
            return logResponses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id names a slot, not a particular log entry.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and fills it from the item at this position.
            View v = getLayoutInflater().inflate(R.layout.log_row_layout, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.time 		    = (TextView) v.findViewById(R.id.textViewTime);
            vh.user  		    = (TextView) v.findViewById(R.id.textViewUser);
            vh.eventTypeIcon 	    = (ImageView) v.findViewById(R.id.imageViewEventTypeIcon);
            v.setTag(vh);

            LogResponse resp = logResponses.get(position);

            vh.eventTypeIcon.setImageDrawable(getBitMap(resp));
            vh.time.setText(getHumanTime(resp));
            vh.user.setText(getUser(resp));

            // Every row gets the swipe listener, so a right swipe on a row returns through
            // onBackPressed.
            v.setOnTouchListener(new OnSwipeTouchListener(ShowLogEventsForLockActivity.this) {
                @Override
                public void onSwipeRight() {
                    ShowLogEventsForLockActivity.this.onBackPressed();
                }
            });
            return v;
        }

        private String getUser(LogResponse resp)
        {
            // A non-empty first name wins and is joined to the last name with no separator, e.g. F
            // and L give FL, and F with a null last name gives F; otherwise the user field is
            // returned as is.
            String firstName    =   resp.getUserfirstname();
            String userName     =   null;
            if (firstName == null || firstName.isEmpty())
            {
                userName = resp.getUser();
            }
            else
            {
                String lastName = resp.getUserlastname();
                userName = firstName + (lastName == null ? "" : lastName);
            }
            return userName;
        }

        private String getEvent(LogResponse resp)
        {
            // The four LogHelper event ids map to localized text; any other id n becomes "?: n".
            int eventID         =   resp.getEntry().getEventid();
            String eventName    =   null;
            switch (eventID)
            {
                case LogHelper.EVENT_ID_LATCH:
                    eventName   =   getString(R.string.was_locked);
                    break;
                case LogHelper.EVENT_ID_UNLATCH:
                    eventName   =   getString(R.string.was_unlocked);
                    break;
                case LogHelper.EVENT_ID_AUTOUNLATCH:
                    eventName   =   getString(R.string.auto_unlocked);
                    break;
                case LogHelper.EVENT_ID_MOTORSETTINGSCHANGED:
                    eventName   =   getString(R.string.edited_settings);
                    break;

                default:
                    eventName   =   "?: " + eventID;
            }

            return eventName;
        }

        private String getHumanTime(LogResponse resp)
        {
            // Log times arrive in seconds, and multiplying by 1000L does the arithmetic in long to
            // get milliseconds.
            long lockTime       =   resp.getEntry().getLocktime() * 1000L;

            if (resp.getEntry().getLocktime() == 0)
               lockTime = resp.getEntry().getPhonetime() * 1000L;

            // The checks run in this order, so a zero phonetime switches to the server timestamp
            // even when locktime is set, e.g. locktime 1500000000 with phonetime 0 uses the
            // timestamp; that string must parse as whole seconds, or parseLong throws.
            if (resp.getEntry().getPhonetime() == 0)
                    lockTime = Long.parseLong(resp.getTimestamp()) * 1000L;

            // Formats in the device locale with an abbreviated weekday, a numeric date and the
            // time.
            return DateUtils.formatDateTime(getBaseContext(), lockTime, DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);
        }

        private Drawable getBitMap (LogResponse resp)
        {
            int eventId 	    =	resp.getEntry().getEventid();
            Drawable drb =   null;
            // An id with no case leaves drb null, which clears the row's icon; the success filter
            // admits such ids when they lie between 1 and 99.
            switch (eventId)
            {
                case LogHelper.EVENT_ID_LATCH:
                    drb = context.getResources().getDrawable(R.drawable.log_locked_icon);
                    break;
                case LogHelper.EVENT_ID_UNLATCH:
                    drb = context.getResources().getDrawable(R.drawable.log_unlocked_icon);
                    break;

                case LogHelper.EVENT_ID_AUTOUNLATCH:
                    drb = context.getResources().getDrawable(R.drawable.log_auto_unlocked_icon);
                    break;

                case LogHelper.EVENT_ID_MOTORSETTINGSCHANGED:
                    drb = context.getResources().getDrawable(R.drawable.log_settings_icon);
                    break;

            }

            return drb;
        }

        /**
         * Groups the row's views; getView stores it as the row tag.
         */
        private class ViewHolder
        {
            private TextView time;
            private TextView user;
            private TextView event;
            private ImageView eventTypeIcon;
        }
    }
}
