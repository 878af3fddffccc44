package dk.prirevel.danalock.wiz.lock_settings_wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

/**
 * Wizard page that turns Turn&Go on or off. The choice goes to WizardKey at once, so the save
 * page and the speed test see it without the user touching the page.
 */
public class LockSettingsTurnNGoWizardFragment extends RadioMover implements WizardFragment {

	// newInstance constructor for creating fragment with arguments
	@Override
	public Fragment newFragmentInstance(int position, int total) {
		return newInstance(position, total);
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
		callback.moveToNextCallback();
	}

	public static LockSettingsTurnNGoWizardFragment newInstance(int pos, int size) {
		LockSettingsTurnNGoWizardFragment fragment = new LockSettingsTurnNGoWizardFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RADIO_POSITION, pos);
		args.putInt(ARG_RADIO_COUNT, size);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_turnngo_wizard_fragment, container, false);

		v = inflateFragment(v);

		((TextView) v.findViewById(R.id.textView6)).setText(getString(R.string.turn_and_go_wizard_text, BuildFlavor.getProductName()));

		// LockSettingsWizardActivity may still be fetching the lock setup when this page is made
		// (keys with permissions 255); then the value already in WizardKey is used.
		int turnAndGo;
		if (WizardKey.getLockSetup() != null) {
			turnAndGo = WizardKey.getLockSetup().getTurnAndGo();
		} else {
			turnAndGo = WizardKey.getTurnAndGo();
		}
		turnAndGo = (turnAndGo == 1) ? 1 : 0;
		PCDebug.i("TurnAndGo: " + turnAndGo);
		// Written back at once, so an untouched page saves the lock's own value.
		WizardKey.setTurnAndGo(turnAndGo);

		RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radioGroupTurnNGo);
		radioGroup.check(turnAndGo == 1 ? R.id.radioTurnNGoOn : R.id.radioTurnNGoOff);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int value = (checkedId == R.id.radioTurnNGoOn) ? 1 : 0;
				WizardKey.setTurnAndGo(value);
				PCDebug.d("TurnAndGo set to " + value);
			}
		});

		return v;
	}

	@Override
	public void updateView() {
	}
}
