/*
 * Drives a screen that invites a new owner or guest to a lock, or edits an existing user's access,
 * and posts the result to a form-encoded server endpoint through Retrofit callbacks. onCreate
 * reads the launching intent's extras, chooses editing or inviting mode and builds the owner or
 * guest controls. The guest tab handlers set inviteType, which the picker dialogs and every
 * request builder read later. The pickers all write into one shared Calendar and into the
 * millisecond and HH:mm fields that become the start, end, dailystart and dailyend parameters. An
 * invite button stores its channel in invitationBy and then calls userInvite, which either checks
 * the domain user list first and relinks a match, or goes straight to inviteNewUserToLock.
 */
package dk.prirevel.danalock.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.models.InvitationResponse;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.models.DomainLinkedUserResponse;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Fields below are instance state shared by onCreate, the click handlers, the dialog listeners and
 * the Retrofit callbacks, so a value set in one step is what the next step reads.
 */
public class ShareLockActivity extends SwipableWithoutNextPrevBtnsActionBarActivity {
	/**
	 * Request code for the contact picker started by selectEmailContact; onActivityResult ignores
	 * results that carry any other code.
	 */
	static final int REQUEST_SELECT_CONTACT = 1;
	private static final boolean debug = true;

	/**
	 * Lock identifier from the intent, sent as the lock field of every invite and relink request.
	 */
	private String mMacAddress;
	private String mAlias;
	/**
	 * mUser2Edit is non-null only in editing mode; it then selects the edit layout, is the idstr
	 * sent by onClickSaveEditsOnUser, and routes inviteNewUserToLock to userInviteV2.
	 */
	private String mUser, mUser2Edit = null;
	/**
	 * Compared with PERMANENT_OWNER and ANY_TYPE_GUEST in onCreate; a value of zero or below hides
	 * the owner text, anything above hides the guest settings.
	 */
	private int mUser2EditType = -1;
	/**
	 * 1 ticks the subscribe box, 0 clears it, any other value leaves the layout default; getInt
	 * yields 0 for a missing extra, so -1 survives only as the initial field value.
	 */
	private int mWatched = -1;
	private boolean invite_guest, invite_owner;
	private boolean is_remote;
	/**
	 * One of PERMANENT_OWNER, PERMANENT_GUEST, RECURRING_GUEST or TEMPORARY_GUEST; it decides
	 * which picker opens, whether start and end are sent, whether weekdays are sent, and move
	 * versus shadow as the request type.
	 */
	private int inviteType;
	/**
	 * Epoch milliseconds of the chosen window; 0 means unset and becomes an omitted field through
	 * getInviteStartStop, and validInvitation rejects a from that is later than to.
	 */
	private long mFromInMillis = 0;
	private long mToInMillis = 0;
	/**
	 * 24-hour HH:mm strings sent as dailystart and dailyend; null until first set, and the empty
	 * string once cleared by setDailyStart or setDailyEnd.
	 */
	private String mHhMmFrom = null;
	private String mHhMmTo = null;
	/**
	 * Channel chosen by the last invite button; userInvite and the response callbacks branch on
	 * it, and it stays 0 when the screen is only used to save edits.
	 */
	private int invitationBy;
	/**
	 * Looked up only when invite_guest is true; setDailyStart, setDailyEnd and the picker
	 * listeners dereference them, so those paths rely on guest mode.
	 */
	private EditText mDailyFrom, mDailyTo;
	private EditText mDateFrom, mDateTo;

	/**
	 * ANY_TYPE_GUEST and PERMANENT_OWNER are public and compared with the edit_user_type extra;
	 * the other type codes are only values of inviteType.
	 */
	public static final int ANY_TYPE_GUEST = 41;
	public static final int PERMANENT_OWNER = 40;
	private static final int TEMPORARY_GUEST = 44;
	private static final int PERMANENT_GUEST = 43;
	private static final int RECURRING_GUEST = 45;
	/**
	 * Picker targets passed to getDateTime; each value only selects which field the chosen date or
	 * time is written to.
	 */
	static final int DATE_TIME_FROM = 27;
	static final int DAILY_TIME_FROM = 21;
	static final int DATE_TIME_TO = 12;
	static final int DAILY_TIME_TO = 71;
	/**
	 * Invitation channels stored in invitationBy.
	 */
	private static final int INVITATION_SMS = 56;
	private static final int INVITATION_MAIL = 57;
	private static final int INVITATION_EKEY = 58;
	private static final int INVITATION_ANDROID_SHARE = 59;

	/**
	 * Single calendar shared by every picker and setter, so each one starts from whatever the
	 * previous one left in it; recurrentAccess and temporaryAccess reset it to the current time.
	 */
	final Calendar myCalendar = Calendar.getInstance();
	/**
	 * Indices 0 for Monday to 6 for Sunday of the ticked boxes, rebuilt by weekDayClick; the
	 * request builders read the checkboxes directly through getWeekdaysAsString.
	 */
	List<Integer> weekDays = new ArrayList<Integer>();

	/**
	 * Underline views of the three access tabs; hideOtherUnderlinesExcept hides all of them and
	 * then shows the chosen one.
	 */
	private int[] underlineViews = {
			R.id.imgViewUnderlinePermanent,
			R.id.imgViewUnderlineRecurrent,
			R.id.imgViewUnderlineTemporary};

