package dk.prirevel.danalock.wiz;

import android.support.v4.app.Fragment;

// Implemented by the wizard's fragments, not the activity.
public interface WizardFragment {
	public interface ToNextWizardPage{
		void moveToNextCallback();
	}

	void onClickNext(ToNextWizardPage callback);

	Fragment newFragmentInstance(int position, int count);

	// Lets the fragment refresh its view.
	void updateView();

	/**
	 * Lets a page report whether to skip it; RadioMover always returns false.
	 */
	public interface SkipableWizardFragment{
		boolean shouldSkipThisFragment();
	}
}
