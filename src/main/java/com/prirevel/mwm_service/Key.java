package com.prirevel.mwm_service;

/**
 * A key to one lock, as the BLE session needs it: the lock's MAC, the PLEK (base64 of the 16-byte
 * key the session key is derived from) and the PLCIR payload (base64, the first 48 bytes are sent
 * at login). The constructor takes the key's full record; only the members the service reads are
 * kept.
 */
public class Key {

    private final String mac;
    private final String alias;
    private final String plek;
    private final String payload;
    private final String mcu;

    public Key(String mac, String alias, int flag, String plek, String payload, String domain, int end,
               long validUntil, int canShare, int canDelete, int permissions, String mcu) {
        this.mac = mac.toUpperCase();
        this.alias = alias;
        this.plek = plek;
        this.payload = payload;
        this.mcu = mcu;
    }

    /**
     * Upper case, the form the BLE stack and the server compare.
     */
    public String getMac() {
        return mac;
    }

    public String getAlias() {
        return alias;
    }

    public String getPlek() {
        return plek;
    }

    public String getPayload() {
        return payload;
    }

    public String getMcu() {
        return mcu;
    }

    /**
     * The lock's MCU firmware version the key was issued with.
     */
    public String getMcuLevel() {
        return mcu;
    }
}
