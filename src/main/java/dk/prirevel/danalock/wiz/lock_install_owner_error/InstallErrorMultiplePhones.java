/*
 * Activity shown when the lock seems installed on another phone: it fills the product name into
 * the headline, then either forwards to the first-time-use page or just closes.
 */
package dk.prirevel.danalock.wiz.lock_install_owner_error;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;

public class InstallErrorMultiplePhones extends ActionBarActivity {

	@Override
	@SuppressLint("StringFormatInvalid")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_error_multiplephones);
		
		TextView tv = (TextView)findViewById(R.id.tv_wizard_error_multiplephones_headline);
		tv.setText(getString(R.string.wizard_error_multiplephones_headline, BuildFlavor.getProductName()));
		
		View v = findViewById(R.id.install_error_confirmOnlyUser);
		// Unlike the front page, no null checks here, so the layout must define both buttons.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InstallErrorMultiplePhones.this, InstallErrorFirstTimeUse.class);
				startActivity(i);
				// Closed so Back from the first-time-use page does not return here.
				finish();
			}
		});
		
		v = findViewById(R.id.install_error_backtokeychain);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
