/*
 * Shows the user's pending advertisements as a vertical list of tappable rows and sends their
 * answers to the server. Tapping a row opens one dialog per form of that advertisement. Each
 * dialog lists only the form's submit controls whose id is ok, cancel or shadow. Picking one
 * removes the advertisement locally, hides its row, records a value in that row's response map,
 * and posts the map as a JSON string with the user's credentials and the advertisement token. The
 * activity-wide advs list is shared by the list builder and every click handler, and its emptiness
 * helps decide when the activity closes.
 */
package dk.prirevel.danalock.gcmmessages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.JsonConverter.SimpleServerResult;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.Advertisment;
import dk.prirevel.danalock.keys.models.Advertisment.Control;
import dk.prirevel.danalock.keys.models.Advertisment.Form;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.NotificationsHandler;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class PresentAdvertismentsActivity extends Activity {
	
	/**
	 * Pending advertisements read once in onCreate. Answer handlers remove entries, and once the
	 * list is empty the next answer is sent with the finish flag set.
	 */
	private ArrayList<Advertisment> advs;
	
	/**
	 * Control type and id values are compared case-insensitively in the row click handler. A
	 * control becomes a dialog choice only with type "submit" and id "ok", "cancel" or "shadow".
	 */
	static final String JSON_TYPE_SUBMIT = "submit";
	static final String JSON_ID_OK = "ok";
	static final String JSON_ID_CANCEL = "cancel";
	static final String JSON_ID_SHADOW = "shadow";
	static final String JSON_TYPE_PASSWORD = "password";
	static final String JSON_ID_PASSWORD = "password";
	static final String JSON_ID_RE_PASSWORD = "re-password";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PCDebug.d("PresentAdvActiv, onCreate()");
		
		// The layout is built in code rather than inflated.
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// A blank, small, padded line sits above the advertisement rows.
		TextView tv0 = new TextView(getBaseContext());
		tv0.setText("");
		tv0.setTextSize(10);
		tv0.setPadding(12, 5,12,12);
		tv0.setGravity(Gravity.CENTER);
		ll.addView(tv0);
		
		
		advs = AdvertismentHandler.getPendingAdvertisments(this);
		
		for(Advertisment adv : advs) {
			TextView tv = new TextView(this);
			// The body and the click_to_answer text are joined with no separator in between.
			tv.setText(adv.getBody()+ getString(R.string.click_to_answer));
			tv.setPadding(12, 8,12,8);
			tv.setClickable(true);
			tv.setBackgroundColor(getResources().getColor(R.color.Aorange));
			// Each row gets its own handler, so the response map and token belong to a single
			// advertisement.
			tv.setOnClickListener(new AdvertismanetClickHandler(adv));			
			ll.addView(tv);
			// A 3-pixel top margin separates consecutive rows.
			LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 3, 0, 0);
			tv.setLayoutParams(llp);
		}
		
		setContentView(ll);
	}
	

	
	/**
	 * Handles one advertisement row. It builds the form dialogs on click and sends the chosen
	 * answers. Its response map persists across clicks on the same row, so later posts also carry
	 * values recorded earlier.
	 */
	private class AdvertismanetClickHandler implements View.OnClickListener {

		private Advertisment advert;
		private Map<String, String> responseValues;
		private String responsePostTxt;
		private final String mToken;
		

		public AdvertismanetClickHandler(Advertisment adv) {
			this.advert = adv;
			this.responseValues = new HashMap<String, String>();
			responsePostTxt = "";
			mToken = adv.getToken();
		}



		@Override
		public void onClick(final View v) {
			
			
			// The pending-choice notification is dismissed as soon as any row is tapped, before
			// any dialog appears.
			NotificationsHandler.dismissNotificationForChoiceMaking(getBaseContext());
			
			List<Advertisment.Form> forms = advert.getForms();
			
			PCDebug.d("HandleAdverts, forms: " + forms);
			
			
			// Every form's dialog is created and shown in this one loop, so several dialogs can be
			// open at once. The last form's dialog is shown last.
			for (int i_f=0; i_f<forms.size(); i_f++) {
				
				Form form = forms.get(i_f);
				
				Builder ab = new AlertDialog.Builder(PresentAdvertismentsActivity.this).setTitle(form.getHeader()); 
				
				String [] to_be_deleted = {"", "", ""}; 

				ArrayList<String> alChoices = new ArrayList<String>();
				
				// kept parallel to alChoices, so a dialog item index selects its handler
				final ArrayList<DialogInterface.OnClickListener> handlerList = new ArrayList<DialogInterface.OnClickListener>();
				
				List<Advertisment.Control> controls = form.getControls();
				int i_c=0;
				for ( Control ctrl : controls ) {
					// true for the controls of the last form
					boolean lastForm;
					// Depends only on the form index. For example, with 3 forms it is true only
					// when i_f is 2.
					if (i_f == forms.size()-1 ) {
						lastForm = true;
					} else {
						lastForm = false;
					}
					
					// Controls that do not match are skipped but still counted by i_c, which is
					// used only in the log lines.
					if (JSON_TYPE_SUBMIT.equalsIgnoreCase(ctrl.getType()) ) {
						if (JSON_ID_OK.equalsIgnoreCase(ctrl.getId())) {
							PCDebug.d("f: " + i_f + ", c: " + i_c +", AdvClick, JsonIdOk, ctrl: "+ctrl+", ab: "+ab); 
							alChoices.add(ctrl.getCaption());
							handlerList.add(getDialogClickHandler(ctrl, advert, v, lastForm));
						} else if ( JSON_ID_CANCEL.equalsIgnoreCase(ctrl.getId()) ) {
							PCDebug.d("f: " + i_f + ", c: " + i_c + ", AdvClick, JsonIdCancel, ctrl: "+ctrl+", ab: "+ab);
							alChoices.add(ctrl.getCaption());
							handlerList.add(getDialogClickHandler(ctrl, advert, v, lastForm));
						} else if ( JSON_ID_SHADOW.equalsIgnoreCase(ctrl.getId()) ) {
							PCDebug.d("f: " + i_f + ", c: " + i_c + ", AdvClick, JsonIdShadow, ctrl: "+ctrl+", ab: "+ab);
							alChoices.add(ctrl.getCaption());
							handlerList.add(getDialogClickHandler(ctrl, advert, v, lastForm));
						}
					}
					i_c++;
				}
				

				PCDebug.d("choices: " + Arrays.asList(to_be_deleted));
				String[] choices = alChoices.toArray(new String[alChoices.size()]);
				// An item index selects the handler at the same position. For controls [text, ok,
				// cancel], the choices are [ok caption, cancel caption], and which = 1 runs the
				// cancel handler.
				ab.setItems(choices, new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface dialog, int which) {
						handlerList.get(which).onClick(dialog, which);
						PCDebug.d("booh, which: " + which);
					}
				});
				
				ab.create().show();
			}
			
			
			
		}

		/**
		 * Builds the action for one chosen control. It drops the advertisement from storage and
		 * from advs, hides the row, and clears the token-tagged notification only for the last
		 * form. finishAfter is true for the last form or when no advertisements remain.
		 */
		private DialogInterface.OnClickListener getDialogClickHandler(final Control ctrl, final Advertisment advert, final View v, final boolean lastForm) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AdvertismentHandler.removeAdvertisment(advert, PresentAdvertismentsActivity.this);
					if (lastForm) {
						NotificationsHandler.dismissNotificationIdTag(PresentAdvertismentsActivity.this, NotificationsHandler.ADVERTISMENT_NOTIFICATION_ID, advert.getToken());
					}
					v.setVisibility(View.GONE);
					advs.remove(advert);
					
					boolean finishAfter = lastForm;
					if ( advs.isEmpty() ) {
						finishAfter = true;
					}
					
					// No value and no posttext: record "value" under the control id and send with
					// no message. Posttext only: record "value" and send, with the posttext shown
					// under an okay button. A value with no options: record it and send with
					// finishing off. A value with options sends nothing. Example: an ok control
					// with posttext "Thanks" sends {"ok":"value"} and then shows "Thanks".
					if (empty(ctrl.getValue()) && empty(ctrl.getPosttext())) {
						responseValues.put(ctrl.getId(), "value");
						respondToAdvertisement(null, ctrl.getCaption(), finishAfter);
					} else if (empty(ctrl.getValue()) && !empty(ctrl.getPosttext())) {
						responseValues.put(ctrl.getId(), "value");
						responsePostTxt = ctrl.getPosttext();
						respondToAdvertisement(ctrl.getPosttext(), getResources().getString(R.string.dialog_okay), finishAfter);
					} else if (!empty(ctrl.getValue()) && ctrl.getOptions().keySet().isEmpty()) {
						responseValues.put(ctrl.getId(), ctrl.getValue());
						respondToAdvertisement(null, null, false);
					}
				}
			};
		}
		
		
		/**
		 * On an "Ok" reply with no message, the activity finishes at once. With a message, the
		 * activity first shows it, then schedules a key fetch and broadcasts "extra_reload_keys",
		 * and finishes only if lastActionFinishAfter is set. On any other reply, it finishes only
		 * when the server returned no advertisements and none remain locally. A failed request shows
		 * the error and the activity stays open.
		 */
		public void respondToAdvertisement(final String message, final String caption, final boolean lastActionFinishAfter) {
		
			// A new adapter and service are built for each response.
			RestAdapter ra = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(SimpleServerResult.class, new AdvertismentHandler(PresentAdvertismentsActivity.this)), PresentAdvertismentsActivity.this);
			AdvertisementeResponser service = ra.create(AdvertisementeResponser.class);
			
			String idu = UserManager.getInstance().getUsername(PresentAdvertismentsActivity.this);
			String idp = UserManager.getInstance().getPassword(PresentAdvertismentsActivity.this);
			String idi = UserManager.getInstance().getDeviceId(PresentAdvertismentsActivity.this);
			String dialect = getString(R.string.productname);
			// The map is serialized at send time, so it includes every value recorded by earlier
			// choices on this row.
			String responseStr = getJSonArg(responseValues); 
			
			service.respond("advertisment.respond", "Android-Ivory", idu, idp, idi, dialect, mToken, responseStr, new Callback<SimpleServerResult>() {
				@Override
				public void success(SimpleServerResult simpleServerResult, Response response) {
					PCDebug.d("ResultAdvertisment, hello result: " + simpleServerResult.getResponse() + ", Advertisements: " +simpleServerResult.getAdvertisments());
					// A null response is not treated as Ok and falls through to the else branch.
					if (simpleServerResult.getResponse() != null && simpleServerResult.getResponse().equalsIgnoreCase("Ok")) {
						if (empty(message) || PresentAdvertismentsActivity.this == null  || PresentAdvertismentsActivity.this.isDestroyed()) {
							finish();
						} else {
							new AlertDialog.Builder(PresentAdvertismentsActivity.this).setMessage(message).setPositiveButton(caption, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									KeyManager.getInstance().setGetKeysAlarm(0, PresentAdvertismentsActivity.this);
									Intent intent = new Intent();
									intent.setAction("extra_reload_keys");
									PresentAdvertismentsActivity.this.sendBroadcast(intent);
									if (lastActionFinishAfter) {
										finish();
									}
								}
							}).show();
						}
					} else {
						// Without Ok, the activity closes only if the server returned no
						// advertisements and none remain locally.
						if (simpleServerResult.getAdvertisments() == null && advs.isEmpty()) {
							finish();
						}
					}
				}
				@Override
				public void failure(RetrofitError error) {
					new RetrofitErrorHandling().doErrorHandling(error, PresentAdvertismentsActivity.this);
				}
			}
	);
			
		}

		
		/**
		 * Builds a JSON object by concatenation. The counter adds a comma after each pair except
		 * the last. For example, {a=1, b=2} gives {"a":"1","b":"2"} in HashMap iteration order,
		 * and an empty map gives {}.
		 */
		private String getJSonArg(Map<String, String> map) {
//				{"bla":"adsf","foo":"jgfjdg"}
			String retstr = "{";
			int c = 0;
			for( String key : map.keySet() ) {
				c++;
				retstr+="\"" + key + "\":\""+ map.get(key)+"\"";
				if (c<map.size()) {
					retstr+=",";
				}
			}
			return retstr+"}";
		}
	}



	/**
	 * True for null or a zero-length string. A string of spaces counts as non-empty.
	 */
	private boolean empty(String s) {
		return s == null || "".equalsIgnoreCase(s);
	}


	/**
	 * Retrofit form-encoded POST. The void return with a trailing Callback makes the call
	 * asynchronous, with the result delivered to success or failure.
	 */
	public interface AdvertisementeResponser {
		@POST("/index.php")
		@FormUrlEncoded
		public void respond(
				@Field("cmd") String cmd,
				@Field("User-Agent") String userAgent,
				@Field("idu") String idu,
				@Field("idp") String idp,
				@Field("idi") String idi,
				@Field("dialect") String dialect,				
				@Field("token") String token,
				@Field("response") String response,			
				Callback<SimpleServerResult> callback);
	}
	
}