	/**
	 * Order matters here: extras are read first, then the edit or invite layout is adjusted, and
	 * only then createGuest or createOwner runs, which may show or hide some of the same views
	 * again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_lock);

		((TextView)findViewById(R.id.textView16)).setText(getString(R.string.type_of_invite_text, BuildFlavor.getProductName()));

		// getExtras() must be non-null; every value below comes from the launching intent.
		mMacAddress = getIntent().getExtras().getString("mac_address_extraa");
		// charAt(0) throws for a null or empty address, so onCreate stops here instead of going on
		// without a lock to send.
		mMacAddress.charAt(0);
		mAlias		= getIntent().getExtras().getString("alias_extraa");
		mUser2Edit	= getIntent().getExtras().getString("edit_user_extraa");
		// getInt returns 0 when the extra is absent, which the layout code below treats as a
		// non-positive type.
		mUser2EditType = getIntent().getExtras().getInt("edit_user_type");
		mWatched   = getIntent().getExtras().getInt("edit_user_being_watched");
		invite_guest	= getIntent().getExtras().getBoolean("invite_guest", false);
		invite_owner	= getIntent().getExtras().getBoolean("invite_owner", false);
		is_remote		= getIntent().getExtras().getBoolean("persaonage_has_remote_access", false);

		// Case-insensitive match against the signed-in user name; editing your own entry forces
		// the owner type and hides the subscribe box.
		boolean isSelf = (mUser2Edit != null && mUser2Edit.equalsIgnoreCase(UserManager.getInstance().getUsername(this)));
		PCDebug.d("EQUAL-thisUser: "+mUser2Edit+", -user:"+UserManager.getInstance().getUsername(this));
		PCDebug.d("invite guest: "+invite_guest+", owner: "+invite_owner);

		if (mUser2Edit != null) {
			PCDebug.d("Editin user mode");
			if (isSelf) {
				inviteType = PERMANENT_OWNER;
				findViewById(R.id.checkBoxSubscribe).setVisibility(View.INVISIBLE); // don't try to watch yourself
			} else {

				PCDebug.d("hen being watched by ze stalker?: "+mWatched);
				if (mWatched == 1) {
					((CheckBox)findViewById(R.id.checkBoxSubscribe)).setChecked(true);
				} else if (mWatched == 0) {
					((CheckBox)findViewById(R.id.checkBoxSubscribe)).setChecked(false);
				}	
			}

			// The remote-access box is only ever ticked here, never cleared, so its layout default
			// holds when the extra is false.
			if (is_remote) {
				((CheckBox)findViewById(R.id.checkBoxRemoteAccess)).setChecked(true);			
			}
		} else {
			PCDebug.d("Invitation user mode .. ?");
		}

		// The edit layout needs both a user and a lock alias for its title; editing with a null
		// alias falls into the else branch and gets the invite layout.
		if (mUser2Edit != null && mAlias != null) {
			TextView tv = ((TextView)findViewById(R.id.textViewTitle));
			tv.setText(getString(R.string.title_edit_user, mUser2Edit, mAlias));
			findViewById(R.id.textView10).setVisibility(View.GONE);
			findViewById(R.id.rlInvitationGroup).setVisibility(View.GONE);

			// The edit type overrides the intent flags so the guest test below picks createGuest
			// or createOwner to match; other type values leave the flags as the intent set them.
			if (mUser2EditType == PERMANENT_OWNER) { invite_owner = true; }
			else if (mUser2EditType == ANY_TYPE_GUEST) { invite_guest = true; }

			if ((mUser2EditType <= 0)) {
				findViewById(R.id.textView11).setVisibility(View.GONE);
			} else {
				findViewById(R.id.textView12).setVisibility(View.GONE);
				findViewById(R.id.llGuestSettings).setVisibility(View.GONE);
				findViewById(R.id.imageView10).setVisibility(View.GONE);
			}
		} else {
			// Both flags may be true: owner settings are applied second and so win for the title
			// and button colour, while the guest controls are still built below because
			// invite_guest is tested first.
			if (invite_guest) {
				((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.title_invite_guest));
				findViewById(R.id.btnSaveEditsOnUser).setBackground(getResources().getDrawable(R.color.Agreen));
			}
			if (invite_owner) { 
				((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.title_invite_owner));
				findViewById(R.id.btnSaveEditsOnUser).setBackground(getResources().getDrawable(R.color.Ablueish));
				((ImageView)findViewById(R.id.imageView8)).setImageDrawable(getResources().getDrawable(R.mipmap.lock_users_owners_icon));
			}
			// In invite mode the save button and guest panel start hidden; createGuest shows
			// llGuestSettings and rlInvitationGroup again for guests, createOwner shows only
			// rlInvitationGroup.
			findViewById(R.id.btnSaveEditsOnUser).setVisibility(View.GONE);
			findViewById(R.id.llGuestSettings).setVisibility(View.GONE);
			findViewById(R.id.imageView10).setVisibility(View.GONE);
			findViewById(R.id.rlInvitationGroup).setVisibility(View.GONE);
		}

		// createGuest runs before the EditTexts are looked up, so its permanentAccess call finds
		// mDailyFrom still null and skips clearing the daily window.
		if (invite_guest) {
			createGuest();
			mDailyFrom = ((EditText)findViewById(R.id.editTextFrom2));
			mDailyTo   = ((EditText)findViewById(R.id.editTextTo2));
			mDailyFrom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDateTime(DAILY_TIME_FROM);
				}
			});
			mDailyTo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDateTime(DAILY_TIME_TO);
				}
			});
			mDateFrom = ((EditText)findViewById(R.id.editTextFrom));
			mDateTo   = ((EditText)findViewById(R.id.editTextTo));
			mDateFrom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDateTime(DATE_TIME_FROM);
				}
			});
			mDateTo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDateTime(DATE_TIME_TO);
				}
			});
			// Prefill from the edited user's stored access: start and end are epoch seconds, the
			// daily bounds are HH:mm strings and weekdays is a space-separated list of
			// three-letter names.
			if (getIntent().getExtras().getString("edit_user_extraa") != null) {
				long start = getIntent().getExtras().getLong("start_extra", 0);
				long end   = getIntent().getExtras().getLong("end_extra", 0);
				String dayStart = getIntent().getExtras().getString("daily_start_extra", "");
				String dayEnd   = getIntent().getExtras().getString("daily_end_extra", "");
				String weekdays = getIntent().getExtras().getString("weekdays_extra", "");
				// select the access type that matches the prefilled data
				if ("".equals(weekdays) && "".equals(dayStart) && "".equals(dayEnd)) {
					// With no weekly pattern, a nonzero start together with an end other than
					// 3153600000 selects temporary access; a start of 0 gives permanent access
					// whatever the end is.
					if (start != 0 && end != 3153600000F) {
						temporaryAccess(null);
					} else {
						permanentAccess(null);
					}
				} else { // is recurrent
					recurrentAccess(null);
				}
				// Ticking also runs each box's click listener, which refreshes its text colour.
				if (!"".equals(weekdays)) {
					iterateWeekdayCheckBoxes(weekdays);
				}
				// Seconds are scaled to milliseconds, e.g. 5 becomes 5000; a start of 0 stays 0
				// and leaves the from field blank, and setTimeTo receives start only for its log
				// line.
				setTimeFrom(1000*start);
				setDailyStart(dayStart);
				setTimeTo(1000*end, 1000*start);
				setDailyEnd(dayEnd);
			}
		} else {
			createOwner();
		}
	}

	/**
	 * Parses only a string with exactly one colon; anything else, including the empty string, sets
	 * mHhMmFrom to "" while the field still shows the raw text. The value is normalised through
	 * myCalendar, so "9:5" is stored as "09:05", and the calendar's hour and minute are
	 * overwritten as a side effect. Non-numeric parts throw NumberFormatException.
	 */
	private void setDailyStart(String dStart) {
		if (dStart.split(":").length == 2) {
			myCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dStart.split(":")[0]));
			myCalendar.set(Calendar.MINUTE, Integer.parseInt(dStart.split(":")[1]));
			mHhMmFrom = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
		} else {
			mHhMmFrom = "";
		}
		mDailyFrom.setText(dStart);
	}

	/**
	 * Same parsing as setDailyStart for the end of the daily window, writing mHhMmTo and the to
	 * field.
	 */
	private void setDailyEnd(String dEnd) {
		if (dEnd.split(":").length == 2) {
			myCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dEnd.split(":")[0]));
			myCalendar.set(Calendar.MINUTE, Integer.parseInt(dEnd.split(":")[1]));
			mHhMmTo = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
		} else {
			mHhMmTo = "";
		}
		mDailyTo.setText(dEnd);
	}

	/**
	 * Takes epoch milliseconds; 0 blanks the field and leaves mFromInMillis as it was, any other
	 * value moves the calendar there, shows the date as dd/MM/yy without a time and stores the
	 * instant.
	 */
	private void setTimeFrom(long start) {
		if (start == 0) {
			mDateFrom.setText("");
		} else {
			myCalendar.setTimeInMillis(start);
			PCDebug.d("start: "+start+", format: "+new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
			mDateFrom.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
			mFromInMillis = myCalendar.getTimeInMillis();
		}
	}

	/**
	 * Exactly 3153600000000 ms, which is 3153600000 seconds times 1000, blanks the field and
	 * leaves mToInMillis as it was; every other value, including 0, is formatted and stored.
	 */
	private void setTimeTo(long end, long start) {
		if (end == 3153600000000L) {
			mDateTo.setText("");
		} else {
			myCalendar.setTimeInMillis(end);
			PCDebug.d("start: "+end+", format: "+new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime())+", diffMillis: "+(end - start));
			mDateTo.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
			mToInMillis = myCalendar.getTimeInMillis();
		}
	}

	/**
	 * Builds both dialogs from the shared calendar's current values and shows the one inviteType
	 * needs: recurring guests get the date picker for the from and to dates and the time picker
	 * for the daily bounds, temporary guests get the date picker, whose listener then opens the
	 * time picker. Owner and permanent types show nothing.
	 */
	private void getDateTime(final int input) {
		PCDebug.d("DatePicker, first: "+new SimpleDateFormat("MM/dd/yy - HH:mm", Locale.getDefault()).format(myCalendar.getTime()));
		// Daily targets store only HH:mm; date targets keep the full calendar instant in
		// milliseconds, combining the date from the earlier picker with the time chosen here.
		TimePickerDialog.OnTimeSetListener time_listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				myCalendar.set(Calendar.MINUTE, minute);
				if (input == DAILY_TIME_TO) {
					mHhMmTo = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
					mDailyTo.setText(mHhMmTo);
				} else if (input == DAILY_TIME_FROM) {
					mHhMmFrom = new SimpleDateFormat("HH:mm", Locale.UK).format(myCalendar.getTime());
					mDailyFrom.setText(mHhMmFrom);
				} else if (input == DATE_TIME_TO) {
					mDateTo.setText(new SimpleDateFormat("dd/MM/yy HH:mm").format(myCalendar.getTime()));
					mToInMillis = myCalendar.getTimeInMillis();
				} else if (input == DATE_TIME_FROM) {
					mDateFrom.setText(new SimpleDateFormat("dd/MM/yy HH:mm").format(myCalendar.getTime()));
					mFromInMillis = myCalendar.getTimeInMillis();
				}
			}
		};
		// Created before the date listener because the temporary flow shows it from inside
		// onDateSet; its initial hour and minute are read now, before any date is picked.
		final TimePickerDialog tpd
		= new TimePickerDialog(this, time_listener, 
				myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true);
		DatePickerDialog.OnDateSetListener date_listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// Recurring dates cover whole days: from becomes 00:00 and to becomes 23:59 of the
				// picked day, e.g. picking the 3rd as the end stores 23:59 on the 3rd. Seconds and
				// milliseconds keep whatever the calendar already held.
				if (inviteType == RECURRING_GUEST) {
					if (input == DATE_TIME_TO) {
						myCalendar.set(Calendar.HOUR_OF_DAY, 23);
						myCalendar.set(Calendar.MINUTE, 59);
						mDateTo.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
						mToInMillis = myCalendar.getTimeInMillis();
					} else if (input == DATE_TIME_FROM) {
						myCalendar.set(Calendar.HOUR_OF_DAY, 0);
						myCalendar.set(Calendar.MINUTE, 0);
						mDateFrom.setText(new SimpleDateFormat("dd/MM/yy").format(myCalendar.getTime()));
						mFromInMillis = myCalendar.getTimeInMillis();
					}
				} else if (inviteType == TEMPORARY_GUEST) {
					tpd.show();
				}
			}
		};
		final DatePickerDialog dpd
		= new DatePickerDialog(this, date_listener, 
				myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
				myCalendar.get(Calendar.DAY_OF_MONTH));

		if (inviteType == RECURRING_GUEST) {
			if (input == DATE_TIME_FROM || input == DATE_TIME_TO) {
				dpd.show();
			} else if (input == DAILY_TIME_TO || input == DAILY_TIME_FROM) {
				tpd.show();
			}
		} else if (inviteType == TEMPORARY_GUEST) {
			dpd.show();
		}
	}

	/**
	 * Formats with the default locale's medium date-and-time style.
	 */
	private String getStringDate(Calendar calendar) {
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(calendar.getTime());
	}

	/**
	 * Formats only the time, in the default locale's style.
	 */
	private String getStringTime(Calendar calendar) {
		DateFormat df = DateFormat.getTimeInstance();
		return df.format(calendar.getTime());
	}

	/**
	 * Ticked boxes turn black and unticked ones grey, and weekDays is rebuilt from every box's
	 * state, not only from the clicked one.
	 */
	public void weekDayClick(View view) {
		CheckBox cb = (CheckBox)view;
		if (cb.isChecked()) {
			cb.setTextColor(getResources().getColor(R.color.Ablack));
		} else {
			cb.setTextColor(getResources().getColor(R.color.Amore_grey));
		}
		weekDays.clear();
		weekDays.addAll(getWeekDays());
		PCDebug.d("ShareLock, click Week Day: "+weekDays);
	}

	/**
	 * Every child of llWeekDays is cast to CheckBox, so that layout must hold only checkboxes; a
	 * child with an unknown id adds a null entry.
	 */
	private List<Integer> getWeekDays() {
		List<Integer> retList = new ArrayList<Integer>();
		ViewGroup g = ((ViewGroup)findViewById(R.id.llWeekDays));
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			CheckBox cb = (CheckBox)v;
			if (cb.isChecked()) {
				retList.add(getIntWeekDay(v));
			}
		}
		return retList;
	}

	/**
	 * Unknown tokens, such as the empty one between two spaces, are skipped; e.g. "mon fri" ticks
	 * children 0 and 4. callOnClick runs only the attached click listener and does not toggle the
	 * box, so it stays ticked.
	 */
	private void iterateWeekdayCheckBoxes(String weekdays) {
		ViewGroup g = ((ViewGroup)findViewById(R.id.llWeekDays)); // children in order: 0 -> monday, 6 -> sunday
		for (String d : weekdays.split(" ")) {
			PCDebug.d("weekday: "+d);
			switch (d) {
			case "mon":
				((CheckBox)g.getChildAt(0)).setChecked(true);
				((CheckBox)g.getChildAt(0)).callOnClick();
				break;
			case "tue":
				((CheckBox)g.getChildAt(1)).setChecked(true);
				((CheckBox)g.getChildAt(1)).callOnClick();
				break;
			case "wed":
				((CheckBox)g.getChildAt(2)).setChecked(true);
				((CheckBox)g.getChildAt(2)).callOnClick();
				break;
			case "thu":
				((CheckBox)g.getChildAt(3)).setChecked(true);
				((CheckBox)g.getChildAt(3)).callOnClick();
				break;
			case "fri":
				((CheckBox)g.getChildAt(4)).setChecked(true);
				((CheckBox)g.getChildAt(4)).callOnClick();
				break;
			case "sat":
				((CheckBox)g.getChildAt(5)).setChecked(true);
				((CheckBox)g.getChildAt(5)).callOnClick();
				break;
			case "sun":
				((CheckBox)g.getChildAt(6)).setChecked(true);
				((CheckBox)g.getChildAt(6)).callOnClick();
				break;
			}
		}
	}

	/**
	 * Each ticked box appends its three-letter name and a space, so Monday and Friday give "mon
	 * fri " with a trailing space; no ticks give "", which getWeekdays turns into null.
	 */
	private String getWeekdaysAsString() {
		String res = "";
		ViewGroup g = ((ViewGroup)findViewById(R.id.llWeekDays));
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			CheckBox cb = (CheckBox)v;
			if (cb.isChecked()) {
				res += getStringWeekday(v)+" ";
			}
		}
		return res;    	
	}
	/**
	 * Maps a weekday checkbox id to the token the request uses and iterateWeekdayCheckBoxes
	 * parses; any other id gives the empty string.
	 */
	private String getStringWeekday(View v) {
		String s;
		switch (v.getId()) {
		case R.id.checkBoxMonday: 		s = "mon"; break;
		case R.id.checkBoxTuesday: 		s = "tue"; break;
		case R.id.checkBoxWednesday: 	s = "wed"; break;
		case R.id.checkBoxThursday: 	s = "thu"; break;
		case R.id.checkBoxFriday: 		s = "fri"; break;
		case R.id.checkBoxSaturday: 	s = "sat"; break;
		case R.id.checkBoxSunday: 		s = "sun"; break;
		default: s = ""; break;
		}
		return s;
	}
	/**
	 * Maps a weekday checkbox id to 0 for Monday through 6 for Sunday, and any other view to null.
	 */
	private Integer getIntWeekDay(View v) {
		Integer i;
		switch (v.getId()) {
		case R.id.checkBoxMonday: 		i = 0; 	 break;
		case R.id.checkBoxTuesday: 		i = 1; 	 break;
		case R.id.checkBoxWednesday: 	i = 2;  break;
		case R.id.checkBoxThursday: 	i = 3; 	 break;
		case R.id.checkBoxFriday: 		i = 4; 	 break;
		case R.id.checkBoxSaturday: 	i = 5; 	 break;
		case R.id.checkBoxSunday: 		i = 6; 	 break;
		default: i = null; break;
		}
		return i;
	}

	/**
	 * The subscribe box's state is read only when a request is built, as the watch field.
	 */
	public void notifyMe(View view) {
		PCDebug.d("notify me check box has been clicked!");
	}
	/**
	 * The remote box's state is read by getRemoteCheckboxSetting when a request is built.
	 */
	public void remoteMe(View view) {
	}

	/**
	 * Owner layout: only the owner explanation shows, the guest panel is hidden and the invitation
	 * buttons appear only when inviting. PERMANENT_OWNER makes requests send type move, and since
	 * no picker opens for owners both instants stay 0 and start and end are omitted.
	 */
	private void createOwner() {
		PCDebug.d("create owner");
		findViewById(R.id.textBodyIntroExplanation).setVisibility(View.VISIBLE); //show body explanations
		findViewById(R.id.textView10).setVisibility(View.GONE);
		findViewById(R.id.textView11).setVisibility(View.VISIBLE);
		findViewById(R.id.textView12).setVisibility(View.GONE);
		findViewById(R.id.llGuestSettings).setVisibility(View.GONE);
		if (mUser2Edit == null) findViewById(R.id.rlInvitationGroup).setVisibility(View.VISIBLE);
		inviteType = PERMANENT_OWNER;
	}

	/**
	 * Guest layout with the guest settings panel shown; the invitation buttons appear only when no
	 * user is being edited.
	 */
	private void createGuest() {
		PCDebug.d("create guest");
		findViewById(R.id.textBodyIntroExplanation).setVisibility(View.VISIBLE); //show body explanations
		findViewById(R.id.textView10).setVisibility(View.GONE);
		findViewById(R.id.textView11).setVisibility(View.GONE);
		findViewById(R.id.textView12).setVisibility(View.VISIBLE);
		findViewById(R.id.llGuestSettings).setVisibility(View.VISIBLE);
		if (mUser2Edit == null) findViewById(R.id.rlInvitationGroup).setVisibility(View.VISIBLE);
		permanentAccess(null); // permanent access is the default for guests
	}

	/**
	 * Tab handler, also called with null from code. PERMANENT_GUEST makes getInviteStartStop drop
	 * start and end whatever the millisecond fields hold; the stored instants themselves are not
	 * reset.
	 */
	public void permanentAccess(View view) {
		hideOtherUnderlinesExcept(R.id.imgViewUnderlinePermanent);
		PCDebug.d("permanentAccess");
		findViewById(R.id.llWeekDays).setVisibility(View.GONE);
		findViewById(R.id.llFromDate).setVisibility(View.GONE);
		findViewById(R.id.llToAndFromDatetimes).setVisibility(View.GONE);
		findViewById(R.id.llFromDate).setVisibility(View.GONE);
		// Permanent access clears the daily window too; the fields do not exist yet when
		// createGuest calls this from onCreate.
		if (mDailyFrom != null) {
			setDailyStart("");
			setDailyEnd("");
		}
		inviteType = PERMANENT_GUEST;
	}

	/**
	 * Resets the shared calendar to now so the pickers open on the current date, then shows the
	 * weekday, range and daily rows; values picked earlier are kept.
	 */
	public void recurrentAccess(View view) {
		myCalendar.setTime(Calendar.getInstance().getTime());
		hideOtherUnderlinesExcept(R.id.imgViewUnderlineRecurrent);
		PCDebug.d("ShareLock, recurrentAccess");
		findViewById(R.id.llWeekDays).setVisibility(View.VISIBLE);
		findViewById(R.id.llToAndFromDatetimes).setVisibility(View.VISIBLE);
		findViewById(R.id.llFromDate).setVisibility(View.VISIBLE); 
		inviteType = RECURRING_GUEST;
	}

	/**
	 * Resets the calendar to now, shows only the date-time range and clears the daily window;
	 * setDailyStart is called unconditionally, so mDailyFrom must already exist.
	 */
	public void temporaryAccess(View view) {
		myCalendar.setTime(Calendar.getInstance().getTime());
		hideOtherUnderlinesExcept(R.id.imgViewUnderlineTemporary);
		PCDebug.d("temporaryAccess");
		findViewById(R.id.llWeekDays).setVisibility(View.GONE);
		findViewById(R.id.llFromDate).setVisibility(View.GONE);
		findViewById(R.id.llToAndFromDatetimes).setVisibility(View.VISIBLE);
		setDailyStart("");
		setDailyEnd("");
		inviteType = TEMPORARY_GUEST;
	}

	/**
	 * Ids missing from the layout are logged and skipped during hiding; the chosen view is looked
	 * up and shown afterwards.
	 */
	private void hideOtherUnderlinesExcept(int unhideView) {
		for (int hideViewId : underlineViews) {
			View hv = findViewById(hideViewId);
			if (hv != null) {
				hv.setVisibility(View.INVISIBLE);
			} else {
				PCDebug.e("Diz shoud no happenz");
			}
		}
		findViewById(unhideView).setVisibility(View.VISIBLE);
	}

	@SuppressLint("StringFormatInvalid")
	public void inviteByEkey(View view) {
		PCDebug.d("Invite By EKey");
		// Checked before the channel is stored, so a rejected window leaves invitationBy
		// unchanged.
		if (validInvitation()) {
			invitationBy = INVITATION_EKEY;
			final EditText ekeyUser = new EditText(this);
			ekeyUser.setHint(getString(R.string.danalock_user, BuildFlavor.getProductName()));
			AlertDialog.Builder ad = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.add_ekey_user)).setMessage(getString(R.string.type_danalock_name, BuildFlavor.getProductName()));
			ad.setView(ekeyUser);
			ad.setNeutralButton(R.string.dialog_cancel, null);
			ad.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String idstr = ekeyUser.getText().toString();
					PCDebug.d("user: "+idstr);
					userInvite(idstr);
				}
			});
			// show() returns the dialog, whose window the focus listener needs to force the soft
			// keyboard up once the field gains focus.
			final AlertDialog adia = ad.show();
			ekeyUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {       
				@Override
				public void onFocusChange(View v, boolean hasFocus) {   
					if (hasFocus) {
						adia.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);   
					}
				}
			});
		}
	}

	/**
	 * The SMS channel goes straight to inviteNewUserToLock with no recipient; the text the server
	 * returns is handed to an SMS app.
	 */
	public void inviteBySMS(View view) {
		PCDebug.d("Invite By SMS");
		if (validInvitation()) {
			invitationBy = INVITATION_SMS;
			userInvite(null);
		}
	}

	/**
	 * Stores INVITATION_ANDROID_SHARE, so the reply text goes to the system share chooser; no
	 * domain lookup happens on this path.
	 */
	public void inviteByEmail(View view) {
		PCDebug.d("Invite By mail");
		if (validInvitation()) {
			invitationBy = INVITATION_ANDROID_SHARE;
			userInvite(null);
		}
	}

	/**
	 * Opens a picker for contact e-mail rows; nothing starts when no installed app can handle the
	 * intent, and the pick arrives in onActivityResult.
	 */
	public void selectEmailContact() {

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_SELECT_CONTACT);
		}
	}

	/**
	 * Checks only the order of the two instants: from 5000 and to 0 fails with an error dialog,
	 * while 0 and 0, or 0 and any to, pass.
	 */
	public boolean validInvitation() {
		if (mFromInMillis > mToInMillis) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.invite_time_before_to_error)).setPositiveButton(R.string.dialog_okay, null).show();
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_CONTACT) {
			if (resultCode == RESULT_OK) {
				Uri contactUri = data.getData();
				String[] projection = {ContactsContract.CommonDataKinds.Email.DATA};
				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
				// The query is expected to return at least one row; the first row's DATA column
				// holds the address.
				cursor.moveToFirst();
				int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				String emailAddress = cursor.getString(column);
				cursor.close();
				PCDebug.d("email: "+emailAddress);
				if (emailAddress == null) {
					PCDebug.d("email is null");
					if (!isDestroyed()) {
						final EditText et = new EditText(this);
						new AlertDialog.Builder(this).setMessage(R.string.share_lock_type_in_email).setView(et).setNegativeButton(R.string.dialog_cancel, null)
						.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String eAddress = et.getText().toString();
								PCDebug.d("DialogBox mail: "+eAddress);
								if (eAddress != null && !eAddress.isEmpty()) {
									userInvite(eAddress);
								}
							}
						}).show();
					}
				} else {
					userInvite(emailAddress);
				}
			} else { // picker cancelled: ask for the address by hand
				PCDebug.d("ReSUlt Cancelled");
				if (!isDestroyed()) {
					final EditText et = new EditText(this);
					new AlertDialog.Builder(this).setMessage(R.string.share_lock_type_in_email).setView(et).setNegativeButton(R.string.dialog_cancel, null)
					.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String eAddress = et.getText().toString();
							PCDebug.d("DialogBox mail: "+eAddress);
							if (eAddress != null && !eAddress.isEmpty()) {
								userInvite(eAddress);
							}
						}
					}).show();
				}
			}
		}
	}

	/**
	 * Ekey and mail channels check the domain first so an existing account is relinked; SMS and
	 * share channels create a new invitation directly.
	 */
	private void userInvite(String IDSTR) {
		if (invitationBy == INVITATION_EKEY || invitationBy == INVITATION_MAIL) {
			checkIsUserAlreadyInDomainThenRelinkUserElseInviteUser(IDSTR);
		} else {
			inviteNewUserToLock(IDSTR);
		}
	}

	/*
	 * Relinks the user to the lock if already in the domain, otherwise sends a new invitation.
	 */
	private boolean checkIsUserAlreadyInDomainThenRelinkUserElseInviteUser(final String idstr) {
		// Fetches the domain list with user.list, then matches idstr case-insensitively against
		// each entry's mail for the mail channel or user name for the ekey channel. A match
		// relinks, and no match falls through to a fresh invite. The method returns false before
		// the reply arrives, so the result only comes through the callback.
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(JsonConverter.DomainLinkedUserServerResult.class, new AdvertismentHandler(this)), this);
		UserList service = restAdapter.create(UserList.class);

		String idu = UserManager.getInstance().getUsername(this);
		String idp = UserManager.getInstance().getPassword(this);
		String gcmId = GCMSetup.getGCMId(this);

		service.getUserlist("user.list", "Android-Ivory", idu, idp, gcmId,
				new retrofit.Callback<JsonConverter.DomainLinkedUserServerResult>() {
			@Override
			public void success(JsonConverter.DomainLinkedUserServerResult model, Response response) {
				List<DomainLinkedUserResponse> users = model.getResponse();
				// match on mail or user name
				if (invitationBy == INVITATION_MAIL) {
					for (DomainLinkedUserResponse user : users) {
						if (user.mail.equalsIgnoreCase(idstr)) {
							//start ReLink
							linkExistingUserToLock(idstr);
							return;
						}
					}
				} else if (invitationBy == INVITATION_EKEY) {
					for (DomainLinkedUserResponse user : users) {
						if (user.user.equalsIgnoreCase(idstr)) {
							//start ReLink
							linkExistingUserToLock(idstr);
							return;
						}
					}
				}
				PCDebug.d("check invite, idstr: "+idstr);
				inviteNewUserToLock(idstr);
			}

			@Override
			public void failure(RetrofitError error) {
				// A failed lookup is only logged; neither a relink nor an invite is attempted and
				// the screen stays open.
				PCDebug.d(error.toString());
			}
		});
		return false;
	}

	/**
	 * Returns null for permanent guests or a zero value, and Retrofit leaves a null field out of
	 * the form; e.g. a temporary guest with 5000 seconds sends 5000, a permanent guest sends
	 * nothing.
	 */
	private Integer getInviteStartStop(int INVITE_TYPE, int value) {
		return (INVITE_TYPE != PERMANENT_GUEST && value != 0) ? Integer.valueOf(value) : null;
	}

	/**
	 * Only recurring guests send weekdays; an empty selection becomes null so the field is left
	 * out.
	 */
	private String getWeekdays(int INVITE_TYPE) {
		String days = "";
		if (INVITE_TYPE == RECURRING_GUEST) {
			days = getWeekdaysAsString();
		}
		PCDebug.d("days param: "+days);
		return ("".equals(days)) ? null : days;
	}

	/**
	 * Sends user.invite through UserReLinking with the same fields as a new ekey or mail invite;
	 * owners map to move and every guest type to shadow. Error number 0 shows a confirmation whose
	 * OK finishes the activity, any other shows the server's error title and description and keeps
	 * the screen open.
	 */
	private void linkExistingUserToLock(final String idstr) {
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(this)), this);
		UserReLinking service = restAdapter.create(UserReLinking.class);

		String idu = UserManager.getInstance().getUsername(this);
		String idp = UserManager.getInstance().getPassword(this);
		String gcmId = GCMSetup.getGCMId(this);
		String typeOfInvite = (inviteType == PERMANENT_OWNER) ?
				"move" : "shadow";
				Integer start = getFromDateAsIntValue();
				Integer end = getToDateAsIntValue();
				String timezone = getTimeZone();
				String weekdays = getWeekdays(inviteType);
				String dailyStart = mHhMmFrom;
				String dailyEnd   = mHhMmTo;
				// watch is 1 when the subscribe box is ticked and 0 otherwise.
				int watch = (((CheckBox)findViewById(R.id.checkBoxSubscribe)).isChecked()) ? 1 : 0;
				Integer remote = getRemoteCheckboxSetting();

				PCDebug.d("user.invite, re-linking, idstr:"+idstr);
				service.userReLink("user.invite", "Android-Ivory", idu, idp, gcmId, idstr, typeOfInvite, mMacAddress, dailyStart, dailyEnd,
						start, end, timezone, weekdays, watch, remote, null,
						new retrofit.Callback<JsonConverter.SimpleServerResult>() {
					@Override
					public void success(JsonConverter.SimpleServerResult model, Response response) {
						if (model.getResult().getErrorNo().intValue() == 0) {
							if (!isDestroyed()) {
								String message = getString(R.string.user_granted_access_to_with_args, idstr, mAlias);
								new AlertDialog.Builder(ShareLockActivity.this).setTitle(getString(R.string.user_access_granted)).
								setMessage(message).setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
							}
						} else {
							PCDebug.e("Hello! - model.result.error != 0, " + model.getResult().getError() +", "
									+model.getResult().getErrorDescription());
							if (!isDestroyed()) {
								new AlertDialog.Builder(ShareLockActivity.this).setTitle(model.getResult().getError()).
								setMessage(model.getResult().getErrorDescription()).setPositiveButton(R.string.dialog_okay, null).show();
							}
						}
					}

					@Override
					public void failure(RetrofitError error) {
						PCDebug.d(error.toString());
					}
				});
	}

	/**
	 * Returns the default time zone's ID string; the raw offset is only logged.
	 */
	private String getTimeZone() {
		java.util.TimeZone timeZone = java.util.TimeZone.getDefault(); 
		String timeZoneName = timeZone.getID();
		PCDebug.e("MY TIME zONE name: "+timeZoneName+", rawOffset: "+timeZone.getRawOffset());
		return timeZone.getID();
	}

	/**
	 * Milliseconds are truncated to whole seconds, e.g. 1500 becomes 1, then filtered by
	 * getInviteStartStop; the int cast fits epoch seconds up to 2147483647.
	 */
	private Integer getToDateAsIntValue() {
		int seconds = (mToInMillis == 0) ? 0 : (int)(mToInMillis / 1000L);
		return getInviteStartStop(inviteType, seconds);
	}

	/**
	 * Same conversion and filtering for the start instant.
	 */
	private Integer getFromDateAsIntValue() {
		int seconds = (mFromInMillis == 0) ? 0 : (int)(mFromInMillis / 1000L);
		return getInviteStartStop(inviteType, seconds);
	}

	/**
	 * Two request shapes: ekey, mail or any edit save use userInviteV2 with a recipient and
	 * confirm in a dialog, everything else posts the SMS form without a recipient and hands the
	 * reply's combined text to an SMS app or share chooser. Each path finishes the activity only
	 * after success.
	 */
	private void inviteNewUserToLock(final String IDSTR) {
		String typeOfInvite = (inviteType == PERMANENT_OWNER) ?
				"move" : "shadow";
				Integer start = getFromDateAsIntValue();
				Integer end = getToDateAsIntValue();
				String timeZone = getTimeZone();
				String weekDays = getWeekdays(inviteType);
				// mUser2Edit is checked too because an edit save leaves invitationBy at 0, which
				// matches no channel constant.
				if (INVITATION_EKEY == invitationBy || INVITATION_MAIL == invitationBy || mUser2Edit != null) {
					RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
							JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(this)), this);
					UserInvitation service = restAdapter.create(UserInvitation.class);

					int watch;
					if (((CheckBox)findViewById(R.id.checkBoxSubscribe)).isChecked()) {
						watch = 1;
					} else {
						watch = 0;
					}

					String idu = UserManager.getInstance().getUsername(this);
					String idp = UserManager.getInstance().getPassword(this);
					String gcmId = GCMSetup.getGCMId(this);
					Integer remote = getRemoteCheckboxSetting();

					PCDebug.d("user.invite by ekey-user or Mail, IDSTR: "+IDSTR+", invBy: "+invitationBy);
					service.userInviteV2("user.invite", "Android-Ivory", idu, idp, gcmId, IDSTR, typeOfInvite, mMacAddress, mHhMmFrom, mHhMmTo,
							start, end, timeZone, weekDays, watch, remote, null,
							new retrofit.Callback<JsonConverter.SimpleServerResult>() {
						@Override
						public void success(JsonConverter.SimpleServerResult model, Response response) {
							if (model.getResult().getErrorNo().intValue() == 0) {
								PCDebug.d("Display text for successfully edited user?? "+(mUser2Edit != null ? "Yes! :)" : "nope, no user is being edited(likely a fresh invite)"));
								if (!isDestroyed()) {
									String message, messageTitle;
									if (mUser2Edit != null) {
										message = getString(R.string.user_successfully_edited, IDSTR);
										messageTitle = getString(R.string.user_edited);
									} else {
										message = getString(R.string.user_invite_message, IDSTR);
										messageTitle = getString(R.string.user_invited);
									}
									new AlertDialog.Builder(ShareLockActivity.this).setTitle(messageTitle).
									setMessage(message).setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).show();
								}
							} else {
								PCDebug.e("Hello! - model.result.error != 0, " + model.getResult().getError() +", "
										+model.getResult().getErrorDescription());
								if (!isDestroyed()) {
									new AlertDialog.Builder(ShareLockActivity.this).setTitle(model.getResult().getError()).
									setMessage(model.getResult().getErrorDescription()).setPositiveButton(R.string.dialog_okay, null).show();
								}
							}
						}

						@Override
						public void failure(RetrofitError error) {
							PCDebug.d(error.toString());
						}
					});
				} else {
					RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
							JsonConverter.getConverter(JsonConverter.InvitationServerResult.class, new AdvertismentHandler(this)), this);
					UserInvitation service = restAdapter.create(UserInvitation.class);

					String idu = UserManager.getInstance().getUsername(this);
					String idp = UserManager.getInstance().getPassword(this);
					String gcmId = GCMSetup.getGCMId(this);
					int watch = (((CheckBox)findViewById(R.id.checkBoxSubscribe)).isChecked()) ? 1 : 0;
					PCDebug.d("user.invite by SMS, idstr: "+null);
					Integer remote = getRemoteCheckboxSetting();
					// externalid and externaltype are sent as 0 here, while the V2 call passes
					// null and so omits externalid.
					service.userInviteSMS("user.invite", "Android-Ivory", idu, idp, gcmId, typeOfInvite, mMacAddress, start, end,
							mHhMmFrom, mHhMmTo, timeZone, weekDays, watch, remote, 0, 0,
							new retrofit.Callback<InvitationResponse>() {
						@Override
						public void success(InvitationResponse model, Response response) {
							// This response signals success with a null error message rather than
							// an error number.
							if (model.getErrorMsg() == null) {
								// Only the SMS and share channels act on the reply; any other
								// channel value leaves the screen as it is.
								if (invitationBy == INVITATION_SMS) {
									String smsMessage = model.getCombined();
									PCDebug.d("Invite_by_SMS, combined: "+smsMessage);
									// smsto: with no number lets the user choose the recipient in
									// the SMS app, with the server's text prefilled.
									startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
									.putExtra("sms_body", smsMessage));
									finish();
								} else if (invitationBy == INVITATION_ANDROID_SHARE) {
									String smsMessage = model.getCombined();
									PCDebug.d("Invite_by_Share, combined: "+smsMessage);
									Intent sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.putExtra(Intent.EXTRA_TEXT, smsMessage);
									sendIntent.setType("text/plain");
									startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_invitation_via)));
									finish();
								}
							} else {
								// Errors on this path are only logged; no dialog is shown.
								PCDebug.e("Hello! - model.result.error != 0, " + model.getErrorMsg());
							}
						}

						@Override
						public void failure(RetrofitError error) {
							PCDebug.d("failure "+error.toString());
						}
					});
				}
	}

	/**
	 * The three interfaces here all post form fields to /index.php relative to
	 * RestAdapterBuilder's base URL, with the command in cmd and the stored user name and password
	 * in idu and idp.
	 */
	public interface UserList {
		@FormUrlEncoded
		@POST("/index.php")
		void getUserlist(@Field("cmd")          String cmd,
				@Field("User-Agent")   String userAgent,
				@Field("idu")          String idu,
				@Field("idp")  		   String idp,
				@Field("and_pn_reg")   String gcmId,
				retrofit.Callback<JsonConverter.DomainLinkedUserServerResult> callback);
	}

	/**
	 * Maps the remote-access box to 1 or 0 for the remote form field.
	 */
	private Integer getRemoteCheckboxSetting() {
		CheckBox cb = (CheckBox)findViewById(R.id.checkBoxRemoteAccess); 
		return (cb.isChecked()) ? new Integer(1) : new Integer(0);
	}

	/**
	 * Sends mUser2Edit as idstr; its non-null value routes inviteNewUserToLock to userInviteV2
	 * whatever invitationBy holds.
	 */
	public void onClickSaveEditsOnUser(View v) {
		inviteNewUserToLock(mUser2Edit);
	}

	/**
	 * userInviteSMS has no idstr and replies with an InvitationResponse, userInviteV2 names the
	 * recipient and replies with the simple result wrapper. The two list start, end, dailystart
	 * and dailyend in a different order, so callers must follow each method's own argument order.
	 */
	public interface UserInvitation {
		@FormUrlEncoded
		@POST("/index.php")
		void userInviteSMS(@Field("cmd") String cmd,
				@Field("User-Agent")   String userAgent,
				@Field("idu")          String idu,
				@Field("idp") 		   String idp,
				@Field("and_pn_reg")   String gcmId,
				@Field("type")         String type,
				@Field("lock")         String lock,
				@Field("start")        Integer start,
				@Field("end")          Integer end,
				@Field("dailystart")   String dailyStart,
				@Field("dailyend")     String dailyEnd,
				@Field("timezone")     String timezone,
				@Field("weekdays")     String weekdays,
				@Field("watch")        Integer watch,
				@Field("remote")       Integer remote,
				@Field("externalid")   Integer externalId,
				@Field("externaltype") Integer externalType,
				retrofit.Callback<InvitationResponse> callback);

		@FormUrlEncoded
		@POST("/index.php")
		void userInviteV2(@Field("cmd")          String cmd,
				@Field("User-Agent")   String userAgent,
				@Field("idu")          String idu,
				@Field("idp") 		   String idp,
				@Field("and_pn_reg")   String gcmId,
				@Field("idstr")        String idstr,
				@Field("type")         String type,
				@Field("lock")         String lock,
				@Field("dailystart")   String dailyStart,
				@Field("dailyend")     String dailyEnd,
				@Field("start")        Integer start,
				@Field("end")          Integer end,
				@Field("timezone")     String timezone,
				@Field("weekdays")     String weekdays,
				@Field("watch")        Integer watch,
				@Field("remote")       Integer remote,
				@Field("externalid")   Integer externalId,
				retrofit.Callback<JsonConverter.SimpleServerResult> callback);
	}

	/**
	 * Same fields and order as userInviteV2; linkExistingUserToLock passes user.invite as cmd
	 * through it.
	 */
	public interface UserReLinking {
		@FormUrlEncoded
		@POST("/index.php")
		void userReLink(@Field("cmd")          String cmd,
				@Field("User-Agent")   String userAgent,
				@Field("idu")          String idu,
				@Field("idp") 		   String idp,
				@Field("and_pn_reg")   String gcmId,
				@Field("idstr")        String idstr,
				@Field("type")         String type,
				@Field("lock")         String lock,
				@Field("dailystart")   String dailyStart,
				@Field("dailyend")     String dailyEnd,
				@Field("start")        Integer start,
				@Field("end")          Integer end,
				@Field("timezone")     String timezone,
				@Field("weekdays")     String weekdays,
				@Field("watch")        Integer watch,
				@Field("remote")       Integer remote,
				@Field("externalid")   Integer externalId,
				retrofit.Callback<JsonConverter.SimpleServerResult> callback);
	}
}
