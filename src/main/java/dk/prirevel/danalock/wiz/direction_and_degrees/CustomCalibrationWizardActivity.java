/*
 * Runs the manual calibration step of the lock wizard: the user records lock positions one at a
 * time and can test them by locking or unlocking. While the page is resumed, a BLE scan watches
 * advertisements from the wizard lock's MAC and parses them to track the lock state and whether
 * the calibration reports valid. Each button action stops the scan, registers a one-shot MWMFacade
 * listener and starts the operation. On disconnect the listener restarts the scan after a delay
 * through houseHandler, and onPause stops scanning and drops any pending restarts. Next uses the
 * count of recorded positions and the first advertisement's validity flag to either continue to
 * AutounlockWizardActivity or ask for confirmation first.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;

import junit.framework.Assert;

public class CustomCalibrationWizardActivity extends
		SwipableWithoutNextPrevBtnsActionBarActivity {


	private static final Class NEXT_ACTIVITY = AutounlockWizardActivity.class;
	/**
	 * Marks that no advertisement from the lock has set mState yet. It differs from the UNLOCKED
	 * and LOCKED values.
	 */
	private static final int UNINITIALIZED = -2;
	private static final int UNLOCKED = 0;
	private static final int LOCKED = 1;
	/**
	 * Key record for the wizard MAC, loaded in onCreate. Scanning in onResume only starts when it
	 * is non-null.
	 */
	PLCIR plcir;
	/**
	 * One wait dialog shared by the test action, which swaps its message before each operation.
	 */
	AlertDialog ad;
	Handler mHandler;
	int mState = UNINITIALIZED;
	
	/**
	 * Built once in onResume and then reused. stopLeScan has to receive the same instance that
	 * startLeScan was given.
	 */
	BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Holds the delayed scan restarts, so onPause can cancel all of them at once.
	 */
	Handler houseHandler;
	
	/**
	 * Validity flag from the most recent matching advertisement.
	 */
	boolean stabilCalibration = true;
	/**
	 * Validity flag from the first matching advertisement, which is what the Next check relies on.
	 */
	boolean initialCalibrationStabile = true;
	/**
	 * Number of positions recorded on this page. It starts at 1 when the first advertisement
	 * reports an invalid calibration.
	 */
	int numPointsSat = 0;
	
	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_calibration_wizard);

		((TextView) findViewById(R.id.tv_btn_test_custom_calibration))
				.setText(getString(
						R.string.btn_test_custom_calibration, BuildFlavor.getProductName()
						));
		((TextView) findViewById(R.id.tv_set_custom_calibration_locked_position))
				.setText(getString(
						R.string.btn_set_custom_calibration_locked_position, BuildFlavor.getProductName()
						));
		((TextView) findViewById(R.id.tv_set_custom_calibration_unlocked_position))
				.setText(getString(
						R.string.btn_set_custom_calibration_unlocked_position, BuildFlavor.getProductName()
						));
		((TextView) findViewById(R.id.txtA))
				.setText(getString(
						R.string.custom_calibrate_your_danalock_, BuildFlavor.getProductName()
						));
		
		houseHandler = new Handler();
		
		String theMac = WizardKey.getMac();
		
		// A null or malformed MAC throws an assertion error here and stops onCreate. The address
		// is upper-cased because checkBluetoothAddress accepts only upper-case hex digits.
		Assert.assertNotNull(theMac);
		Assert.assertTrue("the mac should be not null, a valid mac-address and part of this users keys",
				BluetoothAdapter.checkBluetoothAddress(theMac.toUpperCase()));	
		
		plcir = KeyManager.getInstance().getKnownKey(theMac , this);
		
		// Callers can pass this extra to hide the body text.
		boolean unlatchHold = getIntent().getBooleanExtra("unlatchHold", false );
		if (unlatchHold) {
			findViewById(R.id.textViewBody).setVisibility(View.INVISIBLE);
			
		}

		ad = new AlertDialog.Builder(CustomCalibrationWizardActivity.this)
			.setMessage(getString(R.string.lock_finishing_calibration))
			.setPositiveButton(R.string.dialog_okay, null).create();
		
		mHandler = new Handler();
	}

	
    @Override
    protected void onResume() {
        super.onResume();
        if(plcir!=null){

        	if(scanCallback==null){
        		scanCallback = new BluetoothAdapter.LeScanCallback() {
        			
        			@Override
        			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        				// Moving to the UI thread keeps the scan-driven state updates on the same
        				// thread as the button handlers that read them.
        				runOnUiThread(new Runnable() {
        					
        					@Override
        					public void run() {
        						// Advertisements from any other device are ignored.
        						if (device.getAddress().equalsIgnoreCase(WizardKey.getMac())){
        							
    								plcir.setAdvertisementData(scanRecord);
    								KeysUtils.BLEAdvertiseData advertisement = KeysUtils.parseAdvData(plcir);
    								stabilCalibration = advertisement.getValidCalibration();
    								// Only before the first matching advertisement sets the state
    								// is the validity taken as the initial one. An invalid start
    								// counts as one position already set, so a single further set
    								// makes the count even.
    								if(mState == UNINITIALIZED){// before hardware state has been set
    									initialCalibrationStabile = stabilCalibration;	
    									if(!initialCalibrationStabile){// only one calibration point set
    										numPointsSat = 1;
    									}
    								}
    								mState = advertisement.getLockState();
        						}
        					}
        				});
        			}
        		};
        	}
        	BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        	BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
        	// Scanning is restarted on each resume, matching the stop in onPause.
        	bluetoothAdapter.startLeScan(scanCallback);
        }
    }
    
    
	@Override
	protected void onPause() {
		super.onPause();
		BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
		// Stops scanning while the page is not visible.
		bluetoothAdapter.stopLeScan(scanCallback);
		// A scan restart still pending from a finished operation must not start it again.
		houseHandler.removeCallbacksAndMessages(null);
	}
	
	
	@Override
	public void onClickNext(View v) {
		// go on to the next wizard page, if the calibration looks complete
		
		if( (numPointsSat==0 && initialCalibrationStabile )||(numPointsSat>0 && (numPointsSat%2==0))){
			Intent i = new Intent(this, NEXT_ACTIVITY);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out_half);
		}else{
			// Cancel keeps the user on this page, while "Don't care" starts the next page anyway.
			new AlertDialog.Builder(this)
			.setTitle("Calibration not reliable")
			.setMessage("The calibration does not seem complete. Did you set both the locked position and the unlocked position?")
				.setNegativeButton(R.string.dialog_cancel, null).setPositiveButton("Don't care", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(CustomCalibrationWizardActivity.this, NEXT_ACTIVITY);
						startActivity(i);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out_half);				
					}
				} ).show();
		}
	}

	@Override
	public void onClickPrevious(View v) {
		finish();
		overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as the Previous button.
		overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
	}
	

	public void setOuterPosition(View view) {
		BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    	BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
    	// Scanning is paused during the lock operation and restarted 800 ms after the disconnect,
    	// unless the page is paused by then.
    	bluetoothAdapter.stopLeScan(scanCallback);
		
		
		
		PCDebug.d("setting position");

		MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
			
			
			@Override
			public void ekReceived(String mac, String alias, String slek64,
					String mcu, String rf, String dialect, String designID) {
				
			}
			
			@Override
			public void opDisconnect(boolean wasError, MWMErrorMessage error) {
				PCDebug.d("OP DISCONNECTED");
				// Counted on every disconnect, whether or not wasError is set.
				numPointsSat++;
				
		        MWMFacade.getInstance().removeListener(this);

		        // The restart reuses the same scanCallback so onPause can still stop it.
		        houseHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {// scan for devices
						
						PCDebug.i("Hey, let's start the scanner again ;)");
						BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			        	BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
						bluetoothAdapter.startLeScan(scanCallback);
					}
				}, 800);// milliseconds
				
			}


			@Override
			public void lockRotationSensorReturned() {
				PCDebug.d("return lockRotationSensorReturned");

			}


			@Override
			public void communicationResultReceived(String[] pinInfo) {
				
			}


			@Override
			public void zWaveRemoteReturned() {
				
			}


			@Override
			public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
				
			}
		});
		
		// Sent after the listener is registered, so this operation's disconnect reaches it.
		MWMFacade.getInstance().setCalibratePosition(WizardKey.getMac(), this);
	}

	public void testCustomCalibration(View view) {
		BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    	BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
    	// Scanning stays off until the listener below schedules its restart.
    	bluetoothAdapter.stopLeScan(scanCallback);// turn off scanning
		
		PCDebug.d("Unlocking for custom calibration test");
		
    	MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
    		
    		@Override
    		public void ekReceived(String mac, String alias, String slek64,
    				String mcu, String rf, String dialect, String designID) {

    		}

    		@Override
    		public void opDisconnect(boolean wasError, MWMErrorMessage error) {

    			PCDebug.d("OP DISCONNECTED");

                // Removing itself first keeps later operations from scheduling extra scan restarts
                // through this listener.
                MWMFacade.getInstance().removeListener(this);
    			
				houseHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {// scan for devices
						
						PCDebug.i("Hey, let's start the scanner again ;)");
						BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			        	BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
						bluetoothAdapter.startLeScan(scanCallback);
					}
				}, 900);
    		}


			@Override
			public void lockRotationSensorReturned() {
				PCDebug.d("return lockRotationSensorReturned");
			}



			@Override
			public void communicationResultReceived(String[] pinInfo) {
				
			}



			@Override
			public void zWaveRemoteReturned() {
				
			}



			@Override
			public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
				
			}

		});

		// Only a known UNLOCKED state leads to locking. LOCKED and UNINITIALIZED both unlock, so a
		// test before any advertisement arrives unlocks.
		if( mState == UNLOCKED ){
			PCDebug.i("Locking...");
	    	ad.setMessage(getString(R.string.wait_for_latch_dialog));
			MWMFacade.getInstance().lock(WizardKey.getMac(), this);
	    	
		}else{
			PCDebug.i("Un-Locking...");
	    	ad.setMessage(getString(R.string.wait_for_unlatch_dialog));
			MWMFacade.getInstance().unLock(WizardKey.getMac(), this);
			
		}
		
		// The dialog appears 300 ms after the command is sent and stays until the user taps OK,
		// since the listener does not close it.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ad.show();
				
			}
		}, 300);
		
	}
}
