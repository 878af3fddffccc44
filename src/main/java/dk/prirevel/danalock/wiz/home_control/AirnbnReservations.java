/*
 * Shows one listing's link to a lock and, when the two are linked, that listing's reservations.
 * The user links or unlinks them with a switch and can email an access invitation to a guest.
 * onCreate caches the credentials and push id, reads the lock and listing from the intent, and
 * asks the server which listing the lock is associated with; a match checks the switch and loads
 * the reservations. The switch listener is attached only after that reply and posts associate or
 * disassociate as the user flips the switch. Each reservation row with status accept gets a share
 * button that requests an invitation covering the reservation's time span and hands its text to an
 * email app.
 */
package dk.prirevel.danalock.wiz.home_control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.models.InvitationResponse;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.ShareLockActivity;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.home_control.models.AirbnbAssociateResponse;
import dk.prirevel.danalock.wiz.home_control.models.ReservationResponse;

import java.nio.CharBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AirnbnReservations extends SwipableWithoutNextPrevBtnsActionBarActivity {
	/**
	 * mCurrentlyAssociatedToListingsId holds the listing id the server last reported, or this
	 * listing's id after a successful associate; the switch-off branch compares it with mListingId
	 * before disassociating.
	 */
	String mMacAddress, mAlias, mListingId, mListingName,
			mCurrentlyAssociatedToListingsId;
	ListView listView;
	Switch mSwitchAssociated;
	/**
	 * Cached once in onCreate and sent with every server command from this screen.
	 */
	private String mGcmId;
	private String mIdu;
	private String mIdp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airnbn_reservations);
		mIdu = UserManager.getInstance().getUsername(this);
		mIdp = UserManager.getInstance().getPassword(this);
		mGcmId = GCMSetup.getGCMId(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mMacAddress = extras.getString("extra_mac_address");
			mListingId = extras.getString(AirbnbListingsActivity.EXTRA_LISTING_ID);
			mListingName = extras.getString(AirbnbListingsActivity.EXTRA_LISTING_NAME);
			mAlias = extras.getString(AirbnbListingsActivity.EXTRA_LOCK_ALIAS);
		}
		((TextView) findViewById(R.id.header)).setText(mListingName);
		((TextView) findViewById(R.id.explanationHeader))
				.setText(getString(R.string.associate_explanation, mAlias));
	
		listView = (ListView) findViewById(R.id.listViewReservations);
		mSwitchAssociated = (Switch) findViewById(R.id.switchAssociated);

		// The converter is built for AirbnbAssociateServerResult to match the isassociated call
		// made below.
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(
						JsonConverter.AirbnbAssociateServerResult.class,
						new AdvertismentHandler(this)), this);
		AirbnbListingsActivity.AirBnb service = restAdapter.create(AirbnbListingsActivity.AirBnb.class);
		openDialog();
		service.isassociate("airbnb.isassociated", "Android-Ivory", mIdu,
				mIdp, mGcmId, mMacAddress, new retrofit.Callback<AirbnbAssociateResponse>() {

					@Override
					public void success(AirbnbAssociateResponse result,
							Response response) {
						
						// The ids are compared without regard to case. A match means the lock is
						// already linked to the shown listing, so the reservations are fetched
						// right away.
						mCurrentlyAssociatedToListingsId = result.getId();
						if (result.getId().equalsIgnoreCase(
								mListingId)) {
							mSwitchAssociated.setChecked(true);
							listReservation();
						} else {
							mSwitchAssociated.setChecked(false);
						}
						// The listener is attached only after the switch has been set from the
						// server state, so that first setChecked does not trigger an associate or
						// disassociate call. setSwitchOnCheckedListener opens the progress dialog,
						// and the closeDialog that follows dismisses it again.
						setSwitchOnCheckedListener();
						closeDialog();
					}

					@Override
					public void failure(RetrofitError error) {
						// On failure no listener is ever attached, so flipping the switch
						// afterwards makes no server call.
						closeDialog();

					}
				});

	}

	private ProgressDialog dialog = null;

	/**
	 * Created on first use and reshown if hidden; each open after a close builds a new dialog,
	 * because closeDialog clears the field.
	 */
	private void openDialog() {
		if (dialog == null) {
			dialog = ProgressDialog.show(this, "",
					getString(R.string.waiting_for_server), false);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Fetches the reservations for mListingId on this lock and replaces the list's adapter with
	 * them, closing the progress dialog however the call ends.
	 */
	private void listReservation() {
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(
						JsonConverter.ReservationsServerResult.class,
						new AdvertismentHandler(this)), this);
		AirbnbListingsActivity.AirBnb service = restAdapter.create(AirbnbListingsActivity.AirBnb.class);
		service.reservations(
				"airbnb.reservations",
				"Android-Ivory",
				mIdu,
				mIdp,
				mGcmId,
				mMacAddress,
				mListingId,
				new retrofit.Callback<JsonConverter.ReservationsServerResult>() {

					@Override
					public void success(
							JsonConverter.ReservationsServerResult model,
							Response response) {
						List<ReservationResponse> list = model.getResponse();
						PCDebug.d("reservations " + list);
						BaseAdapter adapter = getReservationsAdapter(list);

						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						closeDialog();
					}

					@Override
					public void failure(RetrofitError error) {
						PCDebug.d("failure: " + error.toString());
						closeDialog();
					}
				});
	}

	/**
	 * Wraps the list directly, so row positions are list indices. Each row shows the reservation
	 * id, start, end and status through a format string, with the text up to the end of the id in
	 * bold.
	 */
	private BaseAdapter getReservationsAdapter(
			final List<ReservationResponse> list) {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public ReservationResponse getItem(int pos) {
				return list.get(pos);
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) AirnbnReservations.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.textview_listrow,
						parent, false);

				final TextView textView = (TextView) rowView
						.findViewById(R.id.rowLabel);
				Button btnShare = (Button) rowView
						.findViewById(R.id.btnShareKey);

				final ReservationResponse reservation = list.get(position);

				// Start and end arrive as strings of seconds since the epoch, and multiplying by
				// 1000 gives the milliseconds Calendar expects: "1000" becomes 1000000 ms. Both
				// are formatted in the device's default locale and time zone.
				DateFormat df = DateFormat.getDateTimeInstance();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(Long.parseLong(reservation.getStartDate())
						* 1000L);

				String startDate = df.format(c.getTime());

				c.setTimeInMillis(Long.parseLong(reservation.getEndDate())
						* 1000L);

				String endDate = df.format(c.getTime());
				PCDebug.d("start: " + startDate + ", end: " + endDate);

				// reservation id, start, end and status of the reservation.

				String reservationId = reservation.getResevationId();
				String rowString = getString(
						R.string.airbnb_reservation_row_item,
						reservationId,
						startDate,
						endDate,
						reservation.getStatus());
				SpannableString spanString = new SpannableString(rowString);
				// Bold runs from the start of the row to the end of the first occurrence of the
				// id. If the formatted row begins "Reservation 42, " the id "42" sits at index 12,
				// so boldLen is 14.
				int boldLen = rowString.indexOf(reservationId)+reservationId.length();
				
				// Logs the row and, below it, boldLen spaces between carets (a fresh CharBuffer's
				// NUL characters turned into spaces), so the second caret marks where the bold
				// ends.
				PCDebug.d("a String\n another string \n rowString : "+rowString+"\n             ^"+((CharBuffer.allocate(boldLen)).toString().replace('\0', ' '))+"^");
				
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, boldLen, 0);
				
				textView.setText(spanString);

				// Only reservations whose status is accept, in any letter case, keep a working
				// share button; every other row hides it.
				if (reservation.getStatus().equalsIgnoreCase("accept")) {
					btnShare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sendEmail(reservation);
						}
					});
				} else {
					btnShare.setVisibility(View.GONE);
				}

				return rowView;
			}

		};
	}

	/**
	 * Requests a user.invite for this lock covering the reservation's start and end seconds in the
	 * device's time zone. On success it opens an email app addressed to the guest, with the
	 * server's combined text as the body.
	 */
	private void sendEmail(final ReservationResponse reservation) {
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(
						JsonConverter.InvitationServerResult.class,
						new AdvertismentHandler(this)), this);
		ShareLockActivity.UserInvitation service = restAdapter
				.create(ShareLockActivity.UserInvitation.class);
		
		String key_name = null;
		int smsEmail = 1;
		PCDebug.d("user.invite by SMS, idstr: " + key_name);
		String timeZone = getTimeZone();
		
		Integer start = Integer.parseInt(reservation.getStartDate()), 
				end = Integer.parseInt(reservation.getEndDate());
		
		String startTime = null;
		String endTime = null;
		String recur = null;
		int stateSet = 0;
		int insideOnly = 1;
		int scheduleOnBtn = 1;
		openDialog();
		// Besides the credentials and lock, this passes the fixed values set above for smsEmail,
		// stateSet, insideOnly and scheduleOnBtn, and null for the times of day and the
		// recurrence.
		service.userInviteSMS(
				"user.invite",
				"Android-Ivory",
				mIdu,
				mIdp,
				mGcmId,
				"shadow",
				mMacAddress,
				start,
				end,
				startTime,
				endTime,
				timeZone,
				recur,
				smsEmail,
				stateSet,
				insideOnly,
				scheduleOnBtn,
				new retrofit.Callback<InvitationResponse>() {

					@SuppressLint("StringFormatInvalid")
					@Override
					public void success(InvitationResponse model,
							Response response) {
						final String message = model.getCombined();
						final String recipients[] = { reservation.getGuestEmail()};
						// ACTION_SENDTO with a bare mailto: URI limits the choice to email apps;
						// the recipients go into EXTRA_EMAIL as an array, here holding only the
						// guest's address.
						final Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_EMAIL, recipients);
						intent.putExtra(
								Intent.EXTRA_SUBJECT,
								getString(R.string.airbnb_email_subject,
										BuildFlavor.getProductName()));
						intent.putExtra(Intent.EXTRA_TEXT, message);
						// When no installed app can handle the intent, nothing is started and only
						// the dialog is closed.
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}
						closeDialog();
					}

					@Override
					public void failure(RetrofitError e) {
						// The dialog is closed and no email is prepared.
						PCDebug.d("failure in sending invitation");
						closeDialog();
					}
				});
	}

	/**
	 * returns Europe/Copenhagen or GMT +1 etc. (dependand on users time zone)
	 */
	private String getTimeZone() {
		TimeZone t = TimeZone.getDefault();
		String name = t.getID();
		PCDebug.e("MY TIME zONE name: " + name + ", rawOffset: "
				+ t.getRawOffset());
		return t.getID();
	}

	
	/**
	 * Associates the lock with the listing when switched on, disassociates it when switched off.
	 */
	private void setSwitchOnCheckedListener() {

		// One service is built for both commands and captured by the listener, so every flip of
		// the switch reuses it.
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(
						JsonConverter.SimpleServerResult.class,
						new AdvertismentHandler(this)), this);
		final AirbnbListingsActivity.AirBnb service = restAdapter.create(AirbnbListingsActivity.AirBnb.class);

		openDialog();
		mSwitchAssociated
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the switch posts associate for this listing. Unchecking posts
						// disassociate only when the recorded association is this listing;
						// otherwise the switch just turns off with no server call.
						if (isChecked) {
							// associate automatically.

							service.associate("airbnb.associate",
									"Android-Ivory", mIdu, mIdp, mGcmId,
									mMacAddress, mListingId,
									new retrofit.Callback<JsonConverter.SimpleServerResult>() {

										@Override
										public void success(
												JsonConverter.SimpleServerResult model,
												Response response) {
											PCDebug.d("put in a red button / label is associate: "
													+ model.getResult()
															.getError());
											// A reply whose error text is Ok, in any letter case,
											// counts as success: the association is recorded and
											// the reservations are loaded.
											if ("Ok"
													.equalsIgnoreCase(model
															.getResult()
															.getError())) {
												mCurrentlyAssociatedToListingsId = mListingId;
												// The switch is already checked at this point, so
												// this call does not fire the listener again.
												mSwitchAssociated
														.setChecked(true);
												listReservation();
											} else {
												// Any other reply unchecks the switch, which fires
												// this listener again with isChecked false; that
												// pass disassociates only if the recorded id equals
												// this listing. The alert names the listing the
												// server last reported, and its OK button closes the
												// screen.
												mSwitchAssociated
														.setChecked(false);

												AlertDialog ad = new AlertDialog.Builder( AirnbnReservations.this)
														.setTitle(
																R.string.error)
														.setMessage(
																getString(
																		R.string.airbnb_already_associated_to_listing,
																		mCurrentlyAssociatedToListingsId))
														.setPositiveButton(
																R.string.dialog_okay,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialogInterface,
																			int which) {
																		AirnbnReservations.this
																				.finish();
																	}
																})
														.create();
												ad.show();
												PCDebug.d("description: "
														+ model.getResult()
																.getErrorDescription());
												closeDialog();
											}
										}

										@Override
										public void failure(
												RetrofitError error) {
											PCDebug.d("failure: "
													+ error.toString());
											closeDialog();
										}
									});
						} else {
							// disassociate automatically.
							if (mCurrentlyAssociatedToListingsId
									.equalsIgnoreCase(mListingId)) {
								openDialog();
								service.disassociate(
										"airbnb.disassociate",
										"Android-Ivory",
										mIdu,
										mIdp,
										mGcmId,
										mMacAddress,
										new retrofit.Callback<JsonConverter.SimpleServerResult>() {

											@Override
											public void success(
													JsonConverter.SimpleServerResult model,
													Response response) {
												PCDebug.d("remove red button / label is not associate");
												// The switch is already off here, so no repeat
												// callback fires, and the list is swapped for an
												// empty adapter. mCurrentlyAssociatedToListingsId
												// keeps its previous value.
												mSwitchAssociated
														.setChecked(false);

												BaseAdapter adapter = getReservationsAdapter(new ArrayList<ReservationResponse>());
												listView.setAdapter(adapter);
												adapter.notifyDataSetChanged();
												closeDialog();
											}

											@Override
											public void failure(
													RetrofitError error) {
												// On failure the switch stays off and the
												// reservations already shown remain in the list.
												PCDebug.d("failure: "
														+ error.toString());
												closeDialog();
											}
										});
							}
						}

					}
				});
	}
}
