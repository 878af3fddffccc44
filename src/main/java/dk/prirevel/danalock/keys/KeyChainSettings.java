/*
 * Shows the settings screen for one lock, identified by the MAC address in the launching intent,
 * and sends each menu tap to another screen, a server key refresh, logout or lock deletion.
 * onCreate looks up the known key for that address, or builds a placeholder key with no share or
 * delete rights when none is found. It then picks a battery icon and hides menu items from that
 * key's flags and permission bits. Results go back to the caller through setResult: RESULT_OK with
 * an "extra_reload_keys" extra after a refresh or deletion, or LOGOUT_CODE after logout. A swipe
 * down or right on the content view acts like the back button.
 */
package dk.prirevel.danalock.keys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.AccessoriesActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.interfaces.LockDeletedAndRefreshedNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.user.EditUserActivity;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.InstallGuideActivity;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;
import dk.prirevel.danalock.wiz.home_control.SmartHomeSettings;
import dk.prirevel.ekey.WidgetConfigureActivity;

import java.util.List;

public class KeyChainSettings extends ActionBarActivity{
	
	/**
	 * Address of the lock this screen configures; read from the intent extras, with saved state as
	 * a fallback, and passed on to most child screens.
	 */
	private String mMacAddress;
	/**
	 * Static handle set each time a refresh starts, so callRefresh can start another refresh on
	 * this screen from outside the activity.
	 */
	static KeyChainSettings mInstance; 
	/**
	 * Request codes matched in onActivityResult to decide whether a returning screen should
	 * trigger a key refresh.
	 */
	private static final int SMART_HOME_REQUEST_CODE = 8574;
	private static final int SETTINGS_REQUEST_CODE = 3244;
	public static final int INSTALL_REQUEST_CODE = 7534;
	public static final int LOGOUT_CODE = 1001;
	private boolean mOlek;
	/**
	 * When set, deletion skips the remote reset on the lock and removes the lock only on the
	 * server.
	 */
	private boolean mInclusionMode;
	/**
	 * Key for mMacAddress; after onCreate it is never null, because a placeholder with mac FAKEMAC
	 * replaces a missing key.
	 */
	private PLCIR plcir;
	public static final String INCLUSION_MODE = "dk.prirevel.danalock.keys.inClusiOn_MoDe";
	/**
	 * Percentage used to choose the battery icon; a negative value hides the icon.
	 */
	private int batteryLevel = 99;
	
	/**
	 * Mac given to the placeholder key; showAndHideMenuItems compares against it to hide the
	 * settings and delete items.
	 */
	private static final String FAKEMAC = "fakemac";
	/**
	 * Held in a field so the asynchronous delete callback can dismiss the dialog that
	 * deleteOnServerAndCleanUp opened.
	 */
	private ProgressDialog delDialog;
	
	@Override
	protected void onResume() {
		super.onResume();
		PCDebug.d("Settings, onResume, mac: " + mMacAddress);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keychain_settings_activity);
		// Intent extras take precedence; the saved bundle is read only when the intent gave no
		// address, as when the activity is recreated.
		Bundle b = getIntent().getExtras();
		if (b != null){
			mMacAddress= b.getString("extra_mac_address");
			batteryLevel = b.getInt("extra_battery_level", -1);
			mOlek = b.getBoolean("dk.prirevel.danalock.EXTRA_OLEK_SAT");
			mInclusionMode = b.getBoolean(INCLUSION_MODE);
		}
		if (mMacAddress == null && savedInstanceState != null){
			mMacAddress= savedInstanceState.getString("extra_mac_address");
		}
		
		if (mMacAddress != null && !mMacAddress.isEmpty()){
			plcir = KeyManager.getInstance().getKnownKey(mMacAddress, this);
			TextView alias = (TextView) findViewById(R.id.alias);
			alias.setText((plcir != null)? plcir.getAlias() : "");
		}
			
