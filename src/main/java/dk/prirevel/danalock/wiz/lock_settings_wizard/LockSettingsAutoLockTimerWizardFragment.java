/*
 * Wizard page where the user picks an auto-lock delay on a seek bar, and the choice is written
 * into the shared WizardKey setup. The nine seek bar positions map to fixed second values through
 * getSecondsValue, and every progress change stores the result with WizardKey.setNCTime. When the
 * view is built, a positive NCTime already in WizardKey.getLockSetup() is turned back into a
 * position by getProgressValueFromSeconds, which rounds down to the nearest step. On short,
 * low-density screens the illustration is swapped for a scaled-down bitmap, and Next simply
 * advances the wizard.
 */
package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class LockSettingsAutoLockTimerWizardFragment extends RadioMover implements WizardFragment {
	
	/**
	 * Gates the seek bar log lines; it starts true and nothing in this class changes it.
	 */
	private boolean debug = true;

	// newInstance constructor for creating fragment with arguments
	@Override
	public Fragment newFragmentInstance(int position, int total) {
		return newInstance(position, total);
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
		callback.moveToNextCallback();
	}

	/**
	 * Creates the page with its wizard position and page count stored in the arguments, under the
	 * keys inherited from RadioMover.
	 */
	public static LockSettingsAutoLockTimerWizardFragment newInstance(int pos, int size) {
		LockSettingsAutoLockTimerWizardFragment fragment = new LockSettingsAutoLockTimerWizardFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_autolocktimer_wizard_fragment, container, false);

		// Later view lookups go through the view returned by inflateFragment, so they come after
		// this reassignment.
		v = inflateFragment(v);
		
		((TextView)v.findViewById(R.id.textView6)).setText(getString(R.string.select_auto_unlock_minutes_text, BuildFlavor.getProductName()));

		// Initialize seekbar
		mSeekBar = (SeekBar) v.findViewById(R.id.seekBarDegrees);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// This also runs for the setProgress call below when that call changes the
				// position, so opening the page writes the rounded value back: a stored NCTime of
				// 45 gives position 5 and then setNCTime(30).
				secondsValue = getSecondsValue(progress);
				WizardKey.setNCTime(secondsValue);

				if (debug) {
					PCDebug.d("AutoLockTimer, Seconds " + secondsValue + " secs");
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (debug) {
					PCDebug.d("AutoLockTimer, onStartTrackingTouch");
				}

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (debug) {
					PCDebug.d("AutoLockTimer, onStopTrackingTouch");
				}
			}
		});


		// Set the seek bar initial progress from the WizardKey object
		int NCTime = WizardKey.getLockSetup().NCTime;
		PCDebug.i("NCTime: " + NCTime);
		// A zero or negative NCTime leaves the seek bar at its layout default position.
		if (NCTime > 0) {
			mSeekBar.setProgress(getProgressValueFromSeconds(NCTime)); // Set the progress to whatever values is currently in the WizardKey setup.
		}
		
		// On small screens, scale down the illustration so the next button fits
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		// Below 800 px tall and 230 dpi vertically, the bitmap is rescaled to 264x250; below 490
		// px and 190 dpi it shrinks further to 92x87. The cast requires the drawable to be a
		// BitmapDrawable.
		if(metrics.heightPixels < 800 && metrics.ydpi < 230){
			Drawable dr = getResources().getDrawable(R.drawable.wizard_auto_lock_timer_illlustration);
			Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
			
			Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 264, 250, true));
			
			if(metrics.heightPixels < 490 && metrics.ydpi < 190){
				d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 92, 87, true));
			}
			
			ImageView imageView = (ImageView)v.findViewById(R.id.imageView7);
			imageView.setImageDrawable(d);

		}
		
		return v;
	}
	
	/**
	 * Maps the seek bar positions 0 to 8 to seconds, e.g. position 6 gives 60; any position
	 * outside that range falls through to 0.
	 */
	private int getSecondsValue(int progress) {
		int returnInt = 0;
		
		switch (progress) {
			case 0:
				returnInt = 0;
				break;
			case 1:
				returnInt = 5;
				break;
			case 2:
				returnInt = 10;
				break;
			case 3:
				returnInt = 15;
				break;
			case 4:
				returnInt = 20;
				break;
			case 5:
				returnInt = 30;
				break;
			case 6:
				returnInt = 60;
				break;
			case 7:
				returnInt = 120;
				break;
			case 8:
				returnInt = 180;
				break;
		}
		return returnInt;
		
	}
	
	/**
	 * Inverse of getSecondsValue, rounding down to the nearest step: 45 seconds gives position 5
	 * (30 s), 200 gives 8, and anything under 5, including negatives, gives 0.
	 */
	private int getProgressValueFromSeconds(int seconds) {
		int returnInt = 0;
		
		if(seconds >= 180) {
			returnInt = 8;
		} else if (seconds >= 120) {
			returnInt = 7;
		} else if (seconds >= 60) {
			returnInt = 6;
		} else if (seconds >= 30) {
			returnInt = 5;
		} else if (seconds >= 20) {
			returnInt = 4;
		} else if (seconds >= 15) {
			returnInt = 3;
		} else if (seconds >= 10) {
			returnInt = 2;
		} else if (seconds >= 5) {
			returnInt = 1;
		} else if (seconds < 5) {
			returnInt = 0;
		}
		
		return returnInt;
	}


	SeekBar mSeekBar;
	/**
	 * Last seconds value chosen on the seek bar; the value the wizard uses is the one stored in
	 * WizardKey.
	 */
	int secondsValue;

	
	@Override
	public void updateView() {
	}
}
