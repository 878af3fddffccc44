/*
 * Persists per-lock user settings and decodes the Bluetooth LE advertisements a lock broadcasts.
 * The locking-type choice lives in one shared preferences file under a key derived from the MAC
 * address, while each lock's geofence start time gets its own preferences file. To read an
 * advertisement, parseAdvData builds a BLEAdvertiseData, which calls getAdvDataByteArray and
 * FormatScanRecord to find the record matching the manufacturer constants. It then reads the meta
 * byte and either decrypts a 16-byte trailer with AES or uses it as is, before filling its fields.
 * When no such record exists, it reads the state from another record type through
 * GetLockStateFromAdvData and reads the local name instead.
 */
package dk.prirevel.danalock.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.PCDebug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeysUtils {

    public static final int PLCIR_STATE_UNDEFINED = -1;
    public static final int PLCIR_STATE_UNLATCHED = 0;
    public static final int PLCIR_STATE_LATCHED = 1;
    public static final int PLCIR_STATE_BLE_PRESENT_BUT_STATE_UNKNOWN = -2;

    private static boolean debug = false;


    private static String[] oldFirmWareVersions = {"v2.1.5", "v2.1.4"};
    private static String[] reallyOldFirmWareVersions = {"v2.1.3", "v2.1.2", "v2.1.1", "v2.1.0", "v2.0.15"};

    public static final String USERLOCK_CHOISE_FILE = "user_lock_chosen_file";
    public static final String LOCK_TYPE_PERSIST_PREFIX = "lockingtype_";




    /**
     * Depends only on whether the geofence manager holds a geofence for this MAC; the stored
     * UserLockingType is not consulted here.
     */
    public static boolean isAutoUnLockEnabled(String mac, Context ctx) {
        return GeofenceManager.getInstance().hasGeofence(mac, ctx);
    }


    /**
     * Lower-casing the MAC makes the key case-insensitive, so "AA:BB" and "aa:bb" both map to
     * "lockingtype_aa:bb"; the getter, setter and remover all go through this method so they agree
     * on the key.
     */
    private static String getStringIDForUserLockingType(String mac) {

        if (debug) PCDebug.d("macToAutoUnlockEnable: " + WizardKey.getMac());
        return LOCK_TYPE_PERSIST_PREFIX + mac.toLowerCase();
    }

    /**
     * Falls back to DISABLED when nothing is stored or the stored text is not an enum name; the
     * empty catch also keeps any preference read failure from escaping.
     */
    public static UserLockingType getUsersChosenLockingType(String lockMacADdress, Context context) {
        SharedPreferences sp = context.getSharedPreferences(USERLOCK_CHOISE_FILE, Context.MODE_PRIVATE);
        UserLockingType type = UserLockingType.DISABLED;

        try {
            type = UserLockingType.toUserLockingType(sp.getString(getStringIDForUserLockingType(lockMacADdress.toLowerCase()), UserLockingType.DISABLED.toString()));
        } catch (Exception e) {
        }
        return type;
    }


    /**
     * commit() writes synchronously and its boolean result is ignored, so a failed write goes
     * unnoticed by callers.
     */
    public static void removeUsersChosenUserLockType(String mac, Context c) {
        SharedPreferences sp = c.getSharedPreferences(USERLOCK_CHOISE_FILE, Context.MODE_PRIVATE);
        sp.edit().remove(getStringIDForUserLockingType(mac)).commit();
    }

    public static void setUsersChosenUserLockType(String mac, UserLockingType type, Context c) {
        SharedPreferences sp = c.getSharedPreferences(USERLOCK_CHOISE_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(getStringIDForUserLockingType(mac), type.toString()).commit();
    }


    /**
     * Each MAC gets its own preferences file, and the upper-cased MAC is both the file prefix and
     * the key, so a MAC's case does not matter here either.
     */
    public static void setGeofenceMonitoredDate(String mac, long monitoredSince, Context c) {
        SharedPreferences sp = c.getSharedPreferences(mac.toUpperCase() + "_monitored_since", Context.MODE_PRIVATE);
        sp.edit().putLong(mac.toUpperCase(), monitoredSince).commit();
    }

    /**
     * Returns 0 when no time was ever stored for this MAC.
     */
    public static long getGeofenceMonitoredDate(String mac, Context c) {
        SharedPreferences sp = c.getSharedPreferences(mac.toUpperCase() + "_monitored_since", Context.MODE_PRIVATE);
        return sp.getLong(mac.toUpperCase(), 0);
    }


    /**
     * Null or empty strings count as old. Matching is by substring, so "v2.1.4-beta" matches
     * "v2.1.4". Anything not in the old list is checked against the really-old list, so every
     * really-old version is also old.
     */
    public static boolean oldMCU(String mcu) {


        if (mcu == null || mcu.isEmpty()) {
            return true;
        }

        for (String version : oldFirmWareVersions) {
            if (mcu.contains(version)) {
                return true;
            }
        }
        return reallyOldMCU(mcu);
    }

    /**
     * Same substring rule as oldMCU but against the older list only; null or empty also counts as
     * really old.
     */
    public static boolean reallyOldMCU(String mcu){

        if (mcu == null || mcu.isEmpty()) {
            return true;
        }


        for (String version : reallyOldFirmWareVersions) {
            if (mcu.contains(version)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns PLCIR_STATE_UNDEFINED (-1) unless an entry passes both the header check and the
     * length check; only the first matching entry is used.
     */
    public static int GetLockStateFromAdvData(ArrayList<byte[]> advdata)
    {
        int lockstate = PLCIR_STATE_UNDEFINED;
        byte [] iBeaconEntry = null;
        for (int c = 0; c < advdata.size(); c++)
        {
            // Entries come from FormatScanRecord, so index 0 is the length byte and index 1 the AD
            // type; the length guard protects the reads up to index 4.
            if (advdata.get(c).length > 4 && advdata.get(c)[1] == (byte)0xFF && advdata.get(c)[2] == (byte)0x4C && advdata.get(c)[4] == 2)
            {
                iBeaconEntry = advdata.get(c);
                break;
            }
        }

        if (iBeaconEntry != null && iBeaconEntry.length > 22)
        {
            // the lock state is carried in the high nibble of byte 22 of the iBeacon entry
            lockstate = (int)GetBits(iBeaconEntry[22], 7, 4);
        }
        return lockstate;
    }


    /**
     * Splits a raw scan record into its length-prefixed entries, each kept with its own length
     * byte. For example, 2, 1, 6, 0 yields one entry {2, 1, 6}, and the zero length then stops
     * parsing. A null record throws inside the try and gives an empty list.
     */
    public static ArrayList<byte[]> FormatScanRecord(byte[] rawscan_record)
    {
        ArrayList<byte[]> returnlist = new ArrayList<byte[]>();
        boolean EIREntries = true;
        int i = 0;
        // run through the entries, parse them into entryitems.. add to arraylist
        try
        {
            while (EIREntries && i < rawscan_record.length)
            {
                // A zero or negative length byte ends the walk; the signed byte type makes lengths
                // above 127 negative, which also stops it.
                if (rawscan_record[i] > 0)
                {
                    byte[] entryitem = new byte[rawscan_record[i] + 1];
                    for (int c = 0; c < entryitem.length; c++)
                    {
                        // If the record is shorter than its declared length, the remaining slots
                        // stay zero and i stops advancing, so the outer loop ends because i has
                        // reached the array length.
                        if (rawscan_record.length > i)
                        {
                            entryitem[c] = rawscan_record[i];
                            i++;
                        } else {
                            PCDebug.e("i: " + i + " > rawscan_record.length: " + rawscan_record.length);
                        }
                    }
                    returnlist.add(entryitem);

                } else {
                    EIREntries = false;
                }

            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
        return returnlist;
    }

    /**
     * Prints each byte as unsigned hex without zero padding, e.g. {0x0A, (byte)0xFF} gives "[ a,
     * ff,  ]", with a trailing separator; null gives "[]".
     */
    public static String byteListAsString(byte[] bytes) {
        String s;
        if (bytes == null) {
            s = "[]";
        } else {
            s = "[ ";
            for (int i = 0; i < bytes.length; i++) {
                s += Integer.toHexString(bytes[i] & 0xFF) + ", ";
            }
            s += " ]";
        }
        return s;
    }

    private static String parse2Package(byte[] bytes) {
        String s;
        switch ((int) bytes[1]) {
            case 0x01: // flags
                if (bytes[2] == 0x06) {
                    s = "ADType[flags]: Discoverable";
                } else {
                    s = "ADType[flags]: ";
                }
                break;
            case 0x09: // Complete Local Name
                s = "Complete Local Name: ";
                for (byte aByte : bytes) {
                    s += Character.toString((char) aByte);
                }
                break;
            case 0xFF: // Manufacturer Specific Data
                if (bytes[2] == 0x4C && bytes[3] == 0x00) {
                    s = "Apple, Inc. Specific Data";
                } else if (bytes[2] == 0xC8 && bytes[3] == 0x01) {
                    s = "Acme Locks Specific Data";
                } else if (bytes[2] == 0x85 && bytes[3] == 0x0) {
                    s = "BlueRadios, Inc. Specific Data";
                } else {
                    s = "Manufacture Specific Data " + Integer.toHexString(bytes[2]) + " " + Integer.toHexString(bytes[3]);
                }
                break;
            default:
                s = "-packagetype unknown-";
        }
        return s;
    }


    /**
     * The cast byte argument is sign-extended to long, but the 0xF0 mask keeps only bits 4 to 7,
     * so the result is always 0 to 15, e.g. (byte)0xA0 gives 10.
     */
    public static long GetBits(long EXISTV, int EBIT, int SBIT)
    {
        // always returns the high nibble of the low byte; EBIT and SBIT are not used
        return (0xF0L & EXISTV) >> 4;
    }


    /**
     * Compared against bytes 1 to 4 of each parsed entry: AD type, the two company-identifier
     * bytes and the payload version.
     */
    private static byte MANUFACTURE_SPECIFIC_DATA          = (byte)  0xFF, // Manufacturer Specific data
            COMPANY_IDENTIFIER_BYTE1_PRIREVEL1  = (byte)  0xC8, // Company identifier part1
            COMPANY_IDENTIFIER_BYTE2_PRIREVEL1  = (byte)  0x01, // Company identifier part2
            PAYLOAD_VERSION                        = (byte)  0x01; // version of payload


    /**
     * Returns the whole matching entry, including its length and type bytes, or null. The loop has
     * no break, so if several entries match, the last one wins. mac4Debug is used only in the
     * debug log.
     */
    public static byte [] getAdvDataByteArray(byte[] scanRecord, String mac4Debug) {

        ArrayList<byte[]> records = FormatScanRecord(scanRecord);
        String logstr = "\n" + mac4Debug;

        byte [] retByte = null;

        for (byte[] record : records) {
            if (record.length >= 5) {
                if ((record[1] == MANUFACTURE_SPECIFIC_DATA) &&
                        record[2] == COMPANY_IDENTIFIER_BYTE1_PRIREVEL1 && record[3] == COMPANY_IDENTIFIER_BYTE2_PRIREVEL1 &&
                        record[4] == PAYLOAD_VERSION) {
                    logstr = logstr + "  Found advtisement Data: ManufactSpec{FF}: Acme{C8,01},PayloadVers{01}\n  --> " + byteListAsString(record) + " <--\n";
                    retByte = record;
                }
            }
        }

        if (retByte == null) {
            String bytles = "";
            for (byte[] record : records) {
                bytles = bytles + byteListAsString(record) + "\n";
            }
            if(debug){PCDebug.d("No advtisement Data Found :/ ManufactSpec{FF}: Acme{C8,01},PayloadVers{01}" + bytles);};
        } else {
            if(debug){PCDebug.d(logstr);};
        }

        return retByte;
    }


    /**
     * An explicit null check fails fast before the constructor. Any RuntimeException from parsing,
     * such as a malformed base64 key, is printed and turned into a null result.
     */
    private static BLEAdvertiseData parseAdvData(byte[] advertisementData, String key, PLCIR p) {

        if (advertisementData == null) {
            throw new NullPointerException("advertisementData to pass is null");
        }

        try {
            return new BLEAdvertiseData(advertisementData, key, p);
        } catch (RuntimeException re) {
            re.printStackTrace();
            return null;
        }
    }

    /**
     * Convenience entry point that takes the raw advertisement bytes and the base64 key from the
     * PLCIR.
     */
    public static BLEAdvertiseData parseAdvData(PLCIR p) {
        return parseAdvData(p.getAdvertisementData(), p.getAdvertisingkey(), p);
    }

    public static boolean isInVanillaMode(PLCIR plcir) {
        return true;
    }

    public enum UserLockingType {
        DISABLED, AUTO_UNLOCK, KNOCK_TO_UNLOCK;

        /**
         * Any text that is not an exact constant name, including null, maps to DISABLED instead of
         * throwing.
         */
        public static UserLockingType toUserLockingType(String myEnumString) {
            UserLockingType type;
            try {
                type = valueOf(myEnumString);
            } catch (Exception ex) {
                type = DISABLED;
            }
            return type;
        }
    }

    public enum UniversalRelayMode {PARALLEL, SEPARATE}



    /**
     * Decoded view of one lock advertisement. All fields are filled once in the constructor, and
     * the getters below only read them back.
     */
    public static class BLEAdvertiseData {


        private byte[] scanRecord;
        private byte[] advtsmentDataByte, decrypted;
        private boolean breakNGoBAck;
        /**
         * Keeps this initial value when there is no readable decrypted block, because
         * writeLockState is then skipped.
         */
        private int lockState = 42;
        private int batteryLevel;
        private int batteryLevelRaw;
        private int firmwareReleaseCount;
        private boolean inclusionReady, slekSet, olekSet, adminPinSet, zwEnrolled;
        private boolean encrypted, inVanillaMode;


        /**
         * relayMode stays -1 when writeUniversal2 never runs, which getRelayMode reports as
         * PARALLEL.
         */
        private int relayMode = -1, relayState1 = 0,
                relayState2 = 0, relayState3 = 0;

        /**
         * The argPlcir is used only for its MAC in debug output, and base64key may be null, in
         * which case the trailer is read unencrypted.
         */
        public BLEAdvertiseData(byte[] advDBytes, String base64key, PLCIR argPlcir) {
            this.scanRecord = advDBytes;
            byte[] subByteArray = getAdvDataByteArray(advDBytes, argPlcir.getMac());

            if (subByteArray != null) {// we got some valid adv data


                // Drops the length and type bytes and keeps 20 bytes; copyOfRange pads with zeros
                // if the entry is shorter, so the index reads below cannot overrun.
                advtsmentDataByte = Arrays.copyOfRange(subByteArray, 2, 22);

                if (debug) { PCDebug.d("subByteArray.len: " + subByteArray.length + ", ===> advtsmentDataByte.len: " + advtsmentDataByte.length);}


                // The meta byte is advtsmentDataByte[3], i.e. entry byte 5; bits 0 to 4 are read
                // here and bit 7 below.
                byte metaByte = getAdvetisementMetaByte();
                inclusionReady = (metaByte & (1 << 0)) > 0; // d0
                slekSet = (metaByte & (1 << 1)) > 0; // d1
                olekSet = (metaByte & (1 << 2)) > 0; // d2
                adminPinSet = (metaByte & (1 << 3)) > 0; // d3
                zwEnrolled = (metaByte & (1 << 4)) > 0; // d4


                // The 16 bytes after the meta byte form exactly one AES block, which is why
                // AES/CBC/NoPadding accepts them without padding.
                byte[] trailer = Arrays.copyOfRange(advtsmentDataByte, 4, 20);


                encrypted = (metaByte & (1 << 7)) != 0;
                // An unencrypted trailer that starts with the 0xAE marker is taken as vanilla mode
                // and used directly.
                if (!encrypted && (trailer[0] & 0xFF) == 0xAE) {
                    decrypted = trailer;
                    inVanillaMode = true;
                } else if (base64key != null) {
                    // A key that does not decode to 16, 24 or 32 bytes makes cipher.init throw
                    // InvalidKeyException, which is caught and leaves decrypted null.
                    byte[] key = Base64.decode(base64key, Base64.DEFAULT);


                    try {
                        byte[] IV = new byte[16];

                        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                        SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
                        cipher.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(IV));
                        decrypted = cipher.doFinal(trailer);

                    } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException |
                            BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    }
                }else {
                    decrypted = trailer;
                }

                // With no decrypted block, or one that is entirely zero, none of the write methods
                // run and every field keeps its default.
                if(decrypted != null && ! zeroPadded(decrypted)){
                    writeLockState();
                    writeBatteryState();
                    calculateAndWriteLF();
                    writeLockUnlockCounts();
                    writeLockProductionData();
                    writeUniversal2();
                }
            }

            else
            { // no valid adv data seen. we are in vanilla mode then...
                // Fallback path: the lock state comes from the other manufacturer record via
                // GetLockStateFromAdvData, and may be -1. Inclusion readiness comes from the local
                // name, and battery and firmware are set to -1. inVanillaMode is left false here.
                this.lockState = KeysUtils.GetLockStateFromAdvData(KeysUtils.FormatScanRecord(this.scanRecord));
                this.inclusionReady = get100vanillaMode();
                this.firmwareReleaseCount = -1;
                this.batteryLevel = -1;
            }

        }


        /**
         * Returns true for an empty array as well, since no nonzero byte is found.
         */
        private boolean zeroPadded(byte [] d){
            for (byte b : d){
                if ( b != 0){
                    return false;
                }
            }
            return true;
        }

        // vanilla mode is signalled by an underscore in the complete local name
        private boolean get100vanillaMode() {
            // Only the first Complete Local Name entry (type 0x09) is checked. Its length and type
            // bytes are part of the string, which does not affect the underscore test. Entries
            // always have at least two bytes, so record[1] is safe.
            boolean f_vanilla = false;
            ArrayList<byte[]> records = FormatScanRecord(scanRecord);
            for (byte[] record : records) {
                if (record[1] == (byte) 0x09) {
                    String s = "";
                    for (byte aByte : record) {
                        s = s + Character.toString((char) aByte);
                    }
                    if(debug){PCDebug.d("name string: " + s.replace(" ", "-") + ", contains\"_\": " + s.contains("_"));}
                    f_vanilla = s.contains("_");
                    break;
                }
            }
            return f_vanilla;
        }

        /**
         * Returns 0 when no advertisement data was found, so every meta flag then reads as false.
         */
        private byte getAdvetisementMetaByte() {
            if (advtsmentDataByte != null && advtsmentDataByte.length > 3) {
                return (byte) (advtsmentDataByte[3] & 0xFF);
            }
            return 0;
        }

        /**
         * Reads bit 0 of decrypted byte 1 as the lock state (1 means locked, per toString) and bit
         * 1 of byte 4 as the break-and-go-back flag.
         */
        private void writeLockState() {
            lockState = decrypted[1] & 1;
            breakNGoBAck = (decrypted[4] & (1 << 1)) > 0;

            if ((decrypted[0] & 0xFF) == 0xAE) {
                breakNGoBAck = false; // no break n go back data in vanilla mode
            }
        }

        /**
         * The raw byte is signed, so values above 127 are negative and clamp to 0, e.g. 120 gives
         * 100 and (byte)0xC8 gives 0. The unclamped value is kept in batteryLevelRaw.
         */
        private void writeBatteryState() {
            byte bat = decrypted[2];
            batteryLevel = Math.min(Math.max(bat, 0), 100);
            batteryLevelRaw = bat;
        }

        private boolean isZwaveEnabled = false, isWatchEnabled = false,
                isTouchKeyEnabled = false,
                isBleWkupPinEnabled = false,
                isBleEnabled = false,
                isRotationEnabled = false,
                isZw500Enabled = false,
                isIbeaconEnabled = false,
                isZwaveEnrolled = false,
                isWatchReliable = false,
                isFastRestart = false,
                isLocalTimeSet = false,
                isLockOperation = false,
                isPinsDisabled = false,
                isAdminPinDisabled = false;

        public boolean olekIsSet() {
            return olekSet;
        }

        public boolean isVanillaMode() {
            return inVanillaMode;
        }

        /**
         * Each flag is one bit of decrypted byte 3, tested after the byte is widened to int.
         */
        private void calculateAndWriteLF() {
            byte zwaveLF = decrypted[3];
            this.isZwaveEnabled = (zwaveLF & (1 << 0)) > 0; // $01  1
            isWatchEnabled = (zwaveLF & (1 << 1)) > 0; // $02  2
            isTouchKeyEnabled = (zwaveLF & (1 << 2)) > 0; // $04  4
            isBleWkupPinEnabled = (zwaveLF & (1 << 3)) > 0; // $08  8
            isBleEnabled =(zwaveLF & (1 << 4)) > 0; // $10  16
            isRotationEnabled =(zwaveLF & (1 << 5)) > 0; // $20  32
            isZw500Enabled =(zwaveLF & (1 << 6)) > 0; // $40  64
            isIbeaconEnabled =(zwaveLF & (1 << 7)) > 0; // $80  128
            isZwaveEnrolled =(zwaveLF & (1 << 8)) > 0; // $100  256
            isWatchReliable =(zwaveLF & (1 << 9)) > 0; // $200  512
            isFastRestart =(zwaveLF & (1 << 10)) > 0; // $400  1024
            isLocalTimeSet =(zwaveLF & (1 << 11)) > 0; // $800  2048
            isLockOperation =(zwaveLF & (1 << 12)) > 0; // $1000  4096
            isPinsDisabled =(zwaveLF & (1 << 13)) > 0; // $2000  8192
            isAdminPinDisabled =(zwaveLF & (1 << 14)) > 0; // $4000  16384
        }

        /**
         * Bytes 5/6 and 7/8 are joined high-then-low into the latch and unlatch counts; byte 9 is
         * taken as the log item count.
         */
        private void writeLockUnlockCounts() {
            int latchHigh = decrypted[5];
            int latchLow = decrypted[6];
            latchCount = (latchHigh << 8) | latchLow;

            int unlatchHigh = decrypted[7];
            int unlatchLow = decrypted[8];
            unlatchCount = (unlatchHigh << 8) | unlatchLow;

            logItemCount = decrypted[9];
        }

        private void writeLockProductionData() {
            firmwareReleaseCount = decrypted[10];
        }


        /**
         * The low three bits of byte 11 give the relay mode. Each state keeps its masked bit value
         * rather than 0 or 1, e.g. 0x1A gives mode 2, state1 8, state2 16 and state3 0.
         */
        private void writeUniversal2() {
            byte universalModeByte = decrypted[11];

            relayMode = (byte) (universalModeByte & 0x07);
            relayState1 = (byte) (universalModeByte & 0x08);
            relayState2 = (byte) (universalModeByte & 0x10);
            relayState3 = (byte) (universalModeByte & 0x20);
        }



        public int getLockState() {
            return lockState;
        }

        public void setLockState(int lockState) {
            this.lockState = lockState;
        }

        /**
         * Vanilla mode always reports inclusion mode. Otherwise a set SLEK overrides the
         * inclusion-ready bit.
         */
        public boolean isInclusionMode() {
            if(inVanillaMode){
                return true;
            }
            if (slekSet) {
                return false;
            }
            return inclusionReady;
        }

        public int getBatteryLevel() {
            return batteryLevel;
        }

        public int getFirmwareReleaseCount() {
            return firmwareReleaseCount;
        }

        public String getadvtsmentDataByte() {
            return advtsmentDataByte == null || advtsmentDataByte.length == 0 ? "[]" : byteListAsString(advtsmentDataByte);
        }

        public boolean isEncrypted() {

            return encrypted;
        }

        @Override
        public String toString() {
            return "BLEAdvertiseData " + byteListAsString(decrypted) +
                    "\nmetabyte: "  + Integer.toBinaryString(getAdvetisementMetaByte()) +
                    "\nisInclusionMode: " + (!slekSet && inclusionReady) +
                    "\nbreakNGoBack: " + breakNGoBAck +
                    "\nisInclusionReady: " + inclusionReady  +
                    "\nhasSlekSet: " + slekSet  +
                    "\nhasOlekSet: " + olekSet +
                    "\nhasAdminPinSet: " + adminPinSet +
                    "\nisZWErolled: " + zwEnrolled +
                    "\nisEncrypted: " + encrypted +
                    "\n lockState (1=locked): " + lockState +
                    "\n batteryLevel: " + batteryLevel + ", " + batteryLevelRaw + "" +
                    "\n fwr: " + firmwareReleaseCount +
                    "\n universal mode: " + getRelayMode().toString() + ", state1: " + getUniversalState1() + ", state2: " + getUniversalState2() + ", state3: " + getUniversalState3() +
                    "\n isVanilla?: " + inVanillaMode
                    ;
        }

        public boolean zWaveIncluded() {
            return zwEnrolled;
        }

        public boolean isBreakAndGoBack() {
            return breakNGoBAck;
        }


        private int latchCount;
        private int unlatchCount;
        private int logItemCount;


        public String getCalibrationString() {
            return "decrypted: " + byteListAsString(decrypted);
        }

        /**
         * Needs a decrypted block; if decryption never produced one, this throws
         * NullPointerException. The result is true when exactly one of its two tests holds: bit 1
         * of byte 5 clear, or bit 2 of byte 5 set.
         */
        public boolean getValidCalibration() {
            Boolean isWristUnitValidCalibration = (decrypted[5] & (1 << 1)) == 0;
            Boolean isDoorUnitValidCalibration = (decrypted[5] & (1 << 2)) > 0;

            return isWristUnitValidCalibration ^ isDoorUnitValidCalibration;
        }

        /**
         * Zero and the unparsed default of -1 both give PARALLEL, and any mode from 1 to 7 gives
         * SEPARATE.
         */
        public UniversalRelayMode getRelayMode() {
            return relayMode <= 0 ? UniversalRelayMode.PARALLEL : UniversalRelayMode.SEPARATE;
        }

        public int getUniversalState1() {
            return relayState1;
        }

        public int getUniversalState2() {
            return relayState2;
        }

        public int getUniversalState3() {
            return relayState3;
        }
    }
}