		// The saved level is used only when the level is exactly 0 at this point. An intent with
		// extras but no level yields -1, and an intent with no extras keeps the default 99.
		if (batteryLevel == 0 && savedInstanceState != null){
			batteryLevel = savedInstanceState.getInt("extra_battery_level",-1);
		}
		PCDebug.d("battery level: " + batteryLevel);
		ImageView batteryG = (ImageView) findViewById(R.id.imageViewBattery);
		if (plcir == null){
			//no known key, create fake lock
			plcir = new PLCIR();
			plcir.setAlias("");
			plcir.setCan_share(0);
			plcir.setCan_delete(0);
			plcir.setMac(FAKEMAC);
			plcir.setDomain("");
			batteryG.setVisibility(View.INVISIBLE);
		}else if (KeysUtils.reallyOldMCU(plcir.getMcu())){
			//really old MCU, no battery info
			batteryG.setVisibility(View.INVISIBLE);
		}else{
			// Levels map to icons in steps of ten. For example, 99 or more shows full, 95 shows
			// the 90 icon, 15 shows the 10 icon, 0 to 9 show empty, and a negative value such as
			// -1 hides the icon.
			if (batteryLevel > 98){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_full));
			}else if(batteryLevel > 89){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_90));
			} else if (batteryLevel > 79){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_80));
			} else if (batteryLevel > 69){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_70));
			} else if (batteryLevel > 59){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_60));
			}else if (batteryLevel > 49){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_50));
			}else if (batteryLevel > 39){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_40));
			}else if (batteryLevel > 29){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_30));
			}else if (batteryLevel > 19){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_20));
			}else if (batteryLevel > 9){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_10));
			}else if (batteryLevel >= 0){
				batteryG.setImageDrawable(getResources().
						getDrawable(R.mipmap.menu_battery_status_icon_empty));
			}else {
				batteryG.setVisibility(View.INVISIBLE);
			}
		}
		
		// Must run after plcir is set, since it reads the key's flags and mac; it may hide the
		// battery icon chosen above.
		showAndHideMenuItems();
		
		View rootView = findViewById(android.R.id.content);
		// Flings on the content root close the screen through onBackPressed, so the same slide-out
		// animation is used as for the back button.
		rootView.setOnTouchListener(new OnSwipeDownTouchListener(this) {
			@Override
			public void onSwipeBottom() {
				PCDebug.d("swipe Down");
				
				onBackPressed();
			}
			
			
			@Override
			public void onSwipeRight() {
				PCDebug.d("swipe Right");
				
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("extra_mac_address", mMacAddress);
		outState.putInt("extra_battery_level", batteryLevel);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Also called with a null view from onActivityResult and callRefresh. It shows a progress
	 * dialog and asks KeyManager for the keys from the server. On success it finishes with
	 * RESULT_OK and the reload extra so the caller reloads its keys. On error only the dialog
	 * closes and the screen stays open.
	 */
	public void onClickSettingsRefreshKeysManually(View vv){
		mInstance = this;
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.dialog_refresh_keys), false);
		// Empty handler; the four-argument ProgressDialog.show creates a non-cancelable dialog, so
		// back does not close it while the server call runs.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//cancel is not possible
			}
		});
		final Intent i = new Intent();
		KeyManager.getInstance().getKeysFromServer(new KeyHandlingNotification() {
			@Override
			public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
				if (dialog.isShowing()){
					dialog.dismiss();
				}
				if(!error){
					i.putExtra("extra_reload_keys", "reload");
					setResult(RESULT_OK, i);
					finish();
					overridePendingTransition(R.anim.dont_anim_out, R.anim.slide_out_bottom);
				}
				
			}
		}, this);
	}
	
	/**
	 * Opens the event log for this lock; the item is visible only when permission bit 0x10 is set.
	 */
	public void onClickSettingsLog(View v){
		Intent intent = new Intent(KeyChainSettings.this, ShowLogEventsForLockActivity.class);
		intent.putExtra("extra_mac_address", mMacAddress);
		intent.putExtra("alias_extraa", plcir.getAlias());
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	public void onClickSettingsConfigureWizard(View v){
		Intent i = new Intent(KeyChainSettings.this, WizardInitSettingsActivity.class);
		i.putExtra("mac", mMacAddress);
		startActivity(i);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	/**
	 * Started for result so that any return from the install guide refreshes the keys in
	 * onActivityResult, whatever the result code.
	 */
	public void onClickSettingsAddNewLock(View v){
		Intent i = new Intent(KeyChainSettings.this, InstallGuideActivity.class);
		startActivityForResult(i, INSTALL_REQUEST_CODE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PCDebug.d("Hello Received result");
		super.onActivityResult(requestCode, resultCode, data);
		// Settings and smart-home screens trigger a refresh only with the REFRESH result. A return
		// from the install guide refreshes whatever the result code is.
		if (requestCode == SETTINGS_REQUEST_CODE && resultCode == WizardInitSettingsActivity.REFRESH){
			PCDebug.d("result was REFRESH " + resultCode + ", reqCode: " + requestCode);
			onClickSettingsRefreshKeysManually(null);
		} else if (requestCode == INSTALL_REQUEST_CODE ){
			PCDebug.d("result was REFRESH " + resultCode + ", reqCode: " + requestCode);
			onClickSettingsRefreshKeysManually(null);
		} else if (requestCode == SMART_HOME_REQUEST_CODE && resultCode == WizardInitSettingsActivity.REFRESH){
			PCDebug.d("result was REFRESH " + resultCode + ", reqCode: " + requestCode);
			onClickSettingsRefreshKeysManually(null);
		} else {
			PCDebug.d("result was Something else " + resultCode + ", reqCode: " + requestCode);
		}
	}
	
	/**
	 * Sends the key's own mac rather than mMacAddress; the item stays visible only when can_share
	 * is 1, which the placeholder never has.
	 */
	public void onClickSettingsShareLock(View v){
		startActivity(new Intent(KeyChainSettings.this, EditUserActivity.class).
				putExtra("alias_extraa", plcir.getAlias()).
				putExtra("mac_address_extraa", plcir.getMac()));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	/**
	 * The title includes the current username. OK finishes with LOGOUT_CODE and no data, so the
	 * caller carries out the logout. Cancel only closes the dialog.
	 */
	public void onClickSettingsLogOut(View v){
		AlertDialog.Builder ab = new AlertDialog.Builder(this).
				setTitle(getResources().getString(R.string.menu_page_logout2,
						UserManager.getInstance().getUsername(this)));
		ab.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
					setResult(LOGOUT_CODE);
					finish();
				
			}
		});
		ab.setNeutralButton(R.string.dialog_cancel, null);
		ab.setMessage(R.string.logout_message);
		ab.show();
	}
	
	/**
	 * Users whose key has can_delete 1 get a dialog whose checkbox must be ticked before OK
	 * deletes. Everyone else gets only a message that they cannot delete the lock.
	 */
	public void onClickSettingsDeleteLock(View v){
		AlertDialog.Builder ab = new AlertDialog.Builder(this).
				setTitle(R.string.title_delete_lock);
		if(plcir.getCan_delete() == 1){
			ViewGroup vview = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
			ab.setView(vview);
			final CheckBox cbox = (CheckBox) vview.findViewById(R.id.editTextLockName);
			
			ab.setNeutralButton(R.string.dialog_cancel, null);
			ab.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkTextInputAndDeleteLock(cbox);
				}
			});
			ab.show();
		}else{
			ab.setTitle("");
			ab.setMessage(R.string.delete_cant_delete_text);
			ab.setPositiveButton(R.string.dialog_okay, null);
			ab.show();
		}
		
		
	}
	
	/**
	 * Nothing happens unless the box is ticked and can_delete is 1. In inclusion mode the lock is
	 * deleted only on the server. If KeysUtils.oldMCU is false, the key is first reset on the lock
	 * through MWMFacade and the server delete follows a clean disconnect. Otherwise only the
	 * server delete runs.
	 */
	private void checkTextInputAndDeleteLock(CheckBox input){
		if (input.isChecked()){
			boolean canRemoteReset = (!KeysUtils.oldMCU(plcir.getMcu()))? true : false;		
			boolean canDelete = (plcir.getCan_delete() == 1)? true : false;		
			PCDebug.d("lock.canRemoteReset? " + canRemoteReset + ", user.canDelete? " + canDelete);
			if (canDelete){
				if (mInclusionMode){
					//delete only from server
					deleteOnServerAndCleanUp();
				}else if (canRemoteReset){
					// reset
					MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
						@Override
						public void opDisconnect(boolean wasError, MWMErrorMessage error) {
							MWMFacade.getInstance().removeListener(this);
							if (wasError){
								error.showError(KeyChainSettings.this);
							}else{
								deleteOnServerAndCleanUp();
							}
						}
						
						@Override
						public void zWaveRemoteReturned() {
							
						}
						
						@Override
						public void ekReceived(String mac, String name, String slek64,
								String mcuVersion, String rfVersion,
								String dialect, String designID) {
							
						}
						
						@Override
						public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
							
						}
						@Override
						public void lockRotationSensorReturned() {
							
						}
						@Override
						public void communicationResultReceived(String[] result) {
							
						}
					});
					// Runs after the listener is registered, so the disconnect that ends the reset
					// is always observed.
					MWMFacade.getInstance().remoteKeyReset(plcir.getMac(), this);
				}else{
					deleteOnServerAndCleanUp();
				}
			}
		}
	}
	
	/**
	 * Wrapped in runOnUiThread because it is also reached from the MWMFacade disconnect callback
	 * and it shows a dialog.
	 */
	private void deleteOnServerAndCleanUp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				delDialog = ProgressDialog.show(KeyChainSettings.this, "", getString(R.string.waiting_for_server), false);
				KeyManager.getInstance().deleteLock(KeyChainSettings.this, plcir.getMac(), new LockDeletedAndRefreshedNotification() {
					@Override
					public void success() {
						// Widget data for the deleted mac is removed before the screen finishes;
						// the progress dialog is dismissed last.
						WidgetConfigureActivity.deleteWidgetPersistentInfo(KeyChainSettings.this, plcir.getMac());//clear info
						afterDeleteOrUnlinkSuccess();
						delDialog.dismiss();
					}
				});
			}
			
		});
		
	}
	
	/**
	 * Sends the same reload result as a successful manual refresh; only the exit animation
	 * differs.
	 */
	private void afterDeleteOrUnlinkSuccess() {
		Intent i = new Intent();
		i.putExtra("extra_reload_keys", "reload");
		setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
	}
	
	public void onClickSettingsSmartHomeControllers(View view){
		Intent intent = new Intent(KeyChainSettings.this, SmartHomeSettings.class);
		intent.putExtra("extra_mac_address", mMacAddress);
		startActivityForResult(intent, SMART_HOME_REQUEST_CODE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	/**
	 * Hiding rules: share needs can_share 1, bit 0x04 shows smart home and the battery icon, and
	 * bit 0x10 shows the log. For example, permissions 0x14 show both, while 0x10 shows the log
	 * but hides smart home and the battery. The placeholder hides settings and delete, and
	 * external_type 1 hides settings. Items are made INVISIBLE, so they keep their place in the
	 * layout.
	 */
	private void showAndHideMenuItems(){
		boolean canSeeLog = false;
		if (plcir.getCan_share() != 1)
			findViewById(R.id.settingsShare).setVisibility(View.INVISIBLE);
		int perms = plcir.getPermissions();
		// permission bits: 0x04 smart home, 0x10 event log
		boolean canSeeSmartHome = (perms & 4) == 4;
		if ((perms & 0x10) == 0x10){
			canSeeLog = true;
		}
		if (!canSeeSmartHome){
			findViewById(R.id.settingsSmartHome).setVisibility(View.INVISIBLE);
			//also set battery invisible
			findViewById(R.id.imageViewBattery).setVisibility(View.INVISIBLE);
		}
		if (!canSeeLog){
			findViewById(R.id.settingsLog).setVisibility(View.INVISIBLE);
		}
		if (plcir.getMac().equals(FAKEMAC)){
			findViewById(R.id.settingsSetting).setVisibility(View.INVISIBLE);
			findViewById(R.id.settingsDelete).setVisibility(View.INVISIBLE);
		}
		if(plcir.getExternal_type() == 1) {
			findViewById(R.id.settingsSetting).setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Forwards the mOlek flag received in the intent unchanged to the accessories screen.
	 */
	public void onClickSettingsAccessories(View view){
		Intent intent = new Intent(KeyChainSettings.this, AccessoriesActivity.class);
		intent.putExtra("extra_mac_address", mMacAddress);
		intent.putExtra("dk.prirevel.danalock.EXTRA_OLEK_SAT", mOlek);
		PCDebug.d("olek: " + mOlek);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	/**
	 * Opens the address stored in the string resource in whatever app handles ACTION_VIEW for it.
	 */
	public void onClickSettingsGuides(View view){
		String url = getResources().getString(R.string.mounting_video_all3);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.dont_anim_out, R.anim.slide_out_bottom);
	}
	
	/**
	 * Does nothing until a refresh has stored mInstance, or once that activity is destroyed.
	 */
	public static void callRefresh(){
		if (mInstance != null && !mInstance.isDestroyed()){
			mInstance.onClickSettingsRefreshKeysManually(null);
		}
	}
	
	/**
	 * Turns flings on a view into onSwipeRight or onSwipeBottom calls; the base versions only log,
	 * so callers override the ones they need.
	 */
	public class OnSwipeDownTouchListener implements View.OnTouchListener {

	    private final GestureDetector gestureDetector;

	    public OnSwipeDownTouchListener (Context ctx){
	        gestureDetector = new GestureDetector(ctx, new GestureListener());
	    }

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        // Returns the detector's verdict, so the view consumes a touch whenever the detector
	        // reports it handled.
	        return gestureDetector.onTouchEvent(event);
	    }

	    public void onSwipeRight() {
	    	PCDebug.d("onSwipeRight - you should implement this in descendants");
	    }
	    
	    public void onSwipeBottom() {
	    	PCDebug.d("onSwipeBottom - you should implement this in descendants");
	    }

	    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

	        /**
	         * Minimum fling distance in pixels and speed in pixels per second; both must be
	         * exceeded on the dominant axis.
	         */
	        private static final int SWIPE_THRESHOLD = 100;
	        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	        @Override
	        public boolean onDown(MotionEvent e) {
	            return true;
	        }

	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            boolean result = false;
	            try {
	                float diffY = e2.getY() - e1.getY();
	                float diffX = e2.getX() - e1.getX();
	                if (Math.abs(diffX) > Math.abs(diffY)) {
	                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
	                        if (diffX > 0) {
	                            onSwipeRight();
	                            result = true;
	                        }
	                    } 
	                }else {
	                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
	                        if (diffY > 0) {
	                        	onSwipeBottom();
	                            result = true;
	                        } 
	                    }
	                }
	            } catch (Exception exception) {
	                exception.printStackTrace();
	            }
	            return result;
	        }

	    }
	    
	}

}
