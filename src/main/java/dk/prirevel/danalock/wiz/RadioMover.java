/*
 * Base fragment for wizard pages that draw their own progress radios in a footer. onCreate reads
 * the radio count and the checked position from the fragment arguments. Subclasses then call
 * inflateFragment on their inflated view to fill the footer's radio group and check the matching
 * radio. By default it reports that the page must not be skipped.
 */
package dk.prirevel.danalock.wiz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import dk.prirevel.danalock.R;

public abstract class RadioMover extends Fragment implements WizardFragment.SkipableWizardFragment {

    protected static final String ARG_RADIO_COUNT = "param111";
    protected static final String ARG_RADIO_POSITION = "param222";

    /**
     * Both stay 0 when the fragment has no arguments, which adds no radios and checks child 0 if
     * the layout already has one.
     */
    private int mRadioCount;
    private int mRadioPosition;

    public RadioMover() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRadioCount = getArguments().getInt(ARG_RADIO_COUNT);
            mRadioPosition = getArguments().getInt(ARG_RADIO_POSITION);
        }
    }

    /**
     * Uses the values read in onCreate, so it gives the intended result only when called after
     * onCreate.
     */
    protected View inflateFragment(View view) {
        return inflateFragment(view, mRadioPosition, mRadioCount);
    }

    // Fills the footer with progress radios up to count and checks the one at pos
    protected View inflateFragment(View view, int pos, int count ) {
        View foot = view.findViewById(R.id.footer02);
        CompoundButton radioButton;
        if(foot != null ){
            LinearLayout llRadioGrp =(LinearLayout)foot.findViewById(R.id.progressRadios);
            // Starts at the existing child count, so only missing radios are added: a layout with
            // 1 child and count 4 gets new radios at 1, 2 and 3.
            for(int c = llRadioGrp.getChildCount(); c < count; c++  ) {
                RadioButton r = new RadioButton(getActivity());
                r.setButtonDrawable(R.drawable.wizard_radio);
                r.setAlpha(0.5F);
                llRadioGrp.addView(r, c);
            }

            // getChildAt returns null for a position past the last child, so an out-of-range pos
            // checks nothing.
            if (llRadioGrp != null && (radioButton = (CompoundButton) llRadioGrp.getChildAt(pos)) != null) {
                radioButton.setChecked(true);
            }
        }
        return view;
    }

    /**
     * Default for SkipableWizardFragment: the page is never skipped unless a subclass overrides
     * this.
     */
    @Override
    public boolean shouldSkipThisFragment() {
        return false;
    }
}
