/*
 * Defines the table names, column names and projection arrays shared by the three SQLite helpers,
 * which store lock keys, the signed-in user and per-lock geofence positions. Each helper builds
 * its CREATE TABLE statement from these constants and passes the matching column array as the
 * projection to its queries, so renaming a constant changes both the schema and the lookups. The
 * column arrays leave out the _ID column inherited from BaseColumns, and none of the helpers'
 * CREATE statements define it.
 */
package dk.prirevel.danalock.database;

import android.provider.BaseColumns;

public final class DatabaseContract {

    public static String CONTENT_AUTHORITY = "dk.prirevel.danalock";


    /**
     * Columns of the key table. The MAC string is the primary key, and every lookup, update and
     * delete in KeyDatabaseHelper matches on it.
     */
    public static abstract class PLCIRTable implements BaseColumns {

        public static final String TABLE_NAME  = "KEY_TABLE";

        public static final String KEY_MAC              = "mac";			/* Bluetooth MAC address */
        public static final String KEY_ALIAS            = "alias";			/* Text string which gets displayed */
        /**
         * Stored as text whose characters map one to one onto the advertisement bytes through
         * ISO-8859-1.
         */
        public static final String KEY_ADVERTISEMENT_DATA= "advertisement_data";/* Advertisement data from lock */
        public static final String KEY_PLEK             = "plek";
        public static final String KEY_PAYLOAD          = "payload";
        public static final String KEY_DOMAIN           = "domain";			/* The domain of the lock */
        public static final String KEY_END              = "end";			/* When does the key expire */
        public static final String KEY_CAN_SHARE        = "can_share";		/* Can the key be shared with others? */
        public static final String KEY_CAN_DELETE       = "can_delete";		/* Can access of others be cancelled? */
        public static final String KEY_CAN_REMOTE       = "can_remote";		/*  Can remote commands be sent? */
        public static final String KEY_EXTERNAL_TYPE    = "external_type";
        public static final String KEY_PERMISSIONS      = "permissions";    /* Permission for this key */
        public static final String KEY_MCU_FW           = "mcu";			/* The mcu version of the lock */
        public static final String KEY_LOCKSTATE        = "lock_state";		/* The lock state of the lock */
        public static final String KEY_START            = "start";
        public static final String KEY_DESIGNID         = "designID";
        public static final String KEY_ADVERTISINGKEY   = "advertising_key";
        public static final String KEY_PAYLOAD_SIZE     = "payload_size";
        public static final String KEY_LINK_INTERVAL    = "link_interval";
        public static final String KEY_LINK_DAILY_START = "link_dailystart";
        public static final String KEY_LINK_DAILY_END   = "link_dailyend";
        public static final String KEY_LINK_TIMEZONE    = "link_timezone";
        public static final String KEY_LINK_START       = "link_start";
        public static final String KEY_LINK_END         = "link_end";
        public static final String KEY_LINK_WEEKS       = "link_weeks";
        public static final String KEY_LINK_WEEKDAYS    = "link_weekdays";
        /**
         * These two columns hold flattened text of two nested objects, which is split back into
         * their fields when a key is read.
         */
        public static final String KEY_DATA_NEST        = "data_nest";
        public static final String KEY_DATA_HARMONY     = "data_harmony";
    }
    /**
     * Projection for key queries. It lists all 28 key-table columns in schema order.
     * KeyDatabaseHelper fills the link and data fields only when the cursor contains the link
     * interval column, so removing that column here would leave those fields unset.
     */
    public static final String[] PLCIRTableCOLUMNS = {
            PLCIRTable.KEY_MAC, PLCIRTable.KEY_ALIAS,
            PLCIRTable.KEY_ADVERTISEMENT_DATA, PLCIRTable.KEY_PLEK,
            PLCIRTable.KEY_PAYLOAD, PLCIRTable.KEY_DOMAIN, PLCIRTable.KEY_END,
            PLCIRTable.KEY_CAN_SHARE, PLCIRTable.KEY_CAN_DELETE,
            PLCIRTable.KEY_CAN_REMOTE, PLCIRTable.KEY_EXTERNAL_TYPE,
            PLCIRTable.KEY_PERMISSIONS, PLCIRTable.KEY_MCU_FW,
            PLCIRTable.KEY_LOCKSTATE, PLCIRTable.KEY_START,
            PLCIRTable.KEY_DESIGNID, PLCIRTable.KEY_ADVERTISINGKEY,
            PLCIRTable.KEY_PAYLOAD_SIZE, PLCIRTable.KEY_LINK_INTERVAL,
            PLCIRTable.KEY_LINK_DAILY_START, PLCIRTable.KEY_LINK_DAILY_END,
            PLCIRTable.KEY_LINK_TIMEZONE, PLCIRTable.KEY_LINK_START,
            PLCIRTable.KEY_LINK_END, PLCIRTable.KEY_LINK_WEEKS,
            PLCIRTable.KEY_LINK_WEEKDAYS, PLCIRTable.KEY_DATA_NEST,
            PLCIRTable.KEY_DATA_HARMONY};

    /**
     * Holds at most the single signed-in user, because the unique field is always written as 1.
     */
    public static abstract class UserTable implements BaseColumns {
        public static final String TABLE_NAME = "USER_TABLE";

        public static final String USER_UNIQUEFIELD = "u_field";
        public static final String USER_NAME        = "username";
        /**
         * Holds the XORed, Base64-encoded password rather than plain text.
         */
        public static final String USER_PASS        = "password";
    }

    public static final String[] UserTableColums = {UserTable.USER_UNIQUEFIELD, UserTable.USER_NAME, UserTable.USER_PASS};


    /**
     * One row per lock MAC, holding the latitude and longitude of its geofence.
     */
    public static abstract class GeofenceTable implements BaseColumns {
        public static final String TABLE_NAME = "GEOFENCE_TABLE";

        public static final String MAC              = "mac";
        public static final String LATITUDE         = "latitude";
        public static final String LONGITUDE        = "longitude";
    }
    /**
     * Projection used by the geofence existence check and by the full-table read.
     */
    public static final String[] GeofenceTableColums = {GeofenceTable.MAC, GeofenceTable.LATITUDE, GeofenceTable.LONGITUDE};


}
