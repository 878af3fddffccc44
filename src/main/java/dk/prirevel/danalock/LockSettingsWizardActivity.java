/*
 * Builds the lock settings wizard from the loaded lock key: its design id and permissions decide
 * which settings pages appear, and the list goes to the base class pager before its first
 * onResume. For keys with every permission bit set and no cached lock setup, it also registers an
 * MWMFacade listener and requests the lock's settings, storing the returned LockSetup in
 * WizardKey.
 */
package dk.prirevel.danalock;

import android.os.Bundle;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.WizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsAutoLockTimerWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsLockSpeedWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsSaveSettingsWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsTurnNGoWizardFragment;

import java.util.ArrayList;
import java.util.List;

public class LockSettingsWizardActivity extends LockInstallWizardActivity  {

    /**
     * Hides the base class field of the same name; the pager reads the base one, which is why both
     * are assigned below.
     */
    public WizardFragment[] fragmentObjects = {};
    /**
     * Counts the listener's completion events; the listener removes itself once two have arrived.
     */
    private int callbackCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        List<WizardFragment> frags = new ArrayList<WizardFragment>();
        PLCIR p = WizardKey.getPlcir();
        if(p==null){
            PCDebug.d("plcir was null");
            // Finishing inside onCreate makes the system go straight to onDestroy, so the base
            // onResume never builds a pager without a key.
            finish();
            return;
        }else if (p.getDesignid() == 11){
            PCDebug.d("plcir here, designID Universal module");
            frags.add(new LockSettingsSaveSettingsWizardFragment());
        }else if (p.getDesignid() == 12){
            PCDebug.d("plcir here, designID Universal2 module");
            frags.add(new LockSettingsSaveSettingsWizardFragment());
        }else {
            PCDebug.d("plcir here, right designID: "+ p.getDesignid());

            int perms = WizardKey.getPlcir().getPermissions();
            boolean canChangeSettings = (perms & 4) == 4;
            PCDebug.d("permissions: " + perms + ", canChangeSettings: " + canChangeSettings);
            // Turn-and-go comes first when the MCU allows it, then auto-lock timer and lock speed,
            // then save; an old MCU gives 3 pages: auto-lock, speed and save.
            if(canChangeSettings){
                if(canTurnAndGo(p)){
                    frags.add(new LockSettingsTurnNGoWizardFragment());
                }
                if(canAutoLockTimer(p)){
                    frags.add(new LockSettingsAutoLockTimerWizardFragment());
                    frags.add(new LockSettingsLockSpeedWizardFragment());
                }
                if(!frags.isEmpty())
                    frags.add(new LockSettingsSaveSettingsWizardFragment());
            }else{
                frags.add(new LockSettingsSaveSettingsWizardFragment());
            }
        }
        fragmentObjects = frags.toArray(new WizardFragment[frags.size()]);
        // setting for Install
        super.fragmentObjects = fragmentObjects;

        if(frags.isEmpty()){
            // 255 sets all eight permission bits; design ids 11 and 12 and keys whose lock setup
            // is already cached skip the request.
            finish();
        }else if (p.getPermissions() == 255 && p.getDesignid() != 11 && p.getDesignid() != 12
                && WizardKey.getLockSetup()==null){
            // only keys with full permissions will have LockSetup result in mwm callback.
            MWMFacade.getInstance().addListener(new MWMFacade.MWMListener() {

                @Override
                public void zWaveRemoteReturned() {
                }
                @Override
                public void lockRotationSensorReturned() {
                    PCDebug.w("WizardKey erh");
                }
                @Override
                public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {
                    PCDebug.d("WizardKey lockSetUpReturned, save lockSetup: "+lsetup);
                    // A setup reply counts even when null, but a null reply leaves any stored
                    // setup untouched.
                    LockSettingsWizardActivity.this.callbackCounter++;
                    if(lsetup != null)
                        WizardKey.setLockSetup(lsetup);
                    if(LockSettingsWizardActivity.this.callbackCounter>1){
                        MWMFacade.getInstance().removeListener(this);
                    }
                }
                @Override
                public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
                    PCDebug.w("WizardKey erh");
                }
                @Override
                public void communicationResultReceived(String[] pinInfo) {
                    PCDebug.w("WizardKey erh");
                }
                @Override
                public void opDisconnect(boolean wasError, MWMErrorMessage error) {
                    // An error disconnect is not counted, so the listener stays until two counted
                    // events arrive; a setup reply followed by a clean disconnect makes 2 and
                    // removes it.
                    if(wasError){
                        PCDebug.d("there was an error in WizardKey");
                    }else{
                        LockSettingsWizardActivity.this.callbackCounter++;
                        PCDebug.d("WizardKey opDisconnect");
                        if(LockSettingsWizardActivity.this.callbackCounter>1){
                            MWMFacade.getInstance().removeListener(this);
                        }
                    }
                }
            });
            // The listener is registered before the request so no reply is missed.
            MWMFacade.getInstance().getSettings(WizardKey.getPlcir().getMac(),this);
        }
    }

    public static boolean canTurnAndGo(PLCIR p){
        // Needs a known MCU that KeysUtils does not class as old; a null key or MCU gives false.
        return (p!=null) && (p.getMcu()!=null) && !KeysUtils.oldMCU(p.getMcu());
    }
    public static boolean canBreakAndGoBack(PLCIR p){
        return (p!=null) && (p.getMcu()!=null) && !KeysUtils.reallyOldMCU(p.getMcu());
    }
    public static boolean canAutoLockTimer(PLCIR p){
        // Ignores its argument, so this is true even for a null key.
        return true; // autoLock is possible in all keys
    }

}
