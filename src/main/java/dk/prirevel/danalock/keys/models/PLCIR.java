/*
 * Holds one key's data: lock address, validity times, permission flags, payload strings and raw
 * advertisement bytes. Identity rests on the MAC address, which setMac stores lowercased; equals
 * and hashCode are derived from it. getLockState prefers a state stored through setLockState and
 * otherwise decodes the advertisement bytes with KeysUtils.parseAdvData. The inner classes carry
 * further string fields, reached through getLink, which caches its instance, and getData, which
 * does not.
 */
package dk.prirevel.danalock.keys.models;

import android.bluetooth.BluetoothAdapter;

import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.utils.PCDebug;

public class PLCIR {

    private String alias;
    private byte[] advertisementData;
    private String domain;
    private long start;
    private long end;
    private String PLEK;
    private int payload_size;
    private int can_delete;
    private int can_remote;
    private int can_share;
    private String payload;
    private String mac;
    private String advertisingkey;
    private int permissions;
    private String mcu;
    /**
     * Starts undefined, so getLockState falls back to the advertisement bytes until setLockState
     * stores another value.
     */
    private int lockState = KeysUtils.PLCIR_STATE_UNDEFINED;
    private int designid;

    /**
     * Link, Nest, Harmony and HCData are non-static inner classes, so each instance needs an
     * enclosing PLCIR.
     */
    public class Link{
		public String interval, dailystart, dailyend, timezone, start, end, weeks, weekdays;

        /**
         * Prints every field with a shortened label, one per line, with unset fields shown as
         * "null".
         */
        @Override
        public String toString(){
			return "intval:"+interval+",\ndayStrt:"+dailystart+",\ndayEnd:"+dailyend+",\ntimez:"+timezone+",\nstrt:"+start+",\nend:"+end+",\nwks:"+weeks+",\nwkDays:"+weekdays;
		}
	}
    public class Nest {
        public String structure_name;
        public String structure_id;
        /**
         * Returns "" when structure_name is null, otherwise "structure_name:X&structure_id:Y".
         */
        public String toString(){
            return structure_name==null?"":"structure_name:"+structure_name+"&structure_id:"+structure_id;
        }
    }

    public class Harmony{
        public String latch;
        public String unlatch;
        /**
         * Returns "" when latch is null, otherwise "latch:X&unlatch:Y".
         */
        public String toString(){
            return latch==null?"":"latch:"+latch+"&unlatch:"+unlatch;
        }
    }

    public class HCData {
        public Nest nest;
        public Harmony harmony;
        /**
         * Fills both parts with empty objects, so nest and harmony are never null here.
         */
        HCData(){
            nest = new Nest();
            harmony = new Harmony();
        }
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public byte[] getAdvertisementData() { return advertisementData; }

    public void setAdvertisementData(byte[] advertisementData) { this.advertisementData = advertisementData; }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public String getPLEK() {
        return PLEK;
    }

    public void setPLEK(String PLEK) {
        this.PLEK = PLEK;
    }

    public int getPayload_size() {
        return payload_size;
    }

    public void setPayload_size(int payload_size) {
        this.payload_size = payload_size;
    }

    public int getCan_share() {
        return can_share;
    }

    public void setCan_share(int can_share) {
        this.can_share = can_share;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * mac must already be set. A null field throws NullPointerException here, and a null argument
     * to setMac throws the same way.
     */
    public String getMac() {
        return mac.toLowerCase();
    }

    public void setMac(String mac) {
        this.mac = mac.toLowerCase();
    }

    public int getCan_delete() {
        return can_delete;
    }

    public void setCan_delete(int can_delete) {
        this.can_delete = can_delete;
    }

    public String getAdvertisingkey() {
        return advertisingkey;
    }

    public void setAdvertisingkey(String advertisingkey) {
        this.advertisingkey = advertisingkey;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public int getDesignid() {
        return designid;
    }

    public void setDesignid(int designid) {
        this.designid = designid;
    }

    public String getMcu() {
        return mcu;
    }

    public void setMcu(String mcu) {
        this.mcu = mcu;
    }

    /**
     * When no state is stored, null or empty bytes give PLCIR_STATE_UNDEFINED. Non-empty bytes
     * give the parsed lock state, or undefined if parsing returns null.
     */
    public int getLockState(){
        // An explicitly set state wins; otherwise it is read from the advertisement data.
        int state = KeysUtils.PLCIR_STATE_UNDEFINED;
        boolean hammer = false;
        KeysUtils.BLEAdvertiseData bleAdvData = null;

        if(lockState != KeysUtils.PLCIR_STATE_UNDEFINED){
            state = lockState;
        } else if (advertisementData == null) {
            PCDebug.d("field advertisementData[] is null, returning lockState: "+ lockState);
            state = lockState;
        }else{
            if(!hammer && advertisementData.length > 0){
                bleAdvData = KeysUtils.parseAdvData(this);
            }
            if (bleAdvData != null) {
                return bleAdvData.getLockState();
            }
        }
        return state;
    }

    public void setLockState(int lockState){
        this.lockState = lockState;
    }

    /**
     * A PLCIR matches only when both MACs are set and equal after lowercasing. A String matches
     * only if it is a valid Bluetooth address and equals the MAC ignoring case, so
     * "AA:BB:CC:DD:EE:FF" matches mac "aa:bb:cc:dd:ee:ff".
     */
    @Override
    public boolean equals(Object v) {

        if (this == v) return true;
        if (v instanceof PLCIR) {
           if (this.mac != null && ((PLCIR) v).mac != null) {
               if (this.getMac().equals(((PLCIR) v).getMac())) {
                   return true;
               } else {
                   return false;
               }
           }
        } else if (v instanceof String) {
            if (this.mac != null && v != null && BluetoothAdapter.checkBluetoothAddress(((String) v).toUpperCase())) {
                if (this.getMac().toLowerCase().equals(((String) v).toLowerCase())) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A null or empty mac hashes to 24; any other mac gives its string hash plus 24.
     */
    @Override
    public int hashCode() {
        int result = mac != null && !mac.isEmpty() ? mac.hashCode() : 0 ;
        result = result + 24;
        return result;
    }

    private Link link;
	/**
	 * Creates the Link on the first call and returns that same instance afterwards, so callers can
	 * fill its fields in place.
	 */
	public  Link getLink(){
		if(link == null)
			link = new Link();
		return link;
	}

    private HCData data;
    /**
     * With no stored data, each call returns a fresh HCData that is not kept. Edits to it are lost
     * unless it is passed to setData.
     */
    public HCData getData(){
        return data==null?new HCData():data;
    }

    public void setData(HCData data){
		this.data = data;
	}

    /**
     * Only the value 1 counts as true.
     */
    public boolean canRemote() {
        return can_remote == 1;
    }

    public void setCan_remote(int can_remote) {
        this.can_remote = can_remote;
    }

    public int getCan_remote() {
        return can_remote;
    }

    /**
     * Stays -1 until something assigns it.
     */
    private int external_type = -1;

    public int getExternal_type() {
        return external_type;
    }

    public void setExternal_type(int external_type) {
        this.external_type = external_type;
    }
}
