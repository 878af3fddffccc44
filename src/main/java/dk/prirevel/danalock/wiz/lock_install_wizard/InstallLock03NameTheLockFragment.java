/*
 * Collects the lock's name on this install wizard screen and asks MWMFacade to add the lock under
 * that name. Once the lock link closes, it registers the lock on the server and moves on to the
 * initial settings wizard. onClickNext, run by the button or the keyboard action, stores the name
 * in WizardKey and subscribes this fragment as an MWMFacade listener before calling addNewLock.
 * ekReceived only copies the lock's data into fields; opDisconnect later reads those fields to
 * call addNewLockOnServer, then fetches the key list and opens WizardInitSettingsActivity for the
 * matching MAC. A disconnect with an error shows an error dialog instead, and the fragment
 * unsubscribes at the end of opDisconnect.
 */
package dk.prirevel.danalock.wiz.lock_install_wizard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.LockInstallWizardActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.interfaces.KeyAddedOnServerNotification;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorLockNotInInclusionMode;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMErrorTimeOut;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;

import java.util.List;

public class InstallLock03NameTheLockFragment extends Fragment implements  MWMFacade.MWMListener{

	/**
	 * Reads the name from the activity's view, not the fragment's own. An empty name only sets an
	 * error on the field and starts nothing. The listener is added before addNewLock so that the
	 * ekReceived and opDisconnect callbacks of this add reach the fragment.
	 */
	public void onClickNext(){
		EditText lockNameField = (EditText) getActivity().findViewById(R.id.installLockNameField);
		String lockname = lockNameField.getText().toString();
		
		PCDebug.d("lockname: "+lockname+", mac: "+WizardKey.getMac());
		
		if(lockname.length() < 1)
		{
			lockNameField.setError(getString(R.string.invalid_alias));
		}
		else
		{
			WizardKey.setAlias(lockname);

			//Add new listener to the facade and wait for EK.
			MWMFacade.getInstance().addListener(InstallLock03NameTheLockFragment.this);
			MWMFacade.getInstance().addNewLock(WizardKey.getMac(), lockname, getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lock_install_provide_lockname, container, false);
		TextView txt = (TextView) v.findViewById(R.id.mascotText);		
		txt.setText(getString(R.string.install02_title, BuildFlavor.getProductName()));
		LockInstallWizardActivity.hideRadioes(v);	
		
		EditText nameText = (EditText) v.findViewById(R.id.installLockNameField);
		nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Either the layout's own IME action id or IME_NULL, which the Enter key sends,
				// counts as pressing next. Other actions return false so the keyboard handles
				// them.
				if (actionId == R.id.ime_install_id || actionId == EditorInfo.IME_NULL) {
					onClickNext();
					handled = true;
				}
				return handled;
			}
		});
		
		
		return v;
	}

	/**
	 * Lock data handed over by ekReceived and consumed by opDisconnect when it registers the lock
	 * on the server; until ekReceived runs they are null.
	 */
	private String mac;
	private String alias;
	private String slek64;
	private String mcu;
	private String rf;
	private String dialect;
	private String designID;
	
	@Override
	public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID){
		this.mac = mac;
		this.alias = alias;
		this.slek64 = slek64;
		this.mcu = mcu;
		this.rf = rf;
		this.dialect = dialect;
		this.designID = designID;
		
		
	}


	@Override
	public void opDisconnect(boolean wasError, MWMErrorMessage error) {
		// Callbacks can arrive after the fragment has been detached, and with no activity there is
		// nothing to show dialogs on.
		if (getActivity() == null)
			return;
		
		if(!wasError)
		{
			//Show dialog
			getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	
            		// This dialog is dismissed by the delayed runnable below, once a key with this
            		// MAC comes back from the server, or as soon as that fails.
            		final ProgressDialog dia = ProgressDialog.show(getActivity(), "", getActivity().getString(dk.prirevel.danalock.R.string.waiting_for_server),false);
            		// The key fetch keeps this screen as its context: the screen may be recreated (the
            		// phone turned) before the server answers, and then getActivity() is null.
            		final Context context = getActivity();
            		KeyManager.getInstance().addNewLockOnServer(getActivity(), mac, alias, slek64, mcu, rf, dialect, designID, new KeyAddedOnServerNotification() {
            			@Override
            			public void success() {
            				KeyManager.getInstance().getKeysFromServer(new KeyHandlingNotification() {
            					@Override
            					public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
            						PCDebug.e("Server call complete");
            						// A failed fetch has no keys to open (null after a bad login).
            						if (error) {
            							dia.dismiss();
            							return;
            						}
            						//Open set initial settings.
            						for(final PLCIR p : retrievedKeys)
            						{
            							// MACs are compared without case, so a server MAC in other
            							// letter case still matches.
            							if(p.getMac().equalsIgnoreCase(mac))
            							{
            								// Opens the settings wizard after 800 ms with the
            								// matched key's MAC as the "mac" extra. The return
            								// stops the loop, so only the first match is opened
            								// and the dialog is not dismissed early below.
            								new Handler().postDelayed(new Runnable() {
            									public void run() {
            										// The user may have left the screen meanwhile.
            										if (getActivity() == null)
            											return;
            										dia.dismiss();
            										Intent i = new Intent(getActivity(), WizardInitSettingsActivity.class);
            										i.putExtra("mac", p.getMac());
            										startActivity(i);
            										getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);	
            										//Refresh
            										KeyChainSettings.callRefresh();
            									}
            								}, 800);	
            								return;
            							}
            						}
            						// The server did not list the new lock, e.g. it refused it.
            						dia.dismiss();
            					}
            				}, context);
            			}

						@Override
						public void failure() {
							// The shared error handling has shown why.
							dia.dismiss();
						}
            		});
                }
            });
		}
		else
		{
			// Timeouts and locks not in inclusion mode show their own error. Any other error gets
			// the not-in-inclusion dialog below, with the product name filled in, which only its
			// OK button closes.
			if (error instanceof MWMErrorTimeOut || error instanceof MWMErrorLockNotInInclusionMode)
				error.showError(getActivity());
			else
			{
				//Show dialog
				getActivity().runOnUiThread(new Runnable() {
					@SuppressLint("StringFormatInvalid")
                    public void run() {
						new AlertDialog.Builder(getActivity())
						    .setTitle(getActivity().getString(R.string.error))
						    .setMessage(getActivity().getString(R.string.wizard_notInInclusion_text, BuildFlavor.getProductName()))
						    .setCancelable(false)
						    .setPositiveButton(getActivity().getString(R.string.dialog_okay),
						            new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	dialog.dismiss();
						        }
						     })
						     .create().show();
                    }
				});
			}	
		}
		// Reached after either branch, so the fragment stops hearing from the facade once this add
		// has ended; a later onClickNext subscribes it again.
		MWMFacade.getInstance().removeListener(InstallLock03NameTheLockFragment.this);
	}

	/**
	 * The other listener callbacks play no part in naming a lock and are left empty.
	 */
	@Override
	public void lockSetUpReturned(MWMDevice.LockSetup lset) {
		
	}

	@Override
	public void lockRotationSensorReturned() {
		
	}

	@Override
	public void communicationResultReceived(String[] data) {
		
	}

	@Override
	public void zWaveRemoteReturned() {
		
	}

}
