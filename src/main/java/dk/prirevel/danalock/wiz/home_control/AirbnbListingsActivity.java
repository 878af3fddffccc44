/*
 * Shows the rental listings the server links to one lock and opens the reservations screen for the
 * listing the user taps. onCreate reads the lock's MAC address and alias from the launching
 * intent. Every onResume shows a progress dialog and posts the airbnb.listings command with the
 * stored user name, password and push registration id. The reply fills the ListView through an
 * adapter built over the returned list. The nested AirBnb interface is the form-encoded Retrofit
 * API for every listing command and is reused by the reservations screen, while openDialog and
 * closeDialog share the single dialog field.
 */
package dk.prirevel.danalock.wiz.home_control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.home_control.models.AirbnbAssociateResponse;
import dk.prirevel.danalock.wiz.home_control.models.ListingResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class AirbnbListingsActivity extends SwipableWithoutNextPrevBtnsActionBarActivity {
	/**
	 * Both come from the launching intent and are passed on unchanged to the reservations screen;
	 * they stay null when the intent carries no extras.
	 */
	String mMacAddress, mAlias;
	ListView listView;
	/**
	 * Intent extra keys shared with AirnbnReservations, which reads the listing id, name and lock
	 * alias back under these same names.
	 */
	public static final String EXTRA_LISTING_NAME = "dk.prirevel.danalock.wiz.home_control.AirbnbListingsActivity.EXTRA_LISTING_NAME";
	public static final String EXTRA_LISTING_ID = "dk.prirevel.danalock.wiz.home_control.AirbnbListingsActivity.EXTRA_LISTING_ID";
	public static final String EXTRA_LOCK_ALIAS = "dk.prirevel.danalock.wiz.home_control.AirbnbListingsActivity.EXTRA_LOCK_ALIAS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airbnb_listings);
		listView = (ListView) findViewById(R.id.listViewListings);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mMacAddress = extras.getString("extra_mac_address");
			mAlias = extras.getString(EXTRA_LOCK_ALIAS);
		}

	}

	/**
	 * Every method posts a form to the same /index.php path, and the cmd field picks the server
	 * operation. idu and idp carry the stored user name and password, and_pn_reg the push
	 * registration id, and lock the MAC address. Calls are asynchronous: the parsed result or a
	 * RetrofitError arrives in the given callback.
	 */
	public interface AirBnb {
		@FormUrlEncoded
		@POST("/index.php")
		void listings(
				@Field("cmd") String cmd,
				@Field("User-Agent") String userAgent,
				@Field("idu") String idu,
				@Field("idp") String idp,
				@Field("and_pn_reg") String and_pn_reg,
				@Field("lock") String lock,
				retrofit.Callback<JsonConverter.ListingServerResult> callback);

		@FormUrlEncoded
		@POST("/index.php")
		void reservations(
				@Field("cmd") String cmd,
				@Field("User-Agent") String userAgent,
				@Field("idu") String idu,
				@Field("idp") String idp,
				@Field("and_pn_reg") String and_pn_reg,
				@Field("lock") String lock,
				@Field("listing_id") String listingsId,
				retrofit.Callback<JsonConverter.ReservationsServerResult> callback);

		@FormUrlEncoded
		@POST("/index.php")
		void isassociate(
				@Field("cmd") String cmd,
				@Field("User-Agent") String userAgent,
				@Field("idu") String idu,
				@Field("idp") String idp,
				@Field("and_pn_reg") String and_pn_reg,
				@Field("lock") String lock,
				retrofit.Callback<AirbnbAssociateResponse> callback);

		@FormUrlEncoded
		@POST("/index.php")
		void disassociate(
				@Field("cmd") String cmd,
				@Field("User-Agent") String userAgent,
				@Field("idu") String idu,
				@Field("idp") String idp,
				@Field("and_pn_reg") String and_pn_reg,
				@Field("lock") String lock,
				retrofit.Callback<JsonConverter.SimpleServerResult> callback);

		@FormUrlEncoded
		@POST("/index.php")
		void associate(
				@Field("cmd") String cmd,
				@Field("User-Agent") String userAgent,
				@Field("idu") String idu,
				@Field("idp") String idp,
				@Field("and_pn_reg") String and_pn_reg,
				@Field("lock") String lock,
				@Field("listing_id") String listingsId,
				retrofit.Callback<JsonConverter.SimpleServerResult> callback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openDialog();
		// The converter is built for ListingServerResult, the type this call's callback expects;
		// each other call in the reservations screen builds its own adapter with the converter
		// matching its result type.
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
				JsonConverter.getConverter(JsonConverter.ListingServerResult.class,
						new AdvertismentHandler(this)), this);
		AirBnb service = restAdapter.create(AirBnb.class);
		String idu = UserManager.getInstance().getUsername(this);
		String idp = UserManager.getInstance().getPassword(this);
		String gcmId = GCMSetup.getGCMId(this);
		// Runs on every resume, so coming back from the reservations screen reloads the listings.
		service.listings("airbnb.listings",
				"Android-Ivory", idu, idp, gcmId, mMacAddress,
				new retrofit.Callback<JsonConverter.ListingServerResult>() {
					@Override
					public void success(JsonConverter.ListingServerResult model,
							Response response) {
						// The user may have left; the dialog went with the activity.
						if (isDestroyed())
							return;
						// A null response list becomes an empty adapter below, so the list view is
						// cleared rather than left showing old rows.
						final List<ListingResponse> list = model.getResponse();
						PCDebug.d("size of list: "
								+ (list != null ? list.size() : "0")
								+ ", error: "
								+ model.getResult().getError());

						BaseAdapter adapter;
						if (list != null) {
							adapter = getListingsAdapter(list);
						} else {
							adapter = getListingsAdapter(new ArrayList<ListingResponse>());
						}
						
						// A positive error number shows the server's error title and description,
						// but the adapter is still set afterwards, so an error reply with no list
						// ends with an empty list under the alert.
						if(model.getResult().getErrorNo()>0){
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(AirbnbListingsActivity.this);
							alertDialog.setTitle(model.getResult().getError())
							.setMessage(model.getResult().getErrorDescription())
							.setPositiveButton(R.string.dialog_okay, null).show();
						}

						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						closeDialog();
					}

					@Override
					public void failure(RetrofitError error) {
						// On a transport or conversion failure only the dialog is closed; the list
						// keeps whatever adapter it already had.
						PCDebug.d("failure: " + error.toString());
						closeDialog();
					}
				});

	}

	/**
	 * Wraps the given list directly; getCount, getItem and getView all index into it, so positions
	 * are list indices and a row's id is its position.
	 */
	private BaseAdapter getListingsAdapter(final List<ListingResponse> list) {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int pos) {
				return list.get(pos);
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A new row is inflated on every call; the recycled view argument is not reused.
				LayoutInflater inflater = (LayoutInflater) AirbnbListingsActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.textview_listrow,
						parent, false);

				final TextView textView = (TextView) rowView
						.findViewById(R.id.rowLabel);
				final ListingResponse listing = list.get(position);

				
				// The span runs from 0 to the name's length, so the whole label is bold.
				int boldLen = listing.getName().length();
				SpannableString spanString = new SpannableString(listing.getName());
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, boldLen, 0);
				
				textView.setText(spanString);
				// remove share key button because it's not usable here:
				rowView.findViewById(R.id.btnShareKey).setVisibility(View.GONE);

				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Passes the lock's MAC address and alias together with the tapped
						// listing's id and name; the reservations screen reads them back with the
						// same keys.
						startActivity(new Intent(AirbnbListingsActivity.this,
								AirnbnReservations.class)
								.putExtra(EXTRA_LISTING_ID, listing.getId())
								.putExtra(EXTRA_LISTING_NAME, listing.getName())
								.putExtra(EXTRA_LOCK_ALIAS, mAlias)
								.putExtra("extra_mac_address", mMacAddress));
					}
				});
				return rowView;
			}

		};
	}

	/**
	 * Creates the dialog on first use and reshows it if it is hidden. Because closeDialog nulls
	 * the field, each open after a close builds a fresh dialog that cannot be cancelled.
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

	/**
	 * Does nothing when no dialog exists, so the success, failure and onDestroy paths can all call
	 * it in any order.
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Dismisses a dialog that is still showing when the activity ends before the server replies.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDialog();
	}

	private ProgressDialog dialog = null;
}
