/*
 * Turns raw replies from a lock device into event IDs and uses them to step through a scripted
 * list of requests. handleCommand reads the bytes as unsigned values and classifies them by the
 * first byte. Framed packets are checked for length and dispatched by command class, command and
 * sub-command; wrapped commands are first decrypted with the session key. Decoded values go into
 * MWMDevice. The event is checked against the success ID of the active MWMSessionSequence in
 * SessionControl: non-error events advance the sequence and stage the next packet in
 * mPreparedBytes, and error events record error IDs. SessionControl.loadSequences must run before
 * any reply is handled, because every path reads the active sequence.
 */
package com.prirevel.mwm_service;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class MWMHandler {

    private static final String TAG = MWMHandler.class.getSimpleName();
    public Key securitykey;
    public int[] sessionEcnryptionKey;
    /**
     * Error code for the caller, set only on the error path: MWMService.ERROR_TIMEOUT for a
     * timeout, otherwise the error ID of the sequence step that was active when the failure
     * arrived.
     */
    public int mErrorID = 0;
    /**
     * Copied from the active step's report ID on each non-error event, before the sequence
     * advances, so it names the step that just succeeded.
     */
    public int mReportID = 0;
    public MWMDevice mMWMDevice;
    public SessionControl mMWMSessionControl;
    /**
     * The event ID, 100 or above, of the most recent failure; getLockEventErrorID and
     * getErrorEventID both return it.
     */
    int mLockEventErrorID = 0;
    /**
     * First unsigned byte of the frame that produced the most recent failure, for example 0xE5 for
     * a permission error.
     */
    int mErrCodeFromLock = 0;
    /**
     * Bytes of the next packet to transmit, replaced each time handleCommand returns
     * MWM_HANDLER_OK and left unchanged on other results.
     */
    public byte[] mPreparedBytes = null;
    /**
     * Names used only for logging in SetEventID; an ID with no entry is logged as its number.
     */
    private HashMap<Integer, String> EventIDStrings;
    /**
     * Return codes of handleCommand: ERR after a failure event, OK when a next packet is staged,
     * DONE when the last step succeeded, INCOMPLETE when a framed packet is shorter or longer than
     * its length byte says.
     */
    public static final int MWM_HANDLER_ERR = 0;
    public static final int MWM_HANDLER_OK = 1;
    public static final int MWM_HANDLER_DONE = 2;
    public static final int MWM_HANDLER_INCOMPLETE = 3;
    //Reserved EventID
    public static final int EVT_ID_NONE = 0;
    public static final int EVT_ID_READY = 1;
    public static final int EVT_ID_INTRO_RETURNED = 2;
    public static final int EVT_ID_SLEK_RETURNED = 3;
    public static final int EVT_ID_ACK_RECEIVED = 4;
    public static final int EVT_ID_PLCIR_LOGIN = 5;
    public static final int EVT_ID_PLCIR_NEW_SLEK = 6;
    public static final int EVT_ID_NONCE_RECEIVED = 7;
    public static final int EVT_ID_CHALLENGE_OK = 8;
    public static final int EVT_ID_LOCK_CMD_RETURNED = 9;
    public static final int EVT_ID_LOCK_SETUP_RETURNED = 10;
    public static final int EVT_ID_BATTERY_VAL_RETURNED = 11;
    public static final int EVT_ID_BLUETOOTH_VAL_RETURNED = 12;
    public static final int EVT_ID_KEY_RESET_RETURNED = 13;
    public static final int EVT_ID_FACTORY_RESET_RETURNED = 14;
    public static final int EVT_ID_ZWAVE_BASIC_RETURNED = 15;
    public static final int EVT_ID_ROTATION_SENSOR_RETURNED = 16;
    public static final int EVT_ID_ZWAVE_REMOTE_RETURNED = 17;
    public static final int EVT_ID_CONFIRM_IDENTIFY_RETURNED = 18;
    public static final int EVT_ID_CUSTOM_COMMAND_RETURNED = 19;
    public static final int EVT_ID_PIN_RETURN = 21;
    public static final int EVT_ID_PIN_KEYPAD_APPROVAL = 22;
    public static final int EVT_ID_PIN_KEY_FOB_APPROVAL = 23;
    public static final int EVT_ID_SCHEDULE_SAT = 24;
    public static final int EVT_ID_SCHEDULE_REMOVED = 25;
    public static final int EVT_ID_TIMEZONE_DST_SAT = 26;
    public static final int EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED = 27;
    public static final int EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED = 28;

    /**
     * Threshold between success and failure events: handleCommand treats every ID below 100 as
     * success and every ID of 100 or more as an error.
     */
    public static final int EVT_ERR_OFFSET = 100;
    public static final int EVT_ID_ERR_INV_PACKAGE = 101;
    public static final int EVT_ID_ERR_TIMEOUT = 102;
    public static final int EVT_ID_ERR_INVALID_PIN = 103;
    public static final int EVT_ID_ERR_ENCRYPTION = 104;
    public static final int EVT_ID_ERR_PERMISSION = 105;
    public static final int EVT_ID_UNEXPECTED_CMD = 106;
    public static final int EVT_ID_ERR_PLCIR = 107;
    public static final int EVT_ID_ERR_CHALLENGE = 108;
    public static final int EVT_ID_ERR_UNSUP_CLASS = 109;
    public static final int EVT_ID_ERR_UNSUP_CMD = 110;

    /**
     * The key goes to the new MWMDevice, which getSessionBase later reads for the login payload
     * and handleCommand reads for the PLEK when deriving the session key.
     */
    public MWMHandler(Key key) {
        mMWMDevice = new MWMDevice();
        mMWMSessionControl = new SessionControl();
        mMWMDevice.setKey(key);

        EventIDStrings = new HashMap<Integer, String>();
        EventIDStrings.put(EVT_ID_NONE, "EVT_ID_NONE");
        EventIDStrings.put(EVT_ID_READY, "EVT_ID_READY");
        EventIDStrings.put(EVT_ID_INTRO_RETURNED, "EVT_ID_INTRO_RETURNED");
        EventIDStrings.put(EVT_ID_SLEK_RETURNED, "EVT_ID_SLEK_RETURNED");
        EventIDStrings.put(EVT_ID_ACK_RECEIVED, "EVT_ID_ACK_RECEIVED");
        EventIDStrings.put(EVT_ID_PLCIR_LOGIN, "EVT_ID_PLCIR_LOGIN");
        EventIDStrings.put(EVT_ID_PLCIR_NEW_SLEK, "EVT_ID_PLCIR_NEW_SLEK");
        EventIDStrings.put(EVT_ID_NONCE_RECEIVED, "EVT_ID_NONCE_RECEIVED");
        EventIDStrings.put(EVT_ID_CHALLENGE_OK, "EVT_ID_CHALLENGE_OK");
        EventIDStrings.put(EVT_ID_LOCK_CMD_RETURNED, "EVT_ID_LOCK_CMD_RETURNED");
        EventIDStrings.put(EVT_ID_LOCK_SETUP_RETURNED, "EVT_ID_LOCK_SETUP_RETURNED");
        EventIDStrings.put(EVT_ID_BATTERY_VAL_RETURNED, "EVT_ID_BATTERY_VAL_RETURNED");
        EventIDStrings.put(EVT_ID_BLUETOOTH_VAL_RETURNED, "EVT_ID_BLUETOOTH_VAL_RETURNED");
        EventIDStrings.put(EVT_ID_KEY_RESET_RETURNED, "EVT_ID_KEY_RESET_RETURNED");
        EventIDStrings.put(EVT_ID_FACTORY_RESET_RETURNED, "EVT_ID_FACTORY_RESET_RETURNED");
        EventIDStrings.put(EVT_ID_ROTATION_SENSOR_RETURNED, "EVT_ID_ROTATION_SENSOR_RETURNED");
        EventIDStrings.put(EVT_ID_ZWAVE_REMOTE_RETURNED, "EVT_ID_ZWAVE_REMOTE_RETURNED");
        EventIDStrings.put(EVT_ID_CUSTOM_COMMAND_RETURNED, "EVT_ID_CUSTOM_COMMAND_RETURNED");
        EventIDStrings.put(EVT_ID_PIN_RETURN, "EVT_ID_PIN_RETURN");
        EventIDStrings.put(EVT_ID_PIN_KEYPAD_APPROVAL, "EVT_ID_PIN_KEYPAD_APPROVAL");
        EventIDStrings.put(EVT_ID_SCHEDULE_SAT, "EVT_ID_SCHEDULE_SAT");
        EventIDStrings.put(EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED, "EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED");
        EventIDStrings.put(EVT_ID_ERR_INV_PACKAGE, "EVT_ID_ERR_INV_PACKAGE");
        EventIDStrings.put(EVT_ID_ERR_TIMEOUT, "EVT_ID_ERR_TIMEOUT");
        EventIDStrings.put(EVT_ID_ERR_INVALID_PIN, "EVT_ID_ERR_INVALID_PIN");
        EventIDStrings.put(EVT_ID_ERR_ENCRYPTION, "EVT_ID_ERR_ENCRYPTION");
        EventIDStrings.put(EVT_ID_ERR_PERMISSION, "EVT_ID_ERR_PERMISSION");
        EventIDStrings.put(EVT_ID_UNEXPECTED_CMD, "EVT_ID_UNEXPECTED_CMD");
        EventIDStrings.put(EVT_ID_ERR_PLCIR, "EVT_ID_ERR_PLCIR");
        EventIDStrings.put(EVT_ID_ERR_CHALLENGE, "EVT_ID_ERR_CHALLENGE");
        EventIDStrings.put(EVT_ID_ERR_UNSUP_CLASS, "EVT_ID_ERR_UNSUP_CLASS");
        EventIDStrings.put(EVT_ID_ERR_UNSUP_CMD, "EVT_ID_ERR_UNSUP_CMD");
    }

    /**
     * Logs the event name and returns the same ID, so each assignment of an event in handleCommand
     * also logs it.
     */
    private int SetEventID(int EventID) {
        String logMsg = EventIDStrings.get(EventID);
        if(logMsg == null)
            logMsg = "eventid: " + EventID;
        MLog.i(TAG, logMsg);
        return EventID;
    }

    /**
     * Processes one complete reply and returns one of the MWM_HANDLER_* codes; the caller reads
     * getPreparedBytes after OK and the error getters after ERR.
     */
    public int handleCommand(byte[] incomming) {
        int retval;
        int EvtID = 0;
        MLog.i(TAG, "handleData: " + Util.ByteArrayToHexString(incomming));
        // Masking to 0..255 lets the switch below compare against values such as 0xE0, which a
        // signed byte would hold as a negative number.
        int[] NewData = Util.byteArrayTointArray(incomming);

        // 0x01 starts a framed packet that is decoded further; any other first byte is a single
        // status code mapped straight to an event.
        switch (NewData[0]) {
            case 0x01:
                // The second byte counts the bytes after the first two, so a 7-byte frame needs a
                // length byte of 5; any mismatch returns before the session state or device fields
                // change.
                if (NewData.length != NewData[1] + 2)
                    return MWM_HANDLER_INCOMPLETE;

                MWMPacket mwmpacket = new MWMPacket(NewData);

                switch (mwmpacket.getCommandClass()) {
                    case 0x03:
                        switch (mwmpacket.getCommand()) {
                            // Introduction reply: payload[0] is the design ID, payload[1] the
                            // peripheral flags, and the rest is ASCII text split at '|'. For the
                            // bytes '1','.','2','|','3' the RF version is "1.2" and the MCU
                            // version "3". Later '|' characters are dropped, not stored. Without
                            // any '|' nothing is stored and EvtID stays 0.
                            case 0x0A:

                                int[] introdata = mwmpacket.getPayLoad();
                                StringBuffer rfversion;
                                StringBuffer mcuversion;

                                {
                                    boolean seperated = false;
                                    mMWMDevice.setDesignID(introdata[0]);
                                    mMWMDevice.setPeripheralFlags(introdata[1]);
                                    rfversion = new StringBuffer();
                                    mcuversion = new StringBuffer();
                                    for (int c = 2; c < introdata.length; c++) {
                                        if (introdata[c] == '|') {
                                            seperated = true;
                                        } else {
                                            if (seperated) {
                                                mcuversion.append((char) introdata[c]);
                                            } else {
                                                rfversion.append((char) introdata[c]);
                                            }
                                        }
                                    }
                                    if (seperated) {
                                        mMWMDevice.setFWVersionMCU(mcuversion.toString());
                                        mMWMDevice.setFWVersionRF(rfversion.toString());
                                        EvtID = SetEventID(EVT_ID_INTRO_RETURNED);
                                    }
                                }


                                break;
                            // Sub-command 0x00 reports a key reset; any other sub-command is taken
                            // as a factory reset.
                            case 0x0C:
                                if (mwmpacket.getSubCommand() == 0x00) {
                                    EvtID = SetEventID(EVT_ID_KEY_RESET_RETURNED);
                                } else {
                                    EvtID = SetEventID(EVT_ID_FACTORY_RESET_RETURNED);
                                }
                                break;
                        }
                        break;
                    case 0x0A:

                        switch (mwmpacket.getCommand()) {
                            case 0x01:
                                // The decrypt input is the outer payload minus its first element,
                                // packet length minus 4 values long, held in a 128-element buffer.
                                // The session key must already have been derived from a nonce
                                // reply with sub-command 0x00.
                                if (mwmpacket.getSubCommand() == 0x00) { //encrypted command
                                    MLog.i(TAG, "Encrypted Command Received " + mwmpacket.getPacketLength());
                                    int[] payloadtodecryot = new int[128];

                                    for (int c = 0; c < mwmpacket.getPacketLength() - 4; c++) {
                                        payloadtodecryot[c] = mwmpacket.getPayLoad()[c + 1];
                                    }
                                    MWMPacket DecryptedMWMPacket = new MWMPacket(payloadtodecryot, mMWMDevice.SessionKey);
                                    int cmdClass = DecryptedMWMPacket.getCommandClass();
                                    int cmd = DecryptedMWMPacket.getCommand();
                                    int subCmd = DecryptedMWMPacket.getSubCommand();
                                    MLog.d("", "Received Decrypted CLASS: " + cmdClass + ", CMD: " + cmd + ", SUBCMD: " + subCmd);
                                    // Class, command and sub-command here come from the decrypted
                                    // inner packet, not from the outer frame.
                                    switch (DecryptedMWMPacket.getCommandClass()) {

                                        case 0x01:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x06:
                                                    // Lock setup values are read from the payload
                                                    // starting at offset 1.
                                                    mMWMDevice.mLockSetup.setFromPayload(DecryptedMWMPacket.getPayLoad(), 1);
                                                    EvtID = SetEventID(EVT_ID_LOCK_SETUP_RETURNED);
                                                    break;
                                                case 0x08:
                                                    EvtID = SetEventID(EVT_ID_ROTATION_SENSOR_RETURNED);
                                                    break;
                                                case 0x0B:
                                                    mMWMDevice.setUniversalSettings(DecryptedMWMPacket.getPayLoad());
                                                    EvtID = SetEventID(EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED);
                                                    break;
                                            }
                                            break;
                                        case 0x02: // PIN
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x03:
                                                    // payload[0] is the PIN slot index and elements 1 to
                                                    // 8 are the eight PIN values; copyOfRange's end
                                                    // index 9 is exclusive.
                                                    int index = DecryptedMWMPacket.getPayLoad()[0];
                                                    int[] pinCode = Arrays.copyOfRange(DecryptedMWMPacket.getPayLoad(), 1, 9);
                                                    mMWMDevice.setPin(index, pinCode, null);
                                                    EvtID = SetEventID(EVT_ID_PIN_RETURN);
                                                    break;
                                            }
                                            break;
                                        case 0x03:

                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x0C:
                                                    if (DecryptedMWMPacket.getSubCommand() == 0x00) {
                                                        EvtID = SetEventID(EVT_ID_KEY_RESET_RETURNED);
                                                    } else {
                                                        EvtID = SetEventID(EVT_ID_FACTORY_RESET_RETURNED);
                                                    }
                                                    break;
                                                case 0x11:

                                                    EvtID = SetEventID(EVT_ID_CONFIRM_IDENTIFY_RETURNED);
                                                    break;
                                                // Other commands in this class set no event, so
                                                // EvtID stays 0 and the check against the expected
                                                // event below decides the result.
                                                default:
                                                    MLog.e("IDENTIFY", "subCommand: " + DecryptedMWMPacket.getSubCommand());
                                                    break;
                                            }
                                            break;
                                        // No event is set here; class 0x04 is handled by the
                                        // battery check after this switch.
                                        case 0x04:
                                            break;
                                        case 0x05:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x0C:
                                                    MLog.i("", "REtuRned from TimezoneNDst setting");
                                                    EvtID = SetEventID(EVT_ID_TIMEZONE_DST_SAT);
                                                    break;
                                            }
                                            break;
                                        case 0x07:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x04:
                                                    if (DecryptedMWMPacket.getSubCommand() == 0x01)
                                                        MLog.i("", "ZW_remote_returned_inclusion");
                                                    else
                                                        MLog.i("", "ZW_remote_returned_exclusion");
                                                    EvtID = SetEventID(EVT_ID_ZWAVE_REMOTE_RETURNED);
                                                    break;
                                            }
                                            break;
                                        case 0x0B:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x03:
                                                    MLog.w(TAG, "Uncrypted payload: " + Util.IntArrayToHexString(DecryptedMWMPacket.getPayLoad()));
                                                    mMWMDevice.mBluetoothSetup.setFromPayload(DecryptedMWMPacket.getPayLoad(), 0);
                                                    if (mMWMDevice.mBluetoothSetup == null)
                                                        MLog.w(TAG, "YEp its null alright");
                                                    EvtID = SetEventID(EVT_ID_BLUETOOTH_VAL_RETURNED);
                                                    break;
                                            }
                                            break;

                                        case 0x0C:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x03:
                                                    // Status layout: [0] state, [1..4] lock time
                                                    // big-endian, [5] not read, [6] battery value,
                                                    // [7..8] latch count, [9..10] unlatch count,
                                                    // [11..12] error count. For example bytes 0x01, 0x02
                                                    // give collectOctets 0x0102 = 258.
                                                    mMWMDevice.setState(DecryptedMWMPacket.getPayLoad()[0]);
                                                    mMWMDevice.setLockTime(Util.collectOctets(DecryptedMWMPacket.getPayLoad()[1], DecryptedMWMPacket.getPayLoad()[2], DecryptedMWMPacket.getPayLoad()[3], DecryptedMWMPacket.getPayLoad()[4]));
                                                    mMWMDevice.getmBatterySetup().setValue(DecryptedMWMPacket.getPayLoad()[6]);
                                                    mMWMDevice.setLatches(Util.collectOctets(DecryptedMWMPacket.getPayLoad()[7], DecryptedMWMPacket.getPayLoad()[8]));
                                                    mMWMDevice.setUnlatches(Util.collectOctets(DecryptedMWMPacket.getPayLoad()[9], DecryptedMWMPacket.getPayLoad()[10]));
                                                    mMWMDevice.setErrors(Util.collectOctets(DecryptedMWMPacket.getPayLoad()[11], DecryptedMWMPacket.getPayLoad()[12]));
                                                    EvtID = SetEventID(EVT_ID_LOCK_CMD_RETURNED);

                                                    break;
                                            }
                                            break;
                                        case 0x10:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x02:
                                                    EvtID = SetEventID(EVT_ID_PIN_KEYPAD_APPROVAL);
                                                    break;
                                                case 0x04:
                                                    EvtID = SetEventID(EVT_ID_PIN_KEY_FOB_APPROVAL);
                                                    break;
                                            }
                                            break;
                                        case 0x0F:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x05:
                                                    // For schedule replies the whole decrypted payload
                                                    // is stored as PIN slot 0.
                                                    mMWMDevice.setPin(0, DecryptedMWMPacket.getPayLoad(), null);
                                                    EvtID = SetEventID(EVT_ID_SCHEDULE_SAT);
                                                    break;
                                                case 0x07:
                                                    mMWMDevice.setPin(0, DecryptedMWMPacket.getPayLoad(), null);
                                                    EvtID = SetEventID(EVT_ID_SCHEDULE_REMOVED);
                                                    break;
                                            }
                                            break;
                                        case 0x11:
                                            switch (DecryptedMWMPacket.getCommand()) {
                                                case 0x07:
                                                    mMWMDevice.setUniversal2Settings(DecryptedMWMPacket.getPayLoad());
                                                    EvtID = SetEventID(EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED);
                                                    break;
                                            }
                                            break;
                                        // Error 109 usually does not survive: it differs from the
                                        // step's success ID and is not below 100, so the check
                                        // below replaces it with EVT_ID_UNEXPECTED_CMD.
                                        default:
                                            EvtID = SetEventID(EVT_ID_ERR_UNSUP_CLASS);
                                            MLog.i(TAG, "Unsupported class " + DecryptedMWMPacket.getCommandClass());
                                            MLog.i(TAG, "Unsupported command " + DecryptedMWMPacket.getCommand());
                                    }


                                    // only classes 0x04 and 0x11 go on to the battery value check
                                    if (cmdClass == 0x04 || cmdClass == 0x11) {
                                        switch (DecryptedMWMPacket.getCommand()) {
                                            case 0x03:
                                                switch (DecryptedMWMPacket.getSubCommand()) {
                                                    case 0x06:
                                                        long specialvalue = Util.collectOctets(DecryptedMWMPacket.getPayLoad(), 1, 3);
                                                        MLog.i(TAG, "Special Value : " + specialvalue);
                                                        mMWMDevice.getmBatterySetup().setAlarm((int) Util.GetBits(specialvalue, 6, 0));
                                                        mMWMDevice.getmBatterySetup().setValue((int) Util.GetBits(specialvalue, 13, 7));
                                                        mMWMDevice.getmBatterySetup().setType((int) Util.GetBits(specialvalue, 15, 14));
                                                        EvtID = SetEventID(EVT_ID_BATTERY_VAL_RETURNED);
                                                        break;
                                                }
                                                break;
                                        }
                                    }
                                }
                                break;
                            // Only sub-command 0x00 carries a key: 16 values starting at payload
                            // index 1. Other sub-commands leave EvtID at 0.
                            case 0x03: //Receive Session Key
                                if (mwmpacket.getSubCommand() == 0x00) {
                                    int[] newslek = new int[16];
                                    Util.memcpy(newslek, 0, mwmpacket.getPayLoad(), 1, 16);
                                    mMWMDevice.setNewSLEK(newslek);
                                    EvtID = SetEventID(EVT_ID_SLEK_RETURNED);
                                }
                                break;
                            // Every nonce reply stores 16 values from payload index 1. Only
                            // sub-command 0x00 derives the session key, as the Base64-decoded PLEK
                            // XOR the nonce, cut to the shorter of the two lengths. The event is
                            // set for every sub-command.
                            case 0x05:
                                int[] nonce = new int[16];
                                for (int c = 0; c < 16; c++) {
                                    nonce[c] = mwmpacket.getPayLoad()[c + 1];
                                }
                                mMWMDevice.setNonce(nonce);
                                MLog.i(TAG, "Nonce for this session : " + Util.IntArrayToHexString(mMWMDevice.Nonce));
                                if (mwmpacket.getSubCommand() == 0x00) {
                                    mMWMDevice.SessionKey = Util.XOR(Util.byteArrayTointArray(Base64.decode(mMWMDevice.key.getPlek(), Base64.DEFAULT)), mMWMDevice.Nonce);
                                    MLog.i(TAG, "EK for this session derived");
                                } else if (mwmpacket.getSubCommand() == 0x01) {
                                } else if (mwmpacket.getSubCommand() == 0x02) {
                                }
                                EvtID = SetEventID(EVT_ID_NONCE_RECEIVED);
                                break;
                            // Sub-command 0x01 means the challenge was accepted; any other value
                            // is an error event.
                            case 0x07:
                                if (mwmpacket.getSubCommand() == 0x01) {
                                    EvtID = SetEventID(EVT_ID_CHALLENGE_OK);
                                } else {
                                    EvtID = SetEventID(EVT_ID_ERR_CHALLENGE);
                                }
                                break;
                            // Login only succeeds with sub, sub-sub and sub-sub-sub command all 1
                            // (PLCIR_LOGIN); a sub-sub-sub value of 2 means a new SLEK. A sub-sub
                            // command other than 1 is an error. Sub-command not 1, or sub-sub-sub
                            // not 1 or 2, leaves EvtID at 0.
                            case 0x0B:
                                if (mwmpacket.getSubCommand() == 0x01) {
                                    if (mwmpacket.getSubSubCommand() == 1) {
                                        if (mwmpacket.getSubSubSubCommand() == 1) {
                                            EvtID = SetEventID(EVT_ID_PLCIR_LOGIN);
                                        } else if (mwmpacket.getSubSubSubCommand() == 2) {
                                            EvtID = SetEventID(EVT_ID_PLCIR_NEW_SLEK);
                                        }
                                    } else {
                                        EvtID = SetEventID(EVT_ID_ERR_PLCIR);
                                    }
                                }
                                break;
                        }
                        break;
                    default:
                        MLog.e(TAG, "Invalid MWM Package Received: " + mwmpacket.toString());
                        EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                        break;
                }

                // Each framed reply must match what the active step expects. If the step expects a
                // custom command reply, any non-error event, even 0, counts as that reply.
                // Otherwise a mismatch becomes an error. Example: while waiting for CHALLENGE_OK
                // (8), a battery reply (11) becomes EVT_ID_UNEXPECTED_CMD (106).
                if (mMWMSessionControl.getActiveSequence().mSuccesID != EvtID) {
                    MLog.e(TAG, "Unexpected package received., successID: " + mMWMSessionControl.getActiveSequence().mSuccesID + ", EvtID: " + EvtID);
                    if ((EVT_ID_CUSTOM_COMMAND_RETURNED == mMWMSessionControl.getActiveSequence().mSuccesID)
                            && (EvtID < EVT_ERR_OFFSET)) { //basic command
                        EvtID = SetEventID(EVT_ID_CUSTOM_COMMAND_RETURNED);
                    } else {
                        EvtID = SetEventID(EVT_ID_UNEXPECTED_CMD);
                    }
                }
                break;
            // Single-byte status codes skip the expected-event check, so an ACK or a READY
            // advances whichever step is active.
            case 0x06:
                EvtID = SetEventID(EVT_ID_ACK_RECEIVED);
                break;
            case 0x15:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0xE0:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0xE1:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0xE2:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0xE3:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0xE4:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0xE5:
                EvtID = SetEventID(EVT_ID_ERR_PERMISSION);
                break;
            case 0xE6:
                EvtID = SetEventID(EVT_ID_ERR_ENCRYPTION);
                break;
            case 0xEE:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            // No event is set for 0xFF, so EvtID stays 0 and the success branch below advances the
            // sequence.
            case 0xFF:
                break;
            case 0xAA:
                EvtID = SetEventID(EVT_ID_READY);
                break;
            case 0x07:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0x08:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0x03:
                EvtID = SetEventID(EVT_ID_ERR_TIMEOUT);
                break;
            case 0x04:
                EvtID = SetEventID(EVT_ID_ERR_INVALID_PIN);
                break;
            default:
                EvtID = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
        }

        // Success path. The report ID is read before advancing so it belongs to the step that just
        // succeeded. The packet staged next is the one from the step that becomes active, and its
        // reply is then checked against that step's success ID.
        if (EvtID < EVT_ERR_OFFSET) {
            mReportID = mMWMSessionControl.getActiveSequence().mReportID;
            if (mMWMSessionControl.checkForMoreSequences()) {
                MWMSessionSequence nextsession = mMWMSessionControl.getNextSequence();
                // Encrypted steps are encrypted with the session key current at send time, so the
                // key must be derived before such a step is reached.
                if (nextsession.mEncrypt) {
                    MWMPacket MWMPacketToEncrypt = nextsession.mMWMPacket;
                    MWMPacketToEncrypt.setCurrentEncryptionkey(mMWMDevice.SessionKey);
                    setPreparedBytes(Util.intArrayToByteArray(nextsession.mMWMPacket.getEncryptedPacketIntArray()));
                } else {
                    MWMPacket MWMPacketToTransmit = nextsession.mMWMPacket;
                    // An unencrypted command 0x06 is the challenge: its payload is replaced by the
                    // session key and then sha1payload is applied before sending. This step must
                    // follow a nonce reply with sub-command 0x00.
                    if (MWMPacketToTransmit.getCommand() == 0x06) {
                        MLog.i(TAG, "Send Challenge");
                        MWMPacketToTransmit.setPayLoad(mMWMDevice.SessionKey);
                        MWMPacketToTransmit.sha1payload();
                    }
                    setPreparedBytes(Util.intArrayToByteArray(MWMPacketToTransmit.getpacketint()));
                }
                retval = MWM_HANDLER_OK;
            } else {
                // No steps are left: the run is marked stopped and DONE is returned;
                // getNextSequence is never called past the end.
                mMWMSessionControl.setRunning(false);
                retval = MWM_HANDLER_DONE;
            }
        } else {
            // Error path: the sequence does not advance. A timeout gets its own service error;
            // every other failure reports the error ID configured on the active step.
            mLockEventErrorID = EvtID;
            mErrCodeFromLock = NewData[0];
            switch (EvtID) {
                case EVT_ID_ERR_TIMEOUT:
                    mErrorID = MWMService.ERROR_TIMEOUT;
                    break;
                default:
                    mErrorID = mMWMSessionControl.getActiveSequence().mErrorID;
                    break;
            }
            retval = MWM_HANDLER_ERR;
        }


        return retval;
    }

    public MWMDevice getmMWMDevice() {
        return mMWMDevice;
    }

    public void setmMWMDevice(MWMDevice mMWMDevice) {
        this.mMWMDevice = mMWMDevice;
    }

    public int getLockEventErrorID() {
        return mLockEventErrorID;
    }

    public int getErrCodeFromLock() {
        return mErrCodeFromLock;
    }

    public int getmErrorID() {
        return mErrorID;
    }

    public void setmErrorID(int mErrorID) {
        this.mErrorID = mErrorID;
    }

    public int getmReportID() {
        return mReportID;
    }

    public void setmReportID(int mReportID) {
        this.mReportID = mReportID;
    }

    public byte[] getPreparedBytes() {
        return mPreparedBytes;
    }

    public void setPreparedBytes(byte[] preparedbytes) {
        this.mPreparedBytes = preparedbytes;
    }

    /**
     * Returns the same field as getLockEventErrorID.
     */
    public int getErrorEventID(){
        return mLockEventErrorID;
    }



    /**
     * Static helpers for hex text, bit fields, byte and int arrays and big-endian number assembly.
     * Ints here carry byte values from 0 to 255.
     */
    public static class Util {

        public static final String[] HexAsciiValuesLowerCase = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
        public static final String[] HexAsciiValuesUpperCase = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

        /**
         * Builds a mask of ones from bit SBIT to bit EBIT inclusive by shifting the 31 one-bits
         * right until EBIT−SBIT+1 are left and then moving them up. Example: BitMapper(13, 7)
         * shifts right by 24 to get 0x7F, then left by 7 to get 0x3F80. EBIT−SBIT must lie in
         * 0..30.
         */
        public static long BitMapper(int EBIT, int SBIT) {
            return (0x7FFFFFFF >> (SBIT + 30 - EBIT)) << SBIT;
        }

        /**
         * Clears the field in EXISTV, then ORs in INSVAL shifted to SBIT, with bits beyond the
         * field masked off. Example: SetBits(0xFF, 2, 3, 2) has mask 0x0C, so 0xF3 | 0x08 = 0xFB.
         */
        public static long SetBits(long EXISTV, long INSVAL, int EBIT, int SBIT) {
            return ((EXISTV & (~BitMapper(EBIT, SBIT))) | ((INSVAL << SBIT) & BitMapper(EBIT, SBIT)));
        }

        /**
         * Extracts bits SBIT..EBIT as a right-aligned number, for example GetBits(0x3264, 13, 7) =
         * 0x64 = 100.
         */
        public static long GetBits(long EXISTV, int EBIT, int SBIT) {
            return (EXISTV & BitMapper(EBIT, SBIT)) >> SBIT;
        }


        /**
         * Spaces are skipped and every two digits form one value, so "0A 1f" gives [0x0A, 0x1F].
         * Non-hex characters count as 0, and a trailing single digit is dropped. The buffer is
         * sized by string length and trimmed to the count produced.
         */
        public static int[] HexStringToIntArray(String teststr) {
            int[] returnintarr = new int[teststr.length()];
            char mychar;
            int bytevalue = 0;
            int firstorsecond = 0;
            int bytecnt = 0;
            for (int c = 0; c < teststr.length(); c++) {
                mychar = teststr.charAt(c);
                if (mychar != ' ') {
                    if (firstorsecond == 0) {
                        bytevalue |= AsciiToInt(mychar);
                        bytevalue = bytevalue << 4;
                        firstorsecond = 1;
                    } else {
                        bytevalue |= AsciiToInt(mychar);
                        firstorsecond = 0;
                        returnintarr[bytecnt++] = bytevalue;
                        bytevalue = 0;
                    }
                }
            }
            return Arrays.copyOf(returnintarr, bytecnt);
        }

        /**
         * Maps '0'-'9', 'A'-'F' and 'a'-'f' to 0-15 using their ASCII ranges; any other character
         * yields 0.
         */
        public static int AsciiToInt(char chartoconvert) {
            int retval;
            if (chartoconvert > 47 && chartoconvert < 58) {
                retval = chartoconvert - 48;
            } else if (chartoconvert > 64 && chartoconvert < 71) {
                retval = chartoconvert - 55;
            } else if (chartoconvert > 96 && chartoconvert < 103) {
                retval = chartoconvert - 87;
            } else {
                retval = 0;
            }
            return retval;
        }

        /**
         * Copies num elements forward one by one. The destination must already hold
         * destinationIndex+num elements, or the array access throws.
         */
        public static void memcpy(int[] destination, int destinationIndex, int[] source, int sourceIndex, int num) {
            for (int ii = 0; ii < num; ii++) {
                destination[destinationIndex + ii] = source[sourceIndex + ii];
            }
        }

        /**
         * Optional arguments: the first selects the case (1, the default, is uppercase) and the
         * second adds a space after each value (1, the default). Example: [0x0A, 0xFF] gives "0A
         * FF " with a trailing space.
         */
        public static String IntArrayToHexString(int[] bytearr, int... args) {
            String hexstr = "";
            int lowerorupper = 1;
            int addspace = 1;
            int k = 0;
            for (int i : args) {
                if (k == 0)
                    lowerorupper = i;
                else {
                    addspace = i;
                }
                k++;
            }
            for (int c = 0; c < bytearr.length; c++) {
                hexstr += IntToHexStrValue(bytearr[c], lowerorupper, addspace);
            }
            return hexstr;
        }

        /**
         * Same options as IntArrayToHexString. Negative bytes print correctly because
         * IntToHexStrValue masks the nibbles, so -1 prints as "FF".
         */
        public static String ByteArrayToHexString(byte[] bytearr, int... args) {
            String hexstr = "";
            int lowerorupper = 1;
            int addspace = 1;
            int k = 0;
            for (int i : args) {
                if (k == 0)
                    lowerorupper = i;
                else {
                    addspace = i;
                }
                k++;
            }
            for (int c = 0; c < bytearr.length; c++) {
                hexstr += IntToHexStrValue(bytearr[c], lowerorupper, addspace);
            }
            return hexstr;
        }

        /**
         * Only the low 8 bits are printed, for example 0x1AB becomes "AB"; lowerorupper 1 selects
         * uppercase, and any other value selects lowercase.
         */
        public static String IntToHexStrValue(int val, int lowerorupper, int addspace) {
            String intvalstr = "";
            int msbval = (val & 0xF0) >> 4;
            int lsbval = val & 0x0F;
            if (lowerorupper == 1) {
                intvalstr += HexAsciiValuesUpperCase[msbval];
                intvalstr += HexAsciiValuesUpperCase[lsbval];
            } else {
                intvalstr += HexAsciiValuesLowerCase[msbval];
                intvalstr += HexAsciiValuesLowerCase[lsbval];

            }
            if (addspace == 1) {
                intvalstr += " ";
            }
            return intvalstr;
        }

        /**
         * Masking with 0xFF gives unsigned values, for example byte -1 becomes 255.
         */
        public static int[] byteArrayTointArray(byte[] byteArraytToChange) {
            int[] returnint = new int[byteArraytToChange.length];
            for (int ii = 0; ii < byteArraytToChange.length; ii++) {
                returnint[ii] = byteArraytToChange[ii] & 0xFF;
            }
            return returnint;
        }

        /**
         * Keeps only the low 8 bits of each value, so 255 becomes byte -1 and 256 becomes 0.
         */
        public static byte[] intArrayToByteArray(int[] intArraytToChange) {
            byte[] returnbyte = new byte[intArraytToChange.length];
            for (int ii = 0; ii < intArraytToChange.length; ii++) {
                returnbyte[ii] = (byte) (intArraytToChange[ii]);
            }
            return returnbyte;
        }

        /**
         * Combines elements startoffset up to but not including endoffset, big-endian. For
         * elements 1 and 2 it shifts in p1, then p2, then undoes the final extra shift, giving
         * p1<<8 | p2. An empty range returns 0, and more than seven elements overflow the long.
         */
        public static long collectOctets(int[] dataarr, int startoffset, int endoffset) {
            long returnvalue = 0;
            for (int c = startoffset; c < endoffset; c++) {
                returnvalue = (returnvalue + dataarr[c]) << 8;
            }
            return returnvalue >> 8;
        }

        /**
         * Returns msb<<8 | lsb, for example 0x01, 0x02 give 258; inputs are expected in 0..255.
         */
        public static int collectOctets(int msb, int lsb) {
            int retval = 0;
            retval |= msb;
            retval = retval << 8;
            retval |= lsb;
            return retval;
        }

        /**
         * Built in an int, so when msb is 0x80 or more the long result is negative: 0x80, 0, 0, 0
         * gives -2147483648.
         */
        public static long collectOctets(int msb, int mmsb, int llsb, int lsb) {
            int retval = 0;
            retval |= msb;
            retval = retval << 8;
            retval |= mmsb;
            retval = retval << 8;
            retval |= llsb;
            retval = retval << 8;
            retval |= lsb;
            return retval;
        }

        /**
         * Result length is the shorter input's length; extra elements of the longer array are
         * ignored.
         */
        public static int[] XOR(int[] intarray1, int[] intarray2) {
            int length;
            if (intarray1.length < intarray2.length) {
                length = intarray1.length;
            } else {
                length = intarray2.length;
            }
            int[] returnarray = new int[length];
            for (int ii = 0; ii < length; ii++) {
                returnarray[ii] = intarray1[ii] ^ intarray2[ii];
            }
            return returnarray;
        }

        /**
         * Returns the low 32 bits big-endian as unsigned values, for example 0x0102030405 gives
         * [2, 3, 4, 5].
         */
        public static int[] longTo4Bytes(long value) {
            byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();
            byte[] bytesFourlowest = {bytes[4], bytes[5], bytes[6], bytes[7]};
            return Util.byteArrayTointArray(bytesFourlowest);
        }


    }

    /**
     * One step of a session: the packet to send, the event expected in reply, whether to encrypt
     * it, the error ID reported if the reply fails, and the report ID published when it succeeds.
     */
    public static class MWMSessionSequence {
        int mSuccesID;
        MWMPacket mMWMPacket;
        boolean mEncrypt;
        int mErrorID;
        int mReportID;

        MWMSessionSequence(MWMPacket mwmpacket, int successid, boolean encrypt, int errorid, int reportid) {
            this.mMWMPacket = mwmpacket;
            this.mSuccesID = successid;
            this.mEncrypt = encrypt;
            this.mErrorID = errorid;
            this.mReportID = reportid;

        }

    }

    /**
     * Inner rather than static because getSessionBase reads the enclosing handler's mMWMDevice for
     * the login key. It tracks the step list, the active index, the retry budget and the running
     * and disconnect flags.
     */
    public class SessionControl {
        /**
         * Selectors for getSessionBase; 0x11 is both a selector and the command number of the
         * identify request.
         */
        public static final int SESSION_BASE_GET_SLEK = 0;
        public static final int MWM_CLASS_BASIC_COMMAND_REQUEST_IDENTIFY = 0x11;
        public static final int SESSION_BASE_PLCIR_LOGIN = 1;
        /**
         * Index of the active step in mSessionStates; the load methods and checkRetries reset it
         * to 0, and getNextSequence raises it.
         */
        int ActiveSessionState;
        boolean ShouldDisconnect = true;
        boolean Running = true;
        int Retries = 15;


        MWMSessionSequence[] mSessionStates;

        SessionControl() {
        }

        /**
         * Restarts the sequence from step 0 while retries remain. The counter is decremented on
         * every call, so it can go below zero. Example: with 1 left it returns true and leaves 0;
         * the next call returns false and leaves -1.
         */
        public boolean checkRetries() {
            boolean retval = false;
            int retries = getRetries();
            if (retries > 0) {
                MLog.i(TAG, "Retries left : " + (retries - 1));
                ActiveSessionState = 0;
                retval = true;

            }
            retries--;
            setRetries(retries);
            return retval;
        }

        public int getRetries() {
            return Retries;
        }

        public void setRetries(int retries) {
            Retries = retries;
        }

        public boolean isRunning() {
            return Running;
        }

        public void setRunning(boolean running) {
            Running = running;
        }

        public boolean isShouldDisconnect() {
            return ShouldDisconnect;
        }

        public void setShouldDisconnect(boolean shouldDisconnect) {
            ShouldDisconnect = shouldDisconnect;
        }

        /**
         * Loads only the base steps for baseid and restarts at step 0.
         */
        public void loadSequences(int baseid) {
            ActiveSessionState = 0;
            mSessionStates = getSessionBase(baseid);
        }

        /**
         * Appends one caller step after the base steps; a call with a single step goes to this
         * overload rather than the varargs one.
         */
        public void loadSequences(int baseid, MWMSessionSequence state) {
            MLog.d("MWMService", "command: " + state.mMWMPacket.getCommand());
            int i = 0;
            ActiveSessionState = 0;
            MWMSessionSequence[] basesequences = getSessionBase(baseid);
            MWMSessionSequence[] temp = new MWMSessionSequence[basesequences.length + 1];

            for (int c = 0; c < basesequences.length; ++c) {
                temp[i++] = basesequences[c];
            }
            temp[i++] = state;

            mSessionStates = temp;
        }

        /**
         * Appends any number of caller steps after the base steps, in order; with none, the result
         * equals the base list.
         */
        public void loadSequences(int baseid, MWMSessionSequence... states) {
            int i = 0;
            ActiveSessionState = 0;
            MWMSessionSequence[] basesequences = getSessionBase(baseid);
            MWMSessionSequence[] temp = new MWMSessionSequence[basesequences.length + states.length];
            for (int c = 0; c < basesequences.length; ++c) {
                temp[i++] = basesequences[c];
            }
            for (MWMSessionSequence state : states){
                MLog.d("MWMService", "command: " + state.mMWMPacket.getCommand());
                temp[i++] = state;
            }

            mSessionStates = temp;
        }

        /**
         * Throws if no sequence has been loaded, since mSessionStates is then null.
         */
        public MWMSessionSequence getActiveSequence() {
            return mSessionStates[ActiveSessionState];
        }

        /**
         * Advances first and then reads, so callers must check checkForMoreSequences beforehand,
         * as handleCommand does.
         */
        public MWMSessionSequence getNextSequence() {
            ActiveSessionState++;
            return mSessionStates[ActiveSessionState];
        }

        /**
         * True while at least one step exists after the active one.
         */
        public boolean checkForMoreSequences() {
            if (mSessionStates.length > ActiveSessionState + 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * GET_SLEK waits for READY, then asks for the introduction and the SLEK. The identify
         * selector waits for READY, then sends identify. Any other baseid waits for READY, then
         * logs in with the key payload and Unix seconds, requests a nonce, and sends the
         * challenge. The challenge's payload is replaced with the session key when handleCommand
         * stages it.
         */
        private MWMSessionSequence[] getSessionBase(int baseid) {
            int[] empty_ek = new int[16];
            MWMSessionSequence[] SessionBase;
            if (baseid == SESSION_BASE_GET_SLEK) {
                SessionBase = new MWMSessionSequence[]{
                        new MWMSessionSequence(new MWMPacket(0, 0, 0), EVT_ID_READY, false, MWMService.ERROR_UNKNOWN, MWMService.STATE_DANALOCK_READY),
                        new MWMSessionSequence(new MWMPacket(3, 9, 0), EVT_ID_INTRO_RETURNED, false, MWMService.ERROR_ALREADY_INCLUDED, MWMService.STATE_INFO_RECEIVED),
                        new MWMSessionSequence(new MWMPacket(10, 2, 0), EVT_ID_SLEK_RETURNED, false, MWMService.ERROR_NOT_IN_INCLUSION_MODE, MWMService.STATE_EK_RECEIVED)};
            } else if (baseid == SessionControl.MWM_CLASS_BASIC_COMMAND_REQUEST_IDENTIFY){
                SessionBase = new MWMSessionSequence[]{
                        new MWMSessionSequence(new MWMPacket(0, 0, 0), EVT_ID_READY, false, MWMService.ERROR_UNKNOWN, MWMService.STATE_DANALOCK_READY),
                        new MWMSessionSequence(new MWMPacket(3, SessionControl.MWM_CLASS_BASIC_COMMAND_REQUEST_IDENTIFY), EVT_ID_INTRO_RETURNED, false, MWMService.ERROR_NONE, MWMService.STATE_INFO_RECEIVED)
                };
            } else {
                SessionBase = new MWMSessionSequence[]{
                        new MWMSessionSequence(new MWMPacket(0, 0, 0), EVT_ID_READY, false, MWMService.ERROR_UNKNOWN, MWMService.STATE_DANALOCK_READY),
                        new MWMSessionSequence(new MWMPacket("PLCIR", mMWMDevice.getKey().getPayload(), System.currentTimeMillis() / 1000), EVT_ID_PLCIR_LOGIN, false, MWMService.ERROR_PLCIR_LOGIN_FAILED, MWMService.STATE_DANALOCK_LOGIN),
                        new MWMSessionSequence(new MWMPacket(10, 4, 0), EVT_ID_NONCE_RECEIVED, false, MWMService.ERROR_ENCRYPTION_ERROR, MWMService.STATE_EXCHANGING_KEYS),
                        new MWMSessionSequence(new MWMPacket(10, 6, empty_ek), EVT_ID_CHALLENGE_OK, false, MWMService.ERROR_ENCRYPTION_ERROR, MWMService.STATE_COMMAND_EXCHANGE)};
            }
            return SessionBase;
        }
    }


}
