/*
 * Lets the user set the lock's rotation in one of two ways. A turns slider offers seven fixed
 * angles from 60 to 1080 degrees. A degrees slider moves in 10-degree steps from 10 to 1080.
 * Either slider writes the angle divided by ten into the shared lock setup's Degrees. The switch
 * flips which slider is shown and copies the value across. updateView rebuilds both sliders from
 * the stored setup whenever the page becomes visible.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class EstimateDegreesAndTestFragment extends RadioMover implements WizardFragment {

	private SeekBar mSeekBarTurns;
	private SeekBar mSeekBarDegrees;
	private TextView mTextDegrees;
	private View mSeekBarTurnsLabels;

	@Override
	public Fragment newFragmentInstance(int position, int size) {
		return newInstance(position, size);
	}

	public static EstimateDegreesAndTestFragment newInstance(int pos, int size) {
		EstimateDegreesAndTestFragment fragment = new EstimateDegreesAndTestFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("StringFormatInvalid")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_estimate_degrees_and_test, container, false);
		v = inflateFragment(v);
		((TextView) v.findViewById(R.id.textViewBody)).setText(getString(R.string.estimate_degrees_test_text, BuildFlavor.getProductName()));

		mSeekBarTurns = (SeekBar) v.findViewById(R.id.seekBarEstimateTurns);
		mSeekBarDegrees = (SeekBar) v.findViewById(R.id.seekBarEstimateDegrees);
		mTextDegrees = (TextView) v.findViewById(R.id.textViewDegrees);
		mSeekBarTurnsLabels = v.findViewById(R.id.linearLayoutSeekBarLabels);

		mSeekBarTurns.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 3 gives 270 degrees, which is stored as Degrees 27.
				int angle = getAngleFromSeekbarTurnsProgress(progress);
				WizardKey.getLockSetup().Degrees = angle / 10;
				PCDebug.d("change turns slider, angle: " + angle);
			}
		});

		mSeekBarDegrees.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 8 gives 90 degrees, which is stored as 9 and shown as "90" plus the
				// degree symbol.
				int angle = getAngleFromSeekbarDegreesProgress(progress);
				WizardKey.getLockSetup().Degrees = angle / 10;
				mTextDegrees.setText(angle + " " + getActivity().getString(R.string.degrees_symbol));
				PCDebug.d("change degrees slider, angle: " + angle);
			}
		});

		v.findViewById(R.id.switchTurnDegrees).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int[] choices = {R.id.switchTurnDegreesTurns, R.id.switchTurnDegreesDegrees};
				// The current choice is the label whose text has the white colour. Passing that
				// index to setChosenAndUnChosen flips the switch: that label turns blue and the
				// other turns white.
				int choosen_index = whoIsChoosen(choices);
				// With neither label white, nothing is repainted and neither slider changes.
				if (choosen_index > -1) {
					setChosenAndUnChosen(choices, choosen_index);
				} else {
					return;
				}

				if (choosen_index == 0) {
					// sync from turns slider to degree slider

					int degrees = getAngleFromSeekbarTurnsProgress(mSeekBarTurns.getProgress());
					// 270 degrees becomes degrees progress 26. When the progress changes,
					// setProgress fires the degrees listener, which stores the same angle again.
					mSeekBarDegrees.setProgress((degrees / 10) - 1);
					mTextDegrees.setText(degrees + " " + getActivity().getString(R.string.degrees_symbol));

					showSliderDegrees();

				} else if (choosen_index == 1) {

					// sync from degree slider to turns slider
					int angle = getAngleFromSeekbarDegreesProgress(mSeekBarDegrees.getProgress());
					// Rounds to the nearest turn angle, so 100 degrees becomes progress 1 (90).
					// Setting it fires the turns listener, which stores 9; the next line then puts
					// back the exact 10.
					int turnsProgress = getProgressTurnsFromAngle(angle);
					mSeekBarTurns.setProgress(turnsProgress);
					WizardKey.getLockSetup().Degrees = angle / 10;
					PCDebug.d("onClick switch: .degr: " + (WizardKey.getLockSetup().Degrees * 10));

					showSliderTurns();
				}
			}
		});
		updateView();
		return v;
	}

	/**
	 * Searches the activity's views, not this fragment's own view, and returns the first label
	 * with white text, or -1.
	 */
	private int whoIsChoosen(int[] choices) {
		int iAmTheChosenColor = getResources().getColor(R.color.Awhiteish);
		int index = 0;
		for (int id : choices) {
			TextView tv = (TextView) getActivity().findViewById(id);
			if (tv.getCurrentTextColor() == iAmTheChosenColor) {
				return index;
			}
			index++;

		}
		return -1;
	}

	private void setChosenAndUnChosen(int[] choices, int chosenIndex) {
		for (int j = 0; j < choices.length; j++) {
			TextView textView = (TextView) getActivity().findViewById(choices[j]);
			if (j == chosenIndex) {
				PCDebug.d("paint UN-chosen");
				textView.setBackgroundResource(R.drawable.btn_blue_switch100_dir_degree);
				textView.setTextColor(getResources().getColor(R.color.Ablueish));
			} else {
				PCDebug.d("paint chosen");
				textView.setBackgroundResource(R.color.Ablueish);
				textView.setTextColor(getResources().getColor(R.color.Awhiteish));
			}
		}
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
		// Hides the soft keyboard through the degree text's window token before moving on.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextDegrees.getWindowToken(), 0);
		callback.moveToNextCallback();
	}

	/**
	 * Progress below 0 gives 60, and progress above 6 gives 1080.
	 */
	private int getAngleFromSeekbarTurnsProgress(int progress) {
		int[] distinctTurnAngles = {60, 90, 180, 270, 360, 720, 1080};
		return progress < 0 ? 60 : progress > 6 ? 1080 : distinctTurnAngles[progress];
	}

	private int getProgressTurnsFromAngle(int degr) {
		// Each threshold lies halfway between two neighbouring turn angles: 75 between 60 and 90,
		// 540 between 360 and 720. So 100 degrees gives 1 and 600 degrees gives 5.
		return degr < 75 ? 0 : degr < 135 ? 1 : degr < 225 ? 2 : degr < 315 ? 3 : degr < 540 ? 4 : degr < 900 ? 5 : 6;
	}

	private int getProgressDegreesFromAngle(int degr) {
		// Inverse of getAngleFromSeekbarDegreesProgress: 90 degrees gives progress 8.
		return (degr / 10) - 1;
	}

	private int getAngleFromSeekbarDegreesProgress(int progress) {
		// Progress 0 gives 10 degrees; the result stops at 1080, which is reached at progress 107.
		return Math.min((Math.max(0, progress) + 1) * 10, 1080);
	}

	public void updateView() {
		MWMDevice.LockSetup ls = WizardKey.getLockSetup();
		// Holds the exact stored value so that the slider updates below cannot leave a rounded one
		// behind.
		int degreeTemp = ls.Degrees;
		if (ls != null) {
			PCDebug.d("update view: .degr: " + (ls.Degrees * 10));
			mSeekBarTurns.setProgress(getProgressTurnsFromAngle(ls.Degrees * 10));
			ls.Degrees = degreeTemp; // the turns listener has just stored the rounded angle
			// If the progress changes, the degrees listener fires and stores the same unrounded
			// value.
			mSeekBarDegrees.setProgress(getProgressDegreesFromAngle(ls.Degrees * 10));
			mTextDegrees.setText((ls.Degrees * 10) + " " + getActivity().getString(R.string.degrees_symbol));
			// Stored values equal to one of the seven turn angles show the turns slider, so 27
			// shows turns; any other value, such as 10, shows the degrees slider.
			switch (ls.Degrees) {
			case 6:
			case 9:
			case 18:
			case 27:
			case 36:
			case 72:
			case 108:
				showSliderTurns();
				break;
			default:
				showSliderDegrees();
				break;
			}
		}
		ls.Degrees = degreeTemp;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Refreshes each time the page comes into view, so values set on other pages are shown.
		if (isVisibleToUser) {
			updateView();
		}
	}

	private void showSliderTurns() {
		PCDebug.d("show slider turns");
		// Guards against a call made before onCreateView has found the views.
		if (mSeekBarTurns != null) {
			mSeekBarTurns.setVisibility(View.VISIBLE);
			mSeekBarTurnsLabels.setVisibility(View.VISIBLE);

			mSeekBarDegrees.setVisibility(View.INVISIBLE);
			mTextDegrees.setVisibility(View.INVISIBLE);
		} else {
			PCDebug.e("Show turns, View is null!");
		}
	}

	private void showSliderDegrees() {
		PCDebug.d("show degree degrees");
		if (mSeekBarDegrees != null) {
			mSeekBarDegrees.setVisibility(View.VISIBLE);
			mTextDegrees.setVisibility(View.VISIBLE);

			mSeekBarTurns.setVisibility(View.INVISIBLE);
			mSeekBarTurnsLabels.setVisibility(View.INVISIBLE);
		} else {
			PCDebug.e("Show degrees, View is null!");
		}
	}
}
