/*
 * Runs a five-page wizard that sets the lock's turning direction and rotation angle in the shared
 * lock setup held by WizardKey. The direction buttons write Dir. The test button saves the setup
 * through MWMFacade. When that connection drops cleanly, a lock command is sent after a delay.
 * When the lock's connection then drops cleanly, the pager moves on. Each step's listener removes
 * itself on disconnect, so the next step's listener hears only its own disconnect.
 */
package dk.prirevel.danalock.wiz.direction_and_degrees;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.LockInstallWizardActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.WizardFragment;

import junit.framework.Assert;

public class DirectionAndDegrees100SettingsWizardActivity extends LockInstallWizardActivity {

	/**
	 * Array order is page order: direction choice, lock by hand, unlock by hand, angle estimate
	 * and test, then the final page.
	 */
	public WizardFragment[] fragmentObjects = {new ChooseLockDirectionFragment(), new ManuallyLockYourDoorFragment(),
			new ManuallyUnlockYouDoorFragment(), new EstimateDegreesAndTestFragment(), new SatisfiedWithDegreesFragment()};

	/**
	 * Records the last button handler that ran; it is only written by the click handlers below.
	 */
	String CMD = "--";
	private Animation mAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The pages are placed in the base class field before its onCreate runs.
		super.fragmentObjects = fragmentObjects;
		super.onCreate(savedInstanceState);
	}

	public void onClickLeftDoor(View v) {
		CMD = "ClickLeftDoor";
		// Dir 0 means left and 1 means right, as the log line states; the lock and unlock pages
		// pick their illustrations from this value.
		WizardKey.getLockSetup().Dir = 0;
		PCDebug.d(" mac: " + WizardKey.getMac() + ", lockSetup.dir:" + WizardKey.getLockSetup().getDir() + " == left");
		mSectionsPagerAdapter.notifyDataSetChanged(); // update buttons
		Assert.assertNotNull(WizardKey.getLockSetup());
		
	}

	public void onClickRightDoor(View v) {
		CMD = "ClickRightDoor";
		WizardKey.getLockSetup().Dir = 1;
		PCDebug.d(" mac: " + WizardKey.getMac() + ", lockSetup.dir:" + WizardKey.getLockSetup().getDir() + " == right");
		mSectionsPagerAdapter.notifyDataSetChanged();
		Assert.assertNotNull(WizardKey.getLockSetup());
	}

	/**
	 * Takes a returned lock setup as the new shared setup. It then advances and refreshes the
	 * pager on the UI thread, because the callback is handed to runOnUiThread.
	 */
	MWMFacade.MWMListener doorListener = new MWMFacade.MWMListener() {
		@Override
		public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
		}

		@Override
		public void communicationResultReceived(String[] pinInfo) {
		}

		@Override
		public void opDisconnect(boolean wasError, MWMErrorMessage error) {
			MWMFacade.getInstance().removeListener(this);
		}

		@Override
		public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
			WizardKey.setLockSetup(lsetup);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onClickNext(null);
					mSectionsPagerAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void lockRotationSensorReturned() {
		}

		@Override
		public void zWaveRemoteReturned() {
		}
	};

	/**
	 * Degrees is kept in tens of degrees, which is why it is logged times ten; a setup of 27 is
	 * logged as 270.
	 */
	public void onClickTestLockAngle(View v) {
		CMD = "ClickTest";
		MWMDevice.LockSetup ls = WizardKey.getLockSetup();
		PCDebug.d("saving direction: " + ls.Dir + ", degrees: " + ls.Degrees * 10);

		// The listener is added before the save starts, so the save's disconnect reaches it.
		MWMFacade.getInstance().addListener(testButtonListener);
		MWMFacade.getInstance().saveLockSetup(WizardKey.getMac(), ls, this);
	}

	/**
	 * Test by locking door.
	 */
	MWMFacade.MWMListener testButtonListener = new MWMFacade.MWMListener() {
		@Override
		public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
		}

		@Override
		public void communicationResultReceived(String[] pinInfo) {
		}

		@Override
		public void opDisconnect(boolean wasError, MWMErrorMessage error) {
			// Listeners are swapped before the lock is issued so its disconnect goes to
			// unlockListener. A failed save shows its error as a failed test does, and no lock
			// is issued.
			MWMFacade.getInstance().removeListener(this);
			if (wasError) {
				unlockListener.opDisconnect(true, error);
				return;
			}
			MWMFacade.getInstance().addListener(unlockListener);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The Handler is created inside the UI-thread runnable, so the lock call runs
					// on the main thread 1400 ms later.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							PCDebug.d("--lock--");
							if (DirectionAndDegrees100SettingsWizardActivity.this != null) {
								MWMFacade.getInstance().lockWithDialog(WizardKey.getMac(), DirectionAndDegrees100SettingsWizardActivity.this);
							}
						}
					}, 1400);
				}
			});
		}

		@Override
		public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
		}

		@Override
		public void lockRotationSensorReturned() {
		}

		@Override
		public void zWaveRemoteReturned() {
		}
	};

	/**
	 * Ends the test. A clean disconnect advances past the test page. An error, whether from the
	 * lock or forwarded from a failed save, hides the thinking overlay and shows the message. The
	 * listener removes itself in both cases.
	 */
	MWMFacade.MWMListener unlockListener = new MWMFacade.MWMListener() {
		@Override
		public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
		}

		@Override
		public void communicationResultReceived(String[] pinInfo) {
		}

		@Override
		public void opDisconnect(boolean wasError, MWMErrorMessage error) {
			if (!wasError) {
				PCDebug.d("--unlock-- disconnect readyForNext = true");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onClickNext(null);
					}
				});
			}

			if (wasError) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.rlGreenThinkingRingOverlay).setVisibility(View.GONE);
						error.showError(DirectionAndDegrees100SettingsWizardActivity.this);
					}
				});
				PCDebug.d("LockSetup, arh.. " + error.toString());
			}
			MWMFacade.getInstance().removeListener(this);
		}

		@Override
		public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
		}

		@Override
		public void lockRotationSensorReturned() {
		}

		@Override
		public void zWaveRemoteReturned() {
		}
	};

	/**
	 * Opens the mounting video address from the string resources in whatever app handles a view
	 * intent, then plays the slide-left transition.
	 */
	public void onClickMountingGuide(View view) {

		String url = getResources().getString(R.string.mounting_video_all3);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}

}
