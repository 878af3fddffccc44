/*
 * Keeps the lock details gathered during setup in static fields, so every screen in the process
 * reads and writes one shared copy. Plain getters and setters expose each value. The NC time,
 * turn-and-go and speed setters also push their value into the stored LockSetup when one is
 * present, so setLockSetup must come first for those values to reach it. clearInfo resets most
 * fields between runs.
 */
package dk.prirevel.danalock.keys;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.keys.models.PLCIR;

public class WizardKey {
    /**
     * Static, so values persist for the whole process until they are overwritten or cleared.
     */
    private static String mac, name;
    private static byte [] advData;
    private static KeysUtils.BLEAdvertiseData bleAdvData;
    private static PLCIR plcir;
    private static MWMDevice.LockSetup lockSetup;
    private static String alias;
    /**
     * -42 holds until a setter or clearInfo runs; clearInfo sets NCTime and TurnAndGo to 0 but
     * leaves LockSpeed unchanged.
     */
    private static int NCTime = -42;
    private static int LockSpeed = -42;
    private static int TurnAndGo = -42;
    private static KeysUtils.UserLockingType chosenAutoLockType;
    private static MWMDevice.Universal2Setup mUmv2;

    public static void setmUmv2(MWMDevice.Universal2Setup mUmv2) {
        WizardKey.mUmv2 = mUmv2;
    }

    /**
     * mac and name become empty strings rather than null; mUmv2, chosenAutoLockType and LockSpeed
     * keep their values.
     */
    public static void clearInfo() {
        mac = "";
        name = "";
        advData = null;
        bleAdvData = null;
        alias = null;
        plcir = null;
        lockSetup = null;
        NCTime = 0;
        TurnAndGo = 0;
    }

    public static String getMac() {
        return mac;
    }

    public static void setMac(String mac) {
        WizardKey.mac = mac;
    }

    public static String getName() {
        return name;
    }

    public static void setName(String name) {
        WizardKey.name = name;
    }

    public static byte[] getAdvData() {
        return advData;
    }

    public static void setAdvData(byte[] advData) {
        WizardKey.advData = advData;
    }

    public static String getAlias() {
        return alias;
    }

    public static void setAlias(String alias) {
        WizardKey.alias = alias;
    }

    public static KeysUtils.BLEAdvertiseData getBleAdvData() {
        return bleAdvData;
    }

    public static void setBleAdvData(KeysUtils.BLEAdvertiseData bleAdvData) {
        WizardKey.bleAdvData = bleAdvData;
    }

    public static MWMDevice.Universal2Setup getUMV2Setup() {
        return mUmv2;
    }

    public static PLCIR getPlcir() {
        return plcir;
    }

    public static void setPlcir(PLCIR plcir) {
        WizardKey.plcir = plcir;
    }

    public static MWMDevice.LockSetup getLockSetup() {
        return lockSetup;
    }

    public static void setLockSetup(MWMDevice.LockSetup lockSetup) {
        WizardKey.lockSetup = lockSetup;
    }

    public static int getNCTime() {
        return NCTime;
    }

    public static void setNCTime(int NCTime) {
        // The static copy is always updated, the LockSetup only when it is already set; a
        // LockSetup set later does not receive earlier values.
        WizardKey.NCTime = NCTime;
        if (lockSetup != null)
            lockSetup.setNCTime(NCTime);
    }

    public static int getTurnAndGo() {
        return TurnAndGo;
    }

    public static void setTurnAndGo(int turnAndGo) {
        TurnAndGo = turnAndGo;
        if (lockSetup != null)
            lockSetup.setTurnAndGo(turnAndGo);
    }

    public static int getLockSpeed() {
        return LockSpeed;
    }

    public static void setLockSpeed(int lockSpeed) {
        LockSpeed = lockSpeed;
        if (lockSetup != null)
            lockSetup.setSpeed(lockSpeed);

    }
}
