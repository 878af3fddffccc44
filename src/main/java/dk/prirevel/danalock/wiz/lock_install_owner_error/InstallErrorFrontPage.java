/*
 * Activity routing the user to one of two install-error pages; each button opens its page and
 * closes this one.
 */
package dk.prirevel.danalock.wiz.lock_install_owner_error;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dk.prirevel.danalock.R;

/**
 * Lets the user pick which install problem applies:
 * 1) a new lock
 * 2) the lock is installed on another phone
 */
public class InstallErrorFrontPage extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_error_frontpage);
		
		View v = findViewById(R.id.install_error_newLock);
		// Null checks let a layout variant leave out either option without crashing.
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(InstallErrorFrontPage.this, InstallErrorFirstTimeUse.class);
					startActivity(i);
					// Finishing here removes the chooser from the back stack, so Back from the
					// next page skips it.
					finish();
				}
			});
		}
		
		v = findViewById(R.id.install_error_installedOnOtherPhone);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leads to the multiple-phones page, which can itself forward to the
					// first-time-use page.
					Intent i = new Intent(InstallErrorFrontPage.this, InstallErrorMultiplePhones.class);
					startActivity(i);
					
					finish();
				}
			});
		}
	}
}
