/*
 * Collects and validates a new account's details, shows a spinner while UserManager.createUser
 * runs, and returns the chosen username and password to the caller in the result intent once
 * loadingComplete reports success. The activity passes itself as the LoadingCompleteInterface, so
 * attemptCreateUser must run before loadingComplete, which relies on the fields and animation it
 * sets. Tapping the street, zip code and city fields in a fixed order opens a dialog instead. That
 * dialog sends a typed server address to the server to check it and stores the returned URL as the
 * alternate one, or clears the stored one.
 */
package dk.prirevel.danalock.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.interfaces.LoadingCompleteInterface;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.utils.OtherServerResponse;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;
import dk.prirevel.danalock.utils.UtilAnimator;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class NewUserActivity extends Activity implements LoadingCompleteInterface{

	// Click counters on the address fields; a matching sequence opens the server URL changer.
	private int[] lastCounters = {0,0,0};
	/**
	 * counters holds the taps on street, zip code and city in that order, while lastCounters holds
	 * the counts as they were after the last matched step.
	 */
	private int[] counters = {0,0,0};
	/**
	 * Each row is the cumulative tap count after one step of the sequence: street, then city, then
	 * zip code, then city again, e.g. after street and city the counts are {1,0,1}.
	 */
	private int[][] patterns = {{1,0,0} , {1,0,1}, {1,1,1}, {1,1,2}};
	/**
	 * Index of the next pattern to match; lastCounters[1] is 0 here, so matching starts at the
	 * first pattern.
	 */
	private int patternStep = lastCounters[1];

	/**
	 * Set in attemptCreateUser before the request starts; loadingComplete cancels it on failure.
	 */
	Animation mAnim;
    /**
     * Kept from the last attempt so loadingComplete can return them to the caller.
     */
    private String strUsername;
    private String strPassword;
    private EditText etUsername;

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);
		final View v = findViewById(R.id.rlCreateUserRootView);

        // Touching the background hides the soft keyboard; returning false lets the touch go on to
        // normal handling.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(getBaseContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });

		EditText etCity = (EditText) findViewById(R.id.editTextNewUserCity);

		etCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The custom signup action, or a plain Enter key reported as IME_NULL, on the last
				// field submits the form; other actions keep their default handling.
				if (id == R.id.signup || id == EditorInfo.IME_NULL) {
					attemptCreateUser();
					return true;
				}
				return false;
			}
		});

		ImageButton btnCreateUser = (ImageButton) findViewById(R.id.imageButtonCreateUser);
		btnCreateUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptCreateUser();
			}
		});

		// Each call makes a separate listener, but they all update the shared counters, so one
		// sequence is counted across the three fields.
		findViewById(R.id.editTextNewUserStreet).setOnClickListener(getListener());
		findViewById(R.id.editTextNewUserZipCode).setOnClickListener(getListener());
		findViewById(R.id.editTextNewUserCity).setOnClickListener(getListener());
	}

	private View.OnClickListener getListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.editTextNewUserStreet:
						counters[0]++;
						break;
					case R.id.editTextNewUserZipCode:
						counters[1]++;
						break;
					case R.id.editTextNewUserCity:
						counters[2]++;
						break;
				}
				// Trace: from {0,0,0} at step 0, a street tap gives {1,0,0}, which matches
				// patterns[0], so the step becomes 1 and the counts are saved. City then gives
				// {1,0,1}, zip code {1,1,1}, and city {1,1,2}. That last one matches patterns[3],
				// the step reaches 4 and the dialog opens. Any tap that leaves counters off the
				// pattern for the current step resets everything.
				if (checkPatternValid(counters, patterns, patternStep)) {
					if (++patternStep >= patterns.length) {
						openNewURLChanger();
					}
					// After openNewURLChanger has reset the counters, this clone gives
					// lastCounters its own zeroed array again.
					lastCounters = counters.clone();
				} else {
					resetCounters();
				}
			}
		};
	}

	/**
	 * Because of the second operand, the result is true whenever counters equals the pattern at
	 * numSteps. numSteps stays below patterns.length because reaching that length resets it to 0.
	 */
	private boolean checkPatternValid(int[] counters, int[][] patterns, int numSteps) {
		return (numSteps > 0 && Arrays.equals(patterns[numSteps - 1], lastCounters) && Arrays.equals(patterns[numSteps], counters)) ||
				Arrays.equals(patterns[numSteps], counters);
	}

	/**
	 * Resets the sequence first, so the next taps start again from the first pattern.
	 */
	private void openNewURLChanger() {
		resetCounters();
		Toast.makeText(this, " : ) ", Toast.LENGTH_LONG).show();

		final EditText et = new EditText(this);
		AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setTitle(": )")
				.setView(et)
				.setCancelable(true)
				.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String url = et.getText().toString();
						PCDebug.d("new url:=" + url + "=, old url:=" + "https://ekey.example" + "=");
						// Any address other than the default is sent with the app.info command
						// along with the stored credentials, push id and device id; the first URL
						// in the reply is saved as the alternate server URL.
						if (!"https://ekey.example".equals(url)) {
							RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
									JsonConverter.getConverter(JsonConverter.OtherServerUrlResult.class, new AdvertismentHandler(NewUserActivity.this)), NewUserActivity.this);

							OtherServerUrls service = restAdapter.create(OtherServerUrls.class);
							String idu = UserManager.getInstance().getUsername(NewUserActivity.this);
							String idp = UserManager.getInstance().getPassword(NewUserActivity.this);
							String gcmId = GCMSetup.getGCMId(NewUserActivity.this);
							String deviceId = UserManager.getDeviceId(NewUserActivity.this);

							service.checkValidURL("app.info", "Android-Ivory", idu, idp, gcmId, deviceId, url, new Callback<JsonConverter.OtherServerUrlResult>() {

								@Override
								public void success(JsonConverter.OtherServerUrlResult urlResult, Response response) {
									// Only a reply with at least one entry is stored; a null or
									// empty reply shows the failure toast instead.
									if (urlResult != null && urlResult.getResponse() != null && !urlResult.getResponse().isEmpty()) {
										OtherServerResponse serverResponse = urlResult.getResponse().get(0);
										RestAdapterBuilder.saveAlternateUrl(serverResponse.getUrl(), NewUserActivity.this);
										Toast.makeText(NewUserActivity.this, "okay fine...", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(NewUserActivity.this, "ahh, not good", Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void failure(RetrofitError error) {
									new RetrofitErrorHandling().doErrorHandling(error, NewUserActivity.this);
									Toast.makeText(NewUserActivity.this, "ahh, not good", Toast.LENGTH_LONG).show();
								}
							});
						} else {
							// The default address drops any stored alternate URL, so the default endpoint is used again.
							PreferenceManager.getDefaultSharedPreferences(NewUserActivity.this).edit().remove(RestAdapterBuilder.ALTERNATE_EKEY_SERVER_URL).commit();
							Toast.makeText(NewUserActivity.this, "changed to " + url, Toast.LENGTH_LONG).show();
						}
					}
				});
		adb.show();
	}

	/**
	 * patternStep is set to 0 before the array is built, so the array's last element is 0 as well.
	 * counters and lastCounters then refer to one array until the next matched step clones it.
	 */
	private void resetCounters() {
		patternStep = 0;
		counters = lastCounters = new int[] {0, 0, patternStep};
	}

	/**
	 * Reads every form field and checks them in a fixed order, stopping at the first failure so
	 * only one field gets an error and the focus.
	 */
	private void attemptCreateUser() {

	    etUsername = (EditText) findViewById(R.id.editTextNewUserName);
		strUsername = etUsername.getText().toString();

		EditText etEmail = (EditText) findViewById(R.id.editTextNewUserEmail);
		String strEmail = etEmail.getText().toString();

		EditText etPassword = (EditText) findViewById(R.id.editTextNewUserPassword);
		strPassword = etPassword.getText().toString();

		EditText etPasswordConfirm = (EditText) findViewById(R.id.editTextNewUserPasswordConfirm);
		String strPasswordConfirm = etPasswordConfirm.getText().toString();

		String strStreet = ((EditText) findViewById(R.id.editTextNewUserStreet)).getText().toString();
		String strZipcode = ((EditText) findViewById(R.id.editTextNewUserZipCode)).getText().toString();
		String strCity = ((EditText) findViewById(R.id.editTextNewUserCity)).getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (strUsername == null || strUsername.length() == 0) {
			etUsername.setError(getString(R.string.error_field_required));
			focusView = etUsername;
			cancel = true;
		} else if(strUsername.length() < 4) {
			etUsername.setError(getString(R.string.error_short_user));
			focusView = etUsername;
			cancel = true;
		} else if (strEmail == null || strEmail.length() < 6 || !strEmail.contains("@")) {
			etEmail.setError(getString(R.string.error_field_required));
			focusView = etEmail;
			cancel = true;

		} else if (strPassword == null || strPassword.length() == 0) {
			etPassword.setError(getString(R.string.error_field_required));
			focusView = etPassword;
			cancel = true;

		} else if(strPassword.length() <= 6) {
			etPassword.setError(getString(R.string.error_invalid_password));
			focusView = etPassword;
			cancel = true;

		} else if (!strPassword.equals(strPasswordConfirm)) {
			etPasswordConfirm.setError(getString(R.string.error_incorrect_password));
			focusView = etPasswordConfirm;
			cancel = true;
		}


		if (cancel) {
			// shit went wrong...
			focusView.requestFocus();
		} else {
			// Shows the busy overlay and its rotation until loadingComplete answers.
			findViewById(R.id.thinkingBox).setVisibility(View.VISIBLE);
			mAnim = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation270);
			UtilAnimator.startAnimation(findViewById(R.id.greenThinkingCircle), mAnim);

			// The activity is both listener and context, so the server's answer comes back through
			// loadingComplete.
			UserManager.getInstance().createUser(strUsername, strPassword, strEmail, strStreet, strZipcode, strCity, this, this);
		}



	}

	@Override
	public void loadingComplete(boolean success, String message) {

		// On success the credentials go back to the caller under USERNAME_EXTRA and PASSWORD_EXTRA
		// and the screen closes.
		if (success) {
			// yay successful new user.

			Intent i = new Intent();
			i.putExtra(USERNAME_EXTRA, strUsername);
			i.putExtra(PASSWORD_EXTRA, strPassword);
			setResult(RESULT_OK, i);
			finish();
		} else {
			// On failure the spinner stops and the server or network error message is shown on the
			// username field.
			mAnim.cancel();
			mAnim.reset();
			findViewById(R.id.thinkingBox).setVisibility(View.GONE);
			etUsername.setError(message);
			etUsername.requestFocus();

		}


	}

	/**
	 * Keys of the result extras that carry the new credentials.
	 */
	public static final String USERNAME_EXTRA = "username";
	public static final String PASSWORD_EXTRA = "password";

	/**
	 * Retrofit form-encoded POST to /index.php; the void return with a Callback makes the call
	 * asynchronous, with the reply delivered to the callback.
	 */
	public interface OtherServerUrls {

		@FormUrlEncoded
		@POST("/index.php")
		void checkValidURL(@Field("cmd") String cmd, @Field("User-Agent") String userAgent, @Field("idu") String idu, @Field("idp") String idp, @Field("and_pn_reg") String and_pn_reg, @Field("idi") String idi, @Field("url") String url, Callback<JsonConverter.OtherServerUrlResult> callback);

	}







}
