/*
 * Fragment for the install wizard's opening explanation, inflating its layout and putting the
 * product name into the headline text.
 */
package dk.prirevel.danalock.wiz.lock_install_wizard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;

public class InstallLock00ExplainSetupFragment extends Fragment {

	@SuppressLint("StringFormatInvalid")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.fragment_welcome_install, container, false);
		
		TextView tv = (TextView)v.findViewById(R.id.tv_wizard_headline_text);
		tv.setText(getString(R.string.wizard_headline_text, BuildFlavor.getProductName()));

		return v;
    }

}
