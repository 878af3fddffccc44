/*
 * Shows Z-Wave instructions for a lock and, on Connect, asks MWMFacade to run the Z-Wave remote
 * operation on the lock whose MAC arrives in the intent. A listener registered before that request
 * waits for the disconnect event, removes itself, and turns the outcome into this activity's
 * result: ZWaveResult on success, REFRESH if the user picks refresh after a disconnect error, or
 * no result. Other errors are shown by the error message object itself.
 */
package dk.prirevel.danalock.wiz.home_control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.mwm.MWMDisconnected;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;

public class ZWaveActivity extends SwipableWithoutNextPrevBtnsActionBarActivity {
	/**
	 * Intent extra key under which SmartHomeSettings passes the lock MAC.
	 */
	public static final String MAC_ADDRESS = "mac_address";
	private String mMacAddress;
	
	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zwave);
		
		// The same product name fills all three placeholders of the body text.
		String productName = BuildFlavor.getProductName();
		
		((TextView)findViewById(R.id.textBody1)).setText(
				getString(R.string.zwave_mainText, productName, productName, productName));
		
		mMacAddress = getIntent().getStringExtra(MAC_ADDRESS);
		

		
	}
	
	public void onClickConnect(View v)
	{
		// Registered before zWaveRemote is called so the disconnect event reaches it; each click
		// adds a new listener.
		MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

			@Override
			public void ekReceived(String mac, String alias,
					String slek64, String mcu, String rf,
					String dialect, String designID) {
				
			}
			
			@Override
			public void communicationResultReceived(String[] pinInfo) {
				
			}
			@Override
			public void lockSetUpReturned(MWMDevice.LockSetup result) {
				
			}

			@Override
			public void lockRotationSensorReturned() {
				
			}
			
			
			// Of these callbacks only opDisconnect acts; this one just logs and the others are
			// empty.
			@Override
			public void zWaveRemoteReturned() {
				PCDebug.d("ZWave REMOTE Returned");
			}
		

			public void opDisconnect(boolean hasError, final MWMErrorMessage message) 
			{
				// Removed first so this listener handles a single disconnect and later operations
				// do not reach it.
				MWMFacade.getInstance().removeListener(this);
				PCDebug.d("finishing");
				// The user may have left the screen meanwhile; a dialog there would fail.
				if (isDestroyed())
					return;
				
				if(!hasError)
				{
					// SmartHomeSettings reacts to this code by showing the inclusion-mode dialog.
					setResult(SmartHomeSettings.ZWaveResult);
					finish();
				}
				else if(message instanceof MWMDisconnected) {

					
					new AlertDialog.Builder(ZWaveActivity.this)
				    .setTitle(getString(R.string.error))
				    .setMessage(getString(R.string.mwm_disconnect_error))
				    .setNegativeButton(getString(R.string.dialog_cancel),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finishes with no result set, so the caller receives neither
							// ZWaveResult nor REFRESH.
							finish();
							
						}
					})
					 .setPositiveButton(getString(R.string.menu_page_refresh_keys),new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
					    		Intent i = new Intent();
								// SmartHomeSettings passes REFRESH on to its own caller.
								setResult(WizardInitSettingsActivity.REFRESH,i);
								
								finish();
					    		
							}
						})
				    .create().show();
				}
				else {
					// Any error other than a disconnect displays itself, and the activity stays
					// open.
					message.showError(ZWaveActivity.this);
				}
			}
		});
		
		// The result arrives later through the listener's opDisconnect.
		MWMFacade.getInstance().zWaveRemote(mMacAddress, this);
	}
}
