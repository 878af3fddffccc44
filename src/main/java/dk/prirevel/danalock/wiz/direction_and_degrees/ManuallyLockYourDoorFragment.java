/*
 * Shows the page that asks the user to lock the door by hand, with the product name placed twice
 * in the body text. Its illustration is chosen from the shared direction, and Next simply advances
 * the pager.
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
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class ManuallyLockYourDoorFragment extends RadioMover implements WizardFragment {

	/**
	 * Set in onCreateView; updateView draws into it, so updateView is only usable after the view
	 * exists.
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
		// Dir 0 shows the left-door picture and 1 the right one; any other value keeps the
		// layout's image.
		if (WizardKey.getLockSetup().Dir == 0) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.d100_wizard_loc_your_door_left_illustration));
		} else if (WizardKey.getLockSetup().Dir == 1) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.d100_wizard_loc_your_door_right_illustration));
		}
	}

	/**
	 * The page position and page count go into the arguments under the base class's keys.
	 */
	public static ManuallyLockYourDoorFragment newInstance(int pos, int size) {
		ManuallyLockYourDoorFragment fragment = new ManuallyLockYourDoorFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_manually_lock_your_door, container, false);
		String body = getString(R.string.manually_lock_your_door_text, BuildFlavor.getProductName(), BuildFlavor.getProductName());
		((TextView) v.findViewById(R.id.textViewBody)).setText(body);

		// Found before updateView, which draws into it.
		iv = (ImageView) v.findViewById(R.id.imageViewLockDoor);
		
		
		updateView();
		return inflateFragment(v);
	}

}
