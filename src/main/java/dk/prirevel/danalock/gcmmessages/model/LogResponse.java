/*
 * Gson model of one lock log record: the lock, the acting user and phone, and a nested Entry with
 * the event id, the phone and lock times, the MAC and error codes. Every field carries @Expose, so
 * the model still maps when Gson is set to ignore fields without that annotation. The accessors
 * only read and write fields, with no checks or conversion.
 */
package dk.prirevel.danalock.gcmmessages.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogResponse {

    /**
     * The timestamp is kept as the raw string and is not parsed into a date.
     */
    @Expose
    private String timestamp;
    @Expose
    private String lock;
    @Expose
    private String lockalias;
    @Expose
    private String lockaddress;
    @Expose
    private Entry entry;
    @Expose
    private String user;
    @Expose
    private String userfirstname;
    @Expose
    private String userlastname;
    @Expose
    private String phone;
    @Expose
    private String phonealias;
    
    
    
    /**
     * Nested event details read from the "entry" object of the record.
     */
    public class Entry {

        @Expose
        private Integer eventid;
        /**
         * phonetime and locktime are primitive longs, so when a key is absent they keep 0, while
         * the Integer fields stay null.
         */
        @Expose
        private long phonetime;
        @Expose
        private long locktime;
        @Expose
        private String mac;
        @Expose
        private Integer tsmb;        
        @Expose
        @SerializedName("hci_err")
        private Integer hciErr;
        @Expose
        @SerializedName("lock_err")
        private Integer lockErr;
        
		/**
		 * Omits mac, hciErr and lockErr from the logged text.
		 */
		@Override
		public String toString() {
			return "logEntry eventId:" + eventid + ", phoneTime: " + phonetime + ", lockTime: " + locktime + ", tsmb: " + tsmb;
		}
		
        
        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
        
        public Integer getEventid() {
            return eventid;
        }

        public void setEventid(Integer eventid) {
            this.eventid = eventid;
        }

        public long getPhonetime() {
            return phonetime;
        }

        public void setPhonetime(long phonetime) {
            this.phonetime = phonetime;
        }
        
        public Integer getTsmb() {
            return tsmb;
        }

        public void setTsmb(Integer tsmb) {
            this.tsmb = tsmb;
        }
        
        public Integer getHciErr() {
            return hciErr;
        }

        public void setHciErr(Integer hciErr) {
            this.hciErr = hciErr;
        }
        
        public Integer getLockErr() {
            return lockErr;
        }

        public void setLockErr(Integer lockErr) {
            this.lockErr = lockErr;
        }
        
		public long getLocktime() {
			return locktime;
		}

		public void setLocktime(long locktime) {
			this.locktime = locktime;
		}
        
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getLockalias() {
        return lockalias;
    }

    public void setLockalias(String lockalias) {
        this.lockalias = lockalias;
    }

    public String getLockaddress() {
        return lockaddress;
    }

    public void setLockaddress(String lockaddress) {
        this.lockaddress = lockaddress;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserfirstname() {
        return userfirstname;
    }

    public void setUserfirstname(String userfirstname) {
        this.userfirstname = userfirstname;
    }

    public String getUserlastname() {
        return userlastname;
    }

    public void setUserlastname(String userlastname) {
        this.userlastname = userlastname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhonealias() {
        return phonealias;
    }

    public void setPhonealias(String phonealias) {
        this.phonealias = phonealias;
    }

    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

}
