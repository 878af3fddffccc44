/*
 * Runs the automatic-calibration step of the lock wizard. It fills the intro texts with the
 * product name and shrinks the illustration on low-resolution screens. autoCalibrate registers a
 * one-shot MWMFacade listener, asks the facade to auto-calibrate the wizard's lock and shows a
 * wait dialog. When the operation disconnects, the listener removes itself, closes the dialog and
 * moves on to CustomCalibrationWizardActivity through onClickNext.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;

public class AutoCalibrationWizardActivity extends
		SwipableWithoutNextPrevBtnsActionBarActivity {

	private static final Class NEXT_ACTIVITY = CustomCalibrationWizardActivity.class;

	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_calibration_wizard);

		((TextView) findViewById(R.id.textViewBody))
				.setText(getString(
						R.string.auto_calibrate_wizard_intro, BuildFlavor.getProductName()
						));
		((TextView) findViewById(R.id.textViewBodyNote))
				.setText(getString(
						R.string.auto_calibrate_wizard_intro_note, BuildFlavor.getProductName()
						));
		
		// scaleImage on small phones
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Both limits must hold, so a screen exactly 800 px high is not scaled. For example, 480
        // px at 160 dpi passes this test and also the inner one, so it gets the 42x85 version
        // instead of 120x277.
        if(dm.heightPixels<800 && dm.ydpi < 230){
			Drawable drawable = getResources().getDrawable( R.drawable.auto_calibration_page_illustration );
			// The cast requires the illustration resource to decode to a BitmapDrawable.
			Bitmap bitmap = ( (BitmapDrawable) drawable ).getBitmap();
			Drawable d = new BitmapDrawable( getResources(), Bitmap.createScaledBitmap( bitmap, 120, 277, true ) );
			if(dm.heightPixels<490 && dm.ydpi < 190){// small phone, even smaller images
				d = new BitmapDrawable( getResources(), Bitmap.createScaledBitmap( bitmap, 42, 85, true ) );
			}
			((ImageView)findViewById(R.id.imageButton)).setImageDrawable(d);
        }
	}



	@Override
	public void onClickNext(View v) {
		// go on to the next wizard page
		Intent i = new Intent(this, NEXT_ACTIVITY);
		startActivity(i);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}

	@Override
	public void onClickPrevious(View v) {
		finish();
		overridePendingTransition(R.anim.dont_anim_in, R.anim.push_right_out);
		PCDebug.d("onClickPrevious in AutoCalibrate");
	}

	
	public void autoCalibrate(View view){
		
		// OK has no listener, so it only closes the dialog. The calibration and the listener below
		// keep running.
		final AlertDialog ad = new AlertDialog.Builder(AutoCalibrationWizardActivity.this)
			.setMessage(R.string.wait_for_autocalibrate_to_finish)
			.setPositiveButton(R.string.dialog_okay, null).create();
		
    	MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {
    		
    		
    		@Override
    		public void ekReceived(String mac, String alias, String slek64,
    				String mcu, String rf, String dialect, String designID) {
    			PCDebug.d("ekReceived");
    		}
    		

    		@Override
    		public void opDisconnect(boolean wasError, MWMErrorMessage error) {

    			PCDebug.d("OP DISCONNECTED");

                // Removing itself here means a later operation on the facade will not advance this
                // wizard a second time.
                MWMFacade.getInstance().removeListener(this);
    			
    			if(ad.isShowing()) ad.dismiss();
    			
    			// onClickNext never reads its View argument, so passing null is accepted.
    			onClickNext(null);
    		}

			@Override
			public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {

    			PCDebug.d("lockSetUpReturned");
			
			}

			@Override
			public void lockRotationSensorReturned() {
				PCDebug.d("return lockRotationSensorReturned");

			}



			@Override
			public void communicationResultReceived(String[] pinInfo) {
				
			}



			@Override
			public void zWaveRemoteReturned() {
				
			}
    	});
		// The listener is added before the request is sent, so the disconnect that ends this
		// calibration reaches it.
		MWMFacade.getInstance().autoCalibrate(WizardKey.getMac(), this);
		ad.show();
    }
}
