/*
 * Shows the page that asks the user to unlock the door by hand. Its illustration is chosen from
 * the shared direction, and Next just advances the pager.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class ManuallyUnlockYouDoorFragment extends RadioMover implements WizardFragment {

	/**
	 * Only valid once onCreateView has run, because updateView draws into it.
	 */
	ImageView iv;

	@Override
	public Fragment newFragmentInstance(int position, int size) {
		return newInstance(position, size);
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
		callback.moveToNextCallback();
	}

	public void updateView() {
		// Dir 1 selects the right-door picture and 0 the left one; any other value leaves the
		// layout's default image.
		if (WizardKey.getLockSetup().Dir == 1) {
			PCDebug.d("Man unlock right door chosen");
			iv.setImageDrawable(getResources().getDrawable(R.drawable.d100_wizard_now_unlock_your_door_right_illustration));
		} else if (WizardKey.getLockSetup().Dir == 0) {
			PCDebug.d("Man unlock left door chosen");
			iv.setImageDrawable(getResources().getDrawable(R.drawable.d100_wizard_now_unlock_your_door_left_illustration));
		}
	}

	/**
	 * The page position and page count are stored as arguments under the base class's keys.
	 */
	public static ManuallyUnlockYouDoorFragment newInstance(int pos, int size) {
		ManuallyUnlockYouDoorFragment fragment = new ManuallyUnlockYouDoorFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}
	
	@SuppressLint("StringFormatInvalid")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_manually_unlock_you_door, container, false);
		// Looked up before updateView runs, because updateView sets its drawable.
		iv = (ImageView) v.findViewById(R.id.imageViewUnlockDoor);

		String body = getString(R.string.manually_unlock_your_door_text, BuildFlavor.getProductName());
		((TextView) v.findViewById(R.id.textViewBody)).setText(body);
		updateView();

		return inflateFragment(v);
	}

}
