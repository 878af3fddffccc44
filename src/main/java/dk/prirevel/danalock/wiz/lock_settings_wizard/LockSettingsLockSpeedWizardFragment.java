/*
 * Wizard page for choosing the lock speed and test-running it on the lock. The seek bar position
 * plus one is stored in WizardKey as the speed. While the page is resumed, a BLE scan watches for
 * advertisements from the wizard's lock MAC and keeps mState updated from the parsed advertisement
 * data. The test button stops that scan and saves the full setup from
 * LockSettingsSaveSettingsWizardFragment.getLocksetup() through MWMFacade. On the resulting
 * disconnect it calls operateLock, which locks or unlocks based on mState and restarts scanning
 * after the next disconnect.
 */
package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class LockSettingsLockSpeedWizardFragment extends RadioMover implements WizardFragment {

	/**
	 * Sentinel for mState before any advertisement has been parsed; operateLock sends a command
	 * only for states 0 and 1, so with this value no command goes out.
	 */
	private static final int UNINITIALIZED = -2;

	// newInstance constructor for creating fragment with arguments
	@Override
	public Fragment newFragmentInstance(int position, int total) {
		return newInstance(position, total);
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
		callback.moveToNextCallback();
	}

	public static LockSettingsLockSpeedWizardFragment newInstance(int pos, int size) {
		LockSettingsLockSpeedWizardFragment fragment = new LockSettingsLockSpeedWizardFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Callback method of BLE Scanner ...
	 */
	BluetoothAdapter.LeScanCallback scanCallback;

	@SuppressLint("StringFormatInvalid")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This call the the wizard fragment layout
		View v = inflater.inflate(R.layout.fragment_lock_settings_lock_speed_wizard, container, false);

		// Inflate the header and the footer
		v = inflateFragment(v);

		((TextView) v.findViewById(R.id.textView6)).setText(getString(R.string.setting_lock_speed_explanation, BuildFlavor.getProductName()));

		// Known key for the wizard's lock; each matching advertisement is fed into it before its
		// lock state is parsed.
		plcir = KeyManager.getInstance().getKnownKey(WizardKey.getMac(), getActivity());

		// Created on the thread running onCreateView, so the scanner restart posted from
		// operateLock runs on that thread.
		houseHandler = new Handler();

		btnTestSpeed = (Button) v.findViewById(R.id.btnLockSpeed);
		btnTestSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// First stop the scanner !
				BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				// Scanning stays off from here until the disconnect that follows operateLock
				// restarts it after a delay.
				bluetoothAdapter.stopLeScan(scanCallback);

				PCDebug.d(" - - - Test lock speed - - - ");

				String mac = WizardKey.getMac();
				PCDebug.i("The macaddress to save to: " + mac);

				// Add the listener
				MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

					@Override
					public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {}

					@Override
					public void communicationResultReceived(String[] pinInfo) {}

					@Override
					public void lockRotationSensorReturned() {}

					@Override
					public void zWaveRemoteReturned() {}

					// The listener removes itself, so it handles only the disconnect that ends
					// this save, and it calls operateLock whether or not wasError is set.
					@Override
					public void opDisconnect(boolean wasError, MWMErrorMessage errMessage) {
						PCDebug.d("opDisconnected - finish");

						// Remove listener
						MWMFacade.getInstance().removeListener(this);

						// Operate the lock once the settings are saved on it
						operateLock();
					}

					@Override
					public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
						PCDebug.d("lockSetUpReturned, NCTime: " + lsetup.getNCTime() + ", turnNGo: " + lsetup.getTurnAndGo() + ", unlatchHold: " + lsetup.getUnlatchHold() + ", lockSpeed: " + lsetup.getSpeed());
					}
				});

				// The listener is registered before this call so it is in place when the save's
				// disconnect arrives; the setup sent merges WizardKey's chosen values as
				// getLocksetup does.
				MWMFacade.getInstance().saveLockSetup(mac,
						LockSettingsSaveSettingsWizardFragment.getLocksetup(),
						getActivity());
			}
		});

		// Initialize seekbar
		mSeekBar = (SeekBar) v.findViewById(R.id.seekBarSpeed);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Runs both for user drags and for the setProgress below, storing progress + 1 as
				// the speed, e.g. position 2 stores speed 3.
				speedValue = getSpeedValue(progress);
				WizardKey.setLockSpeed(speedValue);
				PCDebug.d("LockSpeed: " + speedValue);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		// Set the seek bar initial progress from the WizardKey object
		int lockSpeed = WizardKey.getLockSetup().Speed;
		// A stored Speed of 3 gives position 2; only a Speed of 2 or more moves the bar, so a
		// Speed of 1, 0 or below keeps the layout default.
		int progress = lockSpeed - 1;
		PCDebug.i("Lock Speed: " + lockSpeed + ", progress: " + progress);
		if (progress > 0) {
			mSeekBar.setProgress(progress); // Set the progress to whatever values is currently in the WizardKey setup.
			// NOTE: Progress is one less than SPEED !
		}

		// On small screens, scale down the illustration so the next button fits
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Same screen thresholds as the auto-lock timer page: 204x175 for screens under 800 px and
		// 230 dpi, and 72x62 under 490 px and 190 dpi.
		if (metrics.heightPixels < 800 && metrics.ydpi < 230) {

			PCDebug.e("Next button is not visible ! ! !");

			Drawable dr = getResources().getDrawable(
					R.drawable.lock_speed_illustration);
			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();

			Drawable d = new BitmapDrawable(getResources(),
					Bitmap.createScaledBitmap(bitmap, 204, 175, true));
			
			if(metrics.heightPixels < 490 && metrics.ydpi < 190){
				d = new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(bitmap, 72, 62, true));
			}

			ImageView imageView = (ImageView) v.findViewById(R.id.imageView7);
			imageView.setImageDrawable(d);

		} else {
			PCDebug.e("Everything is a-OK - Next button is visible");
		}


		return v;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the scan started in onResume, so no advertisements are handled while the page is
		// paused.
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothManager.getAdapter().stopLeScan(scanCallback);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Built only on the first resume; later resumes restart scanning with the same callback.
		if (scanCallback == null) {
			scanCallback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

					// UI Thread Handling
					Activity activity = getActivity();

					if (activity != null) {
						// Scan results may arrive off the main thread, so updates are posted to
						// the main thread, where operateLock reads plcir and mState. A null
						// activity means the fragment is detached, and the result is dropped.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Compared case-insensitively against the wizard's MAC, so
								// advertisements from other devices are ignored.
								if (device.getAddress().equalsIgnoreCase(WizardKey.getMac())) {
									plcir.setAdvertisementData(scanRecord);
									// operateLock sends a lock command when this is 0 and an
									// unlock command when it is 1.
									mState = KeysUtils.parseAdvData(plcir).getLockState();

								}

							}
						});
					}

				}
			};
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothManager.getAdapter().startLeScan(scanCallback);

	}

	/**
	 * Lock or Unlock the lock depending on the state of it.
	 */
	private void operateLock() {

		// Check the state reported over bluetooth
		Activity act = getActivity();
		// Nothing happens if the fragment is no longer attached to an activity.
		if (act != null) {
			// Any state other than 0 or 1, including UNINITIALIZED when no advertisement has been
			// seen, sends no command, but the disconnect listener below is still scheduled.
			if (mState == 0) {
				// Lock the lock
				MWMFacade.getInstance().lock(WizardKey.getMac(), act);
				AlertDialog dial = new AlertDialog.Builder(act).setMessage(
						getString(R.string.wait_for_latch_dialog)).setPositiveButton(
						R.string.dialog_okay, null).create();
				dial.show();
			} else if (mState == 1) {
				AlertDialog dial = new AlertDialog.Builder(act)
						.setMessage(getString(R.string.wait_for_unlatch_dialog))
						.setPositiveButton(R.string.dialog_okay, null).create();
				dial.show();
				MWMFacade.getInstance().unLock(WizardKey.getMac(), act);
			}

			// Wait a second before listening for the disconnect
			new Handler().postDelayed(new Runnable() {

				// Registered 1000 ms after the command so it catches that command's disconnect; it
				// then removes itself and restarts scanning 800 ms later through houseHandler.
				@Override
				public void run() {

					PCDebug.d(" - - - Closing dooor - - - ");

					// Add the listener
					MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

						@Override
						public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {}

						@Override
						public void communicationResultReceived(String[] pinInfo) {}

						@Override
						public void lockRotationSensorReturned() {}

						@Override
						public void zWaveRemoteReturned() {}

						@Override
						public void opDisconnect(boolean wasError, MWMErrorMessage errMessage) {
							PCDebug.d("opDisconnected - finish");

							// Remove listener
							MWMFacade.getInstance().removeListener(this);

							houseHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									PCDebug.i("Hey, let's start the scanner again ;)");

									// The activity is fetched again because the fragment may have
									// detached during the delays.
									Activity a = getActivity();
									if (a != null) {
										BluetoothManager bluetoothManager = (BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE);
										BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
										bluetoothAdapter.startLeScan(scanCallback);
									}
								}
							}, 800);

						}

						@Override
						public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {

						}
					});
				}
			}, 1000);
		}
	}

	/**
	 * Last lock state parsed from the lock's advertisements; it stays UNINITIALIZED until a
	 * matching advertisement arrives.
	 */
	int mState = UNINITIALIZED;

	/**
	 * Method to translate seekBar value into a "Lock Speed" value the lock accept.
	 * 
	 * @param progress
	 *            the seekBar value
	 * @return the speed value (progress + 1)
	 */
	private int getSpeedValue(int progress) {
		// Position 0 maps to speed 1, so a bar with positions 0 to n covers speeds 1 to n + 1.
		return progress + 1;
	}

	SeekBar mSeekBar;
	int speedValue;
	Button btnTestSpeed;
	Handler houseHandler;
	PLCIR plcir;

	@Override
	public void updateView() {
	}
}
