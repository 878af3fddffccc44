package com.prirevel.mwm_service;

import android.util.Base64;

import java.util.Arrays;

/**
 * What one BLE session learns about a lock: filled in by MWMHandler from the lock's replies and
 * read by the app once the session has finished (MWMService.getLatestMWMDevice).
 */
public class MWMDevice {

    Key key;
    int[] SessionKey;
    int[] Nonce;
    LockSetup mLockSetup = new LockSetup();
    public BluetoothSetup mBluetoothSetup = new BluetoothSetup();
    /**
     * PIN replies by slot: pinCodes[index] holds the PIN bytes as digits.
     */
    public String[] pinCodes = new String[0];

    private int designID;
    private int peripheralFlags;
    private String fwVersionMCU;
    private String fwVersionRF;
    private int[] newSLEK;
    private int state;
    private long lockTime;
    private int latches;
    private int unlatches;
    private int errors;
    private BatterySetup mBatterySetup = new BatterySetup();
    private UniversalSetup mUniversalSetup;

    public MWMDevice() {
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }

    public void setDesignID(int designID) {
        this.designID = designID;
    }

    public int getDesignID() {
        return designID;
    }

    public void setPeripheralFlags(int peripheralFlags) {
        this.peripheralFlags = peripheralFlags;
    }

    public void setFWVersionMCU(String fwVersionMCU) {
        this.fwVersionMCU = fwVersionMCU;
    }

    public String getFWVersionMCU() {
        return fwVersionMCU;
    }

    public void setFWVersionRF(String fwVersionRF) {
        this.fwVersionRF = fwVersionRF;
    }

    public String getFWVersionRF() {
        return fwVersionRF;
    }

    /**
     * The 16-byte SLEK a new lock hands out at inclusion.
     */
    public void setNewSLEK(int[] newSLEK) {
        this.newSLEK = newSLEK;
    }

    public String getNewSLEKBase64() {
        return Base64.encodeToString(MWMHandler.Util.intArrayToByteArray(newSLEK), Base64.NO_WRAP);
    }

