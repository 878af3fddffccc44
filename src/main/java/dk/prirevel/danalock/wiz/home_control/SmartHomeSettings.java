/*
 * Lets the user link or unlink home integrations for one lock, identified by the MAC address
 * passed in the launching intent. onCreate loads the stored key for that MAC, marks Nest and
 * Harmony as connected when their key fields are non-empty, and caches the username, password and
 * push registration id that every server request sends. Each Nest or Harmony click either POSTs a
 * clear command and then reloads keys from the server, or POSTs a URL-request command and opens
 * the returned URL in a browser. The Z-Wave button starts ZWaveActivity for a result, which
 * onActivityResult turns into a dialog or passes on as a refresh request.
 */
package dk.prirevel.danalock.wiz.home_control;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.JsonConverter.GetUrlServerResult;
import dk.prirevel.danalock.keys.JsonConverter.SimpleServerResult;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class SmartHomeSettings extends SwipableWithoutNextPrevBtnsActionBarActivity {
	
	/**
	 * Serves both as the request code for starting ZWaveActivity and as the result code that
	 * activity sets on success, so onActivityResult checks both against it.
	 */
	public static int ZWaveResult = 244;
	private String mMacAddress;
	PLCIR mKey;
	private boolean is_nest_connected = false;
	private boolean is_harmony_connected = false;
	/**
	 * Command names sent in the "cmd" form field to ask the server for each service's
	 * authorization URL.
	 */
	private static String CMD_NEST = "nest.geturl";
	private static String CMD_HARMONY = "harmony.geturl";
	
	/**
	 * These three are filled at the end of onCreate and sent as form fields by every request
	 * below, so they must be set before any click handler runs.
	 */
	private String mGcmId;
	private String mIdu;
	private String mIdp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_home_settings);
		
		Bundle extras = getIntent().getExtras();
		// With no extras, mMacAddress stays null and the key lookup below runs with null.
		if (extras != null)	{
			mMacAddress = extras.getString("extra_mac_address");
		}
		
		PCDebug.i("Look it's a mac!: " + mMacAddress);
		
		// getData() is dereferenced right after this, so the screen depends on the lookup
		// returning a key for the MAC.
		mKey = KeyManager.getInstance().getKnownKey(mMacAddress,this);
		
		PCDebug.d("keystyff(n): " + mKey.getData().nest);
		PCDebug.d("keystyff(h): " + mKey.getData().harmony);
		
		// A field counts as connected when it is non-null and its string form is not empty; the
		// label then offers removal, and the same flag makes the click handler clear the link
		// instead of starting a new one.
		if(mKey.getData().nest != null && !"".equals(mKey.getData().nest.toString())) {
			PCDebug.d("nest not null");
			is_nest_connected=true;
			
			((TextView)findViewById(R.id.nestTextview)).setText("remove nest");
			
		}
		
		if(mKey.getData().harmony != null && !"".equals(mKey.getData().harmony.toString())) {
			PCDebug.d("harmony not null");
			is_harmony_connected=true;
			((TextView)findViewById(R.id.harmonyTextview)).setText("remove Harmony");
		}
		
		////GET USER CREDENTIALS
		mIdu = UserManager.getInstance().getUsername(this);
		mIdp = UserManager.getInstance().getPassword(this);
		mGcmId = GCMSetup.getGCMId(SmartHomeSettings.this);
	}
	
	public void onClickSmartHomeNest(View view) {
		
		// Connected: send "nest.clear" and show progress in the label; otherwise fetch a Nest
		// authorization URL and open it.
		if(is_nest_connected) {
			
			//remove the connection to NEST
			final TextView nestText = ((TextView)findViewById(R.id.nestTextview));
			nestText.setText("clearing nest");
			
			//FORMAT
			RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
			JsonConverter.getConverter(SimpleServerResult.class,new AdvertismentHandler(this)), SmartHomeSettings.this);
			
			//CREATE SERVICE
			Nest service = restAdapter.create(Nest.class);
		
			
			// On success the label shows "cleared" and the key list is requested again from the
			// server; on failure only the label changes.
			service.clearNest("nest.clear", "Android-Ivory", mIdu, mIdp, mGcmId,mMacAddress, new Callback<SimpleServerResult>() {
				public void success(SimpleServerResult simpleServerResult, Response response) {
					PCDebug.d("nest.clear was called");
					nestText.setText("cleared");
					refreshKeys();
				}
				public void failure(RetrofitError retrofitError) {
					PCDebug.d("nest.clear didnt work");
					nestText.setText("failed");
				}
			});
			
		} else {
			insertTechCMDGetUrlAndOpenBrowser(CMD_NEST);
		}
		
	}
	
	public void onClickSmartHomeHarmony(View view) {
		// Same flow as Nest, using "harmony.clear" and the Harmony label.
		if(is_harmony_connected) {
			final TextView harmonyText = ((TextView)findViewById(R.id.harmonyTextview));
			harmonyText.setText("clearing harmony");
			
			//FORMAT
			RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
			JsonConverter.getConverter(SimpleServerResult.class,new AdvertismentHandler(this)), SmartHomeSettings.this);
			
			//CREATE SERVICE
			Harmony service = restAdapter.create(Harmony.class);

			
			service.clearHarmony("harmony.clear", "Android-Ivory", mIdu, mIdp, mGcmId,mMacAddress, new Callback<SimpleServerResult>() {
				public void success(SimpleServerResult simpleServerResult, Response response) {
					PCDebug.d("harmony.clear was called");
					harmonyText.setText("cleared");
					refreshKeys();
				}
				public void failure(RetrofitError retrofitError) {
					PCDebug.d("nest.clear didnt work");
					harmonyText.setText("failed");
				}
			});
		} else {
			insertTechCMDGetUrlAndOpenBrowser(CMD_HARMONY);
		}
	}
	
	/**
	 * The outcome comes back through onActivityResult with ZWaveResult as the request code.
	 */
	public void onClickZWave(View view) {
		Intent i = new Intent(this, ZWaveActivity.class);
		i.putExtra(ZWaveActivity.MAC_ADDRESS, mMacAddress);
		startActivityForResult(i, ZWaveResult);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
		
	}
	
	/**
	 * Shared by the Nest and Harmony connect paths: posts the given command with the user's
	 * credentials and lock MAC, then treats the server's response text as a URL and opens it with
	 * ACTION_VIEW. On failure only a debug log is written and the screen does not change.
	 */
	private void insertTechCMDGetUrlAndOpenBrowser(String cmd) {
		//FORMAT
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
		JsonConverter.getConverter(GetUrlServerResult.class,new AdvertismentHandler(this)), SmartHomeSettings.this);
		
		//CREATE SERVICE
		GetUrlServerInterface service = restAdapter.create(GetUrlServerInterface.class);

		
		service.urlGet(cmd, "Android-Ivory", mIdu, mIdp, mGcmId,mMacAddress, new Callback<SimpleServerResult>() {
			public void success(SimpleServerResult model, Response response) {
				
				String url = model.getResponse(); 
				PCDebug.d("GET URL, received word from the server: " + url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
			}
			public void failure(RetrofitError retrofitError) {
				PCDebug.d("failure: " + retrofitError.toString());
			}
		});
	}
	
	/**
	 * A reply of "Ok" in any letter case opens the listings screen for this lock's alias and MAC;
	 * any other reply is taken as a URL and opened in the browser.
	 */
	public void onClickairbnb(View view) {
		//FORMAT
		RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
		JsonConverter.getConverter(GetUrlServerResult.class,new AdvertismentHandler(this)), SmartHomeSettings.this);
		
		//CREATE SERVICE
		GetUrlServerInterface service = restAdapter.create(GetUrlServerInterface.class);

		
		service.urlGet("airbnb.authenticate", "Android-Ivory", mIdu, mIdp, mGcmId,mMacAddress, new Callback<SimpleServerResult>() {
			public void success(SimpleServerResult model, Response response) {
				
				String reply = model.getResponse(); 
				if (!"Ok".equalsIgnoreCase(reply)) {
					PCDebug.d("GET URL, received word from the server: " + reply);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(reply));
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
				}
				else
				{
					startActivity(new Intent(SmartHomeSettings.this,AirbnbListingsActivity.class).putExtra("dk.prirevel.danalock.wiz.home_control.AirbnbListingsActivity.EXTRA_LOCK_ALIAS",mKey.getAlias()).putExtra("extra_mac_address",mMacAddress));
				}
			}
			public void failure(RetrofitError retrofitError) {
				PCDebug.d("failure: " + retrofitError.toString());
			}
		});
	}
	
	/**
	 * Form-encoded POST to /index.php; all three interfaces send the same six fields and differ
	 * only in method name and the cmd value passed in, with "lock" carrying the MAC address.
	 */
	public interface GetUrlServerInterface {
		@FormUrlEncoded
		@POST("/index.php")
		void urlGet(@Field("cmd") String cmd,
	            @Field("User-Agent") String userAgent,
	            @Field("idu") String idu, 
	            @Field("idp") String idp,
	            @Field("and_pn_reg") String andPnReg,
	            @Field("lock") String lock,
	    		Callback<SimpleServerResult> callback);
	}
	
	public interface Nest {
		@FormUrlEncoded
		@POST("/index.php")
		void clearNest(@Field("cmd") String cmd,
	            @Field("User-Agent") String userAgent,
	            @Field("idu") String idu, 
	            @Field("idp") String idp,
	            @Field("and_pn_reg") String andPnReg,
	            @Field("lock") String lock,
	    		Callback<SimpleServerResult> callback);
	}
	
	public interface Harmony {
		@FormUrlEncoded
		@POST("/index.php")
		void clearHarmony(@Field("cmd") String cmd,
	            @Field("User-Agent") String userAgent,
	            @Field("idu") String idu, 
	            @Field("idp") String idp,
	            @Field("and_pn_reg") String andPnReg,
	            @Field("lock") String lock,
	    		Callback<SimpleServerResult> callback);
	}
	/**
	 * ZWaveResult means the lock entered inclusion mode, so the user is told. REFRESH means the user
	 * chose to refresh keys after a disconnect error; it is passed up to this screen's own caller,
	 * and this screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		PCDebug.d("requestCode: " + requestCode + ", resultCode: " + resultCode);
		
		// Success from ZWaveActivity: tell the user the lock is now in inclusion mode.
		if(requestCode == ZWaveResult && resultCode == ZWaveResult) {
			new AlertDialog.Builder(SmartHomeSettings.this)
			.setMessage(R.string.dialog_in_zwave_inclusionmode)
			.setPositiveButton(R.string.dialog_okay,null)
			.show();
		}
		else if(requestCode == ZWaveResult && resultCode == WizardInitSettingsActivity.REFRESH){
			PCDebug.d("z-wave");
			this.setResult(WizardInitSettingsActivity.REFRESH);
			finish();
		}
		
	}
	
	/**
	 * Requests the key list from the server; the notification callback is empty, so nothing on
	 * this screen changes when it completes, including mKey and the connected flags.
	 */
	protected void refreshKeys()
	{
		//Refresh the keys
		KeyManager.getInstance().getKeysFromServer(new KeyHandlingNotification() {
			
			@Override
			public void serverCallComplete(List<PLCIR> retrievedKeys,boolean error) {		

			}
		}, SmartHomeSettings.this);
	}
}
