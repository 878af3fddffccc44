/*
 * First page of the auto-unlock wizard. It shows a static layout and lets Next advance at once.
 * newInstance stores the page position and count in the fragment arguments under RadioMover's
 * keys, and the inflated view is passed through RadioMover's inflateFragment before it is
 * returned.
 */
package dk.prirevel.danalock.wiz.autounlock_settings_wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class Autounlock01WizardFragment extends RadioMover implements WizardFragment {

    public Autounlock01WizardFragment() {
        // Required empty public constructor
    }

    /**
     * Lets the wizard host create a positioned instance of this page through the WizardFragment
     * interface.
     */
    public android.support.v4.app.Fragment newFragmentInstance(int position, int size) {
        return Autounlock01WizardFragment.newInstance(position, size);
    }

    @Override
    public void onClickNext(ToNextWizardPage callback) {
        // Nothing on this page needs validating, so the wizard is told to advance straight away.
        callback.moveToNextCallback();
    }

    @Override
    public void updateView() {

    }

    public static Autounlock01WizardFragment newInstance(int pos, int size) {
        Autounlock01WizardFragment fragment = new Autounlock01WizardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RADIO_POSITION, pos);
        args.putInt(ARG_RADIO_COUNT, size);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.autounlock_wizard_fragment01, container, false);

        // The view returned is the one inflateFragment gives back, so whatever RadioMover does to
        // it is kept.
        return inflateFragment(v);
    }
}
