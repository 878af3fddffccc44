/*
 * Wizard page where the user picks the lock's turning direction, clockwise or counter-clockwise.
 * updateView highlights one of two labels from the wizard lock setup's Dir value: 0 marks the
 * clockwise label and 1 the counter-clockwise one. The selection is held only in the colours the
 * paint helpers apply, and whoIsChoosen reads it back by text colour. The switch button therefore
 * flips the choice by clicking the opposite door view in the hosting activity. Next just calls the
 * wizard callback with no check.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.RadioMover;
import dk.prirevel.danalock.wiz.WizardFragment;

public class ChooseLockDirectionFragment extends RadioMover implements WizardFragment {

	/**
	 * Assigned in onCreateView. updateView dereferences them, so it must only run once the view
	 * exists.
	 */
	TextView cwTextView, ccwTextView;
    
	@Override
	public Fragment newFragmentInstance(int position, int size) {
		return newInstance(position, size);
	}

	@Override
	public void onClickNext(ToNextWizardPage callback) {
    	callback.moveToNextCallback();
	}

	@Override
	public void updateView() {
		if(WizardKey.getLockSetup()!=null){
			// The degrees value is scaled by 10 only for this log line.
			PCDebug.d("direction: "+WizardKey.getLockSetup().Dir+", degrees: "+ (WizardKey.getLockSetup().Degrees*10));
			// A Dir other than 0 or 1 leaves both labels as they were.
			if(WizardKey.getLockSetup().Dir==0){
				PCDebug.d("dir==0, paint T-zero");
				paintChosen(cwTextView, getActivity());
				paintUnChosen(ccwTextView, getActivity());
			}else if(WizardKey.getLockSetup().Dir==1){
				PCDebug.d("dir==1, paint T-one");
				paintChosen(ccwTextView, getActivity());
				paintUnChosen(cwTextView, getActivity());
			}
		}
	}

	
	/*
	 * Creates a new instance, passing the page position ("param222") and the
	 * number of pages ("param111") as arguments.
	 */
    public static ChooseLockDirectionFragment newInstance(int pos, int size) {
    	ChooseLockDirectionFragment fragment = new ChooseLockDirectionFragment();
        Bundle args = new Bundle();
        // The position and count go in under RadioMover's argument keys, which is where the base
        // class reads them.
        args.putInt(ARG_RADIO_POSITION, pos);
        args.putInt(ARG_RADIO_COUNT, size);
        fragment.setArguments(args);
        return fragment;
    }

	@SuppressLint("StringFormatInvalid")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_choose_direction,
				container, false);

		((TextView)v.findViewById(R.id.textView31)).setText(getString(
				R.string.direction_setting_text2, BuildFlavor.getProductName()));

		// The view returned by inflateFragment replaces v, and every lookup below and the return
		// value use it.
		v = inflateFragment(v);
		
		// this page shows no previous button
		v.findViewById(R.id.imageButtonPrevious).setVisibility(View.INVISIBLE);

		// tapping the switch toggles between the two directions
		View buttonSwitch = v.findViewById(R.id.switchDirection);
		// The order here defines the indices whoIsChoosen returns: 0 is clockwise and 1 is
		// counter-clockwise.
		final int[] choices = {R.id.switchDirectionCW, R.id.switchDirectionCCW};
		buttonSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// who is already selected??
				int choosen_index = whoIsChoosen(choices);
				PCDebug.d("choosen_index: "+choosen_index);
				// When neither label has the chosen colour, the result is -1 and a tap does
				// nothing.
				if(choosen_index>-1){
					// there was a selection, switch it!
					if(choosen_index==0){// switch C_W to C_C_W
						PCDebug.d("switch to CCW");
						// The door views are looked up in the activity, not in this fragment's
						// view. The actual change is made by whatever handles their clicks.
						getActivity().findViewById(R.id.rightdoor).performClick();
					}else if(choosen_index==1){// switch C_C_W to C_W
						PCDebug.d("switch to CW");
						getActivity().findViewById(R.id.leftdoor).performClick();
					}
				}
			}
		});
		
		cwTextView = ((TextView)v.findViewById(R.id.switchDirectionCW));
		ccwTextView = ((TextView)v.findViewById(R.id.switchDirectionCCW));
		updateView();
		
		return v;
	}
	
	private int whoIsChoosen( final int[] choices ){
		// Selection is detected by exact colour equality with what paintChosen sets. If CW has
		// Awhiteish text, the loop returns 0 on its first pass.
		final int iAmTheChosenColor = getResources().getColor(R.color.Awhiteish);
		int index = 0;
		for(int id : choices){
			TextView tv = ((TextView)getActivity().findViewById(id));
			if(tv.getCurrentTextColor() == iAmTheChosenColor){
				return index;
			}
			index++;
		}
		return -1;
	}	
	
	/**
	 * Paints the view at chosenIndex as chosen and every other view as unchosen. With two ids and
	 * chosenIndex 1, the first is unchosen and the second chosen. An index outside the array, such
	 * as -1, leaves all of them unchosen.
	 */
	public static void setChosenAndUnChosen(int vieIds[], int chosenIndex, Activity acti){
		for(int j=0; j<vieIds.length; j++){
			TextView textView = ((TextView)acti.findViewById(vieIds[j]));
			if(j == chosenIndex){
				paintChosen(textView, acti);
			}else{ 
				paintUnChosen(textView, acti);
			}
		}		
	}

	/**
	 * This text colour must differ from Awhiteish, or whoIsChoosen would report an unchosen label
	 * as chosen.
	 */
	private static void paintUnChosen(TextView textView, Context acti) {
		textView.setBackgroundResource(R.drawable.btn_blue_switch100_dir_degree);
		textView.setTextColor(acti.getResources().getColor(R.color.Ablueish));
	}

	/**
	 * The Awhiteish text colour is the marker whoIsChoosen looks for.
	 */
	private static void paintChosen(TextView textView, Context acti) {
		textView.setBackgroundResource(R.color.Ablueish);
		textView.setTextColor(acti.getResources().getColor(R.color.Awhiteish));
	}
}