    public void setNonce(int[] nonce) {
        Nonce = nonce;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    public long getLockTime() {
        return lockTime;
    }

    public void setLatches(int latches) {
        this.latches = latches;
    }

    public int getLatches() {
        return latches;
    }

    public void setUnlatches(int unlatches) {
        this.unlatches = unlatches;
    }

    public int getUnlatches() {
        return unlatches;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getErrors() {
        return errors;
    }

    public BatterySetup getmBatterySetup() {
        return mBatterySetup;
    }

    public LockSetup getmLockSetup() {
        return mLockSetup;
    }

    /**
     * Stores the PIN bytes of one slot as a digit string, growing pinCodes to fit the index.
     */
    public void setPin(int index, int[] pin, Object unused) {
        if (pinCodes.length <= index) {
            pinCodes = Arrays.copyOf(pinCodes, index + 1);
        }
        StringBuilder digits = new StringBuilder();
        for (int d : pin) {
            digits.append(d);
        }
        pinCodes[index] = digits.toString();
    }

    /**
     * Universal (V1) settings reply, 01 0B.
     */
    public void setUniversalSettings(int[] payload) {
        mUniversalSetup = new UniversalSetup(payload);
    }

    /**
     * Universal V2 settings reply, 11 07.
     */
    public void setUniversal2Settings(int[] payload) {
        mUniversalSetup = new UniversalSetup(payload);
    }

    /**
     * The last universal settings reply, V1 or V2; null before one has arrived.
     */
    public UniversalSetup getUniversalSetup() {
        return mUniversalSetup;
    }

    /**
     * The lock's motor setup. Payload layout, one byte per field, as lockSetSetup (01 04) sends it
     * and the 01 06 reply returns it after one leading byte (setFromPayload(p, 1)):
     * <pre>
     *   0 Dir          invert: 0 left, 1 right
     *   1 Degrees      turn angle in tens of degrees (1..108: the wizard stores angle / 10)
     *   2 Mode
     *   3 Speed        1.. (wizard speed = progress + 1)
     *   4 NCTime       auto-lock time in seconds (wizard: 0..180)
     *   5 Sound
     *   6 TurnAndGo    0 / 1
     *   7 UnlatchHold  seconds the latch is held open (0 = off)
     *   8 Async
     * </pre>
     * The order is LogHelper's EVENT_PARAMS_MOTORSETTINGSCHANGED. Every value the app produces
     * fits one byte, and the decrypted 01 06 reply carries 14 payload bytes, so 1 + 9 fit.
     */
    public static class LockSetup {
        public int Dir;
        public int Degrees;
        public int Speed;
        public int NCTime;
        public int UnlatchHold;
        private int mode;
        private int sound;
        private int turnAndGo;
        private int async;

        public LockSetup() {
        }

        public int[] getPayload() {
            return new int[]{Dir, Degrees, mode, Speed, NCTime, sound, turnAndGo, UnlatchHold, async};
        }

        public void setFromPayload(int[] p, int offset) {
            Dir = p[offset];
            Degrees = p[offset + 1];
            mode = p[offset + 2];
            Speed = p[offset + 3];
            NCTime = p[offset + 4];
            sound = p[offset + 5];
            turnAndGo = p[offset + 6];
            UnlatchHold = p[offset + 7];
            async = p[offset + 8];
        }

        public int getDir() {
            return Dir;
        }

        public int getDegrees() {
            return Degrees;
        }

        public int getMode() {
            return mode;
        }

        public int getSpeed() {
            return Speed;
        }

        public void setSpeed(int speed) {
            Speed = speed;
        }

        public int getNCTime() {
            return NCTime;
        }

        public void setNCTime(int NCTime) {
            this.NCTime = NCTime;
        }

        public int getSound() {
            return sound;
        }

        public int getTurnAndGo() {
            return turnAndGo;
        }

        public void setTurnAndGo(int turnAndGo) {
            this.turnAndGo = turnAndGo;
        }

        public int getUnlatchHold() {
            return UnlatchHold;
        }

        public int getAsync() {
            return async;
        }
    }

    public static class BatterySetup {
        private int value;
        private int alarm;
        private int type;

        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setAlarm(int alarm) {
            this.alarm = alarm;
        }

        public int getAlarm() {
            return alarm;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Radio settings from the 0B 03 reply, one byte each in LogHelper's order: antenna,
     * advertising, connection, scan.
     */
    public static class BluetoothSetup {
        private int antenna;
        private int advertising;
        private int connection;
        private int scan;

        public void setFromPayload(int[] p, int offset) {
            antenna = p[offset];
            advertising = p[offset + 1];
            connection = p[offset + 2];
            scan = p[offset + 3];
        }

        public int getAntenna() {
            return antenna;
        }

        public int getAdvertising() {
            return advertising;
        }

        public int getConnection() {
            return connection;
        }

        public int getScan() {
            return scan;
        }
    }

    /**
     * A universal settings reply as the listeners get it: the decrypted payload bytes (14, in
     * order, zero padded by the cipher block) as decimal strings.
     */
    public static class UniversalSetup {
        private final int[] payload;

        UniversalSetup(int[] payload) {
            this.payload = payload;
        }

        public String[] getArray() {
            String[] array = new String[payload.length];
            for (int i = 0; i < payload.length; i++) {
                array[i] = String.valueOf(payload[i]);
            }
            return array;
        }
    }

    /**
     * Universal V2 settings chosen in the app, sent as the 11 05 payload.
     */
    public static class Universal2Setup {
        private final int[] payload;

        public Universal2Setup(byte[] data) {
            payload = MWMHandler.Util.byteArrayTointArray(data);
        }

        public int[] getPayload() {
            return payload;
        }
    }
}
