/*
 * Is the wizard's last page. Its illustration is picked once from the shared direction, and its
 * previous button is hidden. Next leaves this wizard by starting the auto-unlock wizard activity
 * instead of advancing the pager.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;

public class SatisfiedWithDegreesFragment extends RadioMover implements WizardFragment {

	@Override
	public Fragment newFragmentInstance(int position, int size) {
		return newInstance(position, size);
	}
	
	/**
	 * Empty, because the only varying content, the image, is set once in onCreateView.
	 */
	@Override
	public void updateView() {
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
		// The callback is never called, so the pager stays here while the new activity opens.
		Intent i = new Intent(getActivity(), AutounlockWizardActivity.class);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}

	public static SatisfiedWithDegreesFragment newInstance(int pos, int size) {
		SatisfiedWithDegreesFragment fragment = new SatisfiedWithDegreesFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_satisfied_with_degrees, container, false);
		// The layout's previous button is hidden on this page.
		v.findViewById(R.id.imageButtonPrevious).setVisibility(View.INVISIBLE);

		ImageView iv = (ImageView) v.findViewById(R.id.imageViewUnlockDoor);
		// Dir 1 picks the right-door image and 0 the left; other values keep the layout default.
		if (WizardKey.getLockSetup().Dir == 1) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.d100_wizard_now_unlock_your_door_right_illustration));
		} else if (WizardKey.getLockSetup().Dir == 0) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.d100_wizard_now_unlock_your_door_left_illustration));
		}

		return inflateFragment(v);
	}

}
