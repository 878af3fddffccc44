/*
 * Activity explaining a first-time-use install error, filling in the product name and offering a
 * button that opens an email draft to support; skipAndGoBack simply closes the screen.
 */
package dk.prirevel.danalock.wiz.lock_install_owner_error;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;

public class InstallErrorFirstTimeUse extends AppCompatActivity {
	/**
	 * Held as an array because EXTRA_EMAIL expects String[] recipients.
	 */
	private String[] email = new String[]{"support@vendor.example"};

	@Override
	@SuppressLint("StringFormatInvalid")
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.install_error_firsttimeuse);
		
		TextView tv = (TextView)findViewById(R.id.wizard_error_firsttime);
		tv.setText(getString(R.string.wizard_error_firsttime_text, BuildFlavor.getProductName()));

		View v = findViewById(R.id.install_error_emaillink);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent (Intent.ACTION_SENDTO);
					// SENDTO with a bare mailto: URI limits the chooser to email apps.
					intent.setData(Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_EMAIL, email);
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject, BuildFlavor.getProductName()));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body_content, BuildFlavor.getProductName()));
					
					// Without a matching app startActivity would throw ActivityNotFoundException,
					// so the tap then does nothing.
					if (intent.resolveActivity(getPackageManager()) != null) {
			        	startActivity(intent);
			        }
				}
			});
		}
	}
	
	/**
	 * Takes a View so it fits an XML onClick handler signature.
	 */
	public void skipAndGoBack(View view) {
		finish();
	}
}
