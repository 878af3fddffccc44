/*
 * Persists lock keys (PLCIR objects) in a single SQLite table keyed by MAC address, through one
 * process-wide instance obtained from getInstance. Writes go through getValues, which flattens a
 * key into a row: its advertisement bytes, link schedule and nested data. Reads go through
 * createPLCIRFromCursor, which reverses each step, so a change to one mapping needs the matching
 * change in the other. Saving is an upsert, with isKey deciding between update and insert for each
 * key. Every instance method is synchronized on the helper, so calls from different threads run
 * one at a time.
 */
package dk.prirevel.danalock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dk.prirevel.danalock.keys.models.PLCIR;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class KeyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Lazily created shared instance; the private constructor forces all callers through
     * getInstance.
     */
    private static KeyDatabaseHelper mInstance;
    /**
     * Raising this number makes onUpgrade drop the key table, which erases every stored key on
     * existing installs.
     */
    private static final int    DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "KeyDB";

    private KeyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static KeyDatabaseHelper getInstance(Context c) {
        if (mInstance == null) {
            // The application context is stored instead of the caller's context, so the singleton
            // does not keep an Activity alive.
            mInstance = new KeyDatabaseHelper(c.getApplicationContext());
        }
        return mInstance;
    }

    //this method is only called once
    //increase the database version to make it run again
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite uses CHAR(n) only for text affinity and does not enforce the length, so longer
        // values are stored unchanged.
        String CREATE_PLCIR_TABLE = "CREATE TABLE " + DatabaseContract.PLCIRTable.TABLE_NAME + " ( " +
                DatabaseContract.PLCIRTable.KEY_MAC              + " CHAR(17) PRIMARY KEY, "  +
                DatabaseContract.PLCIRTable.KEY_ALIAS            + " TEXT, "                  +
                DatabaseContract.PLCIRTable.KEY_ADVERTISEMENT_DATA + " TEXT, "                  +
                DatabaseContract.PLCIRTable.KEY_PLEK             + " CHAR(24), "              +
                DatabaseContract.PLCIRTable.KEY_PAYLOAD          + " CHAR(64), "               +
                DatabaseContract.PLCIRTable.KEY_DOMAIN           + " TEXT, "                  +
                DatabaseContract.PLCIRTable.KEY_END              + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_CAN_SHARE        + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_CAN_DELETE       + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_CAN_REMOTE       + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_EXTERNAL_TYPE    + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_PERMISSIONS      + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_MCU_FW           + " CHAR(40), "              +
                DatabaseContract.PLCIRTable.KEY_LOCKSTATE        + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_START            + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_DESIGNID         + " INTEGER, "               +
                DatabaseContract.PLCIRTable.KEY_ADVERTISINGKEY   + " TEXT, "                  +
                DatabaseContract.PLCIRTable.KEY_PAYLOAD_SIZE     + " INTEGER,"                +
                DatabaseContract.PLCIRTable.KEY_LINK_INTERVAL    + " INTEGER,"                +
                DatabaseContract.PLCIRTable.KEY_LINK_DAILY_START + " TEXT,"                   +
                DatabaseContract.PLCIRTable.KEY_LINK_DAILY_END   + " TEXT,"                   +
                DatabaseContract.PLCIRTable.KEY_LINK_TIMEZONE    + " INTEGER,"                +
                DatabaseContract.PLCIRTable.KEY_LINK_START       + " INTEGER,"                +
                DatabaseContract.PLCIRTable.KEY_LINK_END         + " INTEGER,"                +
                DatabaseContract.PLCIRTable.KEY_LINK_WEEKS       + " TEXT,"                   +
                DatabaseContract.PLCIRTable.KEY_LINK_WEEKDAYS    + " TEXT,"                   +
                DatabaseContract.PLCIRTable.KEY_DATA_NEST        + " TEXT,"                   +
                DatabaseContract.PLCIRTable.KEY_DATA_HARMONY     + " TEXT)";

        db.execSQL(CREATE_PLCIR_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: all stored keys are lost and the table is rebuilt with the
        // current schema.
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.PLCIRTable.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns null for a null MAC or when no row matches. Because mac is the primary key, at most
     * one row can match.
     */
    public synchronized PLCIR getKey(String mac) {
        PLCIR retlock = null;
        //protect during test NPE CRASH
        if (mac != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(DatabaseContract.PLCIRTable.TABLE_NAME, DatabaseContract.PLCIRTableCOLUMNS, " mac = ?",
                    new String[]{mac}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retlock = createPLCIRFromCursor(cursor);
                    cursor.close();
                }
            }
        }
        return retlock;
    }

    /**
     * Builds a key from the cursor's current row by column name, so it depends on the cursor
     * having been produced with PLCIRTableCOLUMNS.
     */
    private synchronized PLCIR createPLCIRFromCursor(Cursor cursor) {
        PLCIR key = new PLCIR();
        key.setMac(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_MAC)));
        key.setAlias(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_ALIAS)));
        // The stored text is turned back into bytes with ISO-8859-1, reversing advData2String.
        key.setAdvertisementData(string2advDataArray(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_ADVERTISEMENT_DATA))));
        key.setPLEK(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_PLEK)));
        key.setPayload(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_PAYLOAD)));
        key.setDomain(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_DOMAIN)));
        key.setEnd(cursor.getLong(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_END)));
        key.setCan_share(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_CAN_SHARE)));
        key.setCan_delete(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_CAN_DELETE)));
        key.setCan_remote(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_CAN_REMOTE)));
        key.setExternal_type(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_EXTERNAL_TYPE)));
        key.setPermissions(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_PERMISSIONS)));
        key.setMcu(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_MCU_FW)));
        key.setLockState(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LOCKSTATE)));
        key.setStart(cursor.getLong(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_START)));
        key.setDesignid(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_DESIGNID)));
        key.setAdvertisingkey(cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_ADVERTISINGKEY)));
        key.setPayload_size(cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_PAYLOAD_SIZE)));
        // getColumnIndex returns -1 for a column missing from the projection. Both callers query
        // with PLCIRTableCOLUMNS, which includes this column, so the link and data fields are read
        // for every row.
        if(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_INTERVAL) != -1) {
            PLCIR.Link l = key.getLink();
            // Numeric columns are read as int and turned into strings by concatenation, so a
            // stored interval of 7 becomes "7".
            l.interval   = "" + cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_INTERVAL));
            l.dailystart = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_DAILY_START));
            l.dailyend   = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_DAILY_END));
            // The timezone column is INTEGER but is read as text, so a stored 60 comes back as
            // "60".
            l.timezone   = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_TIMEZONE));
            l.start      = "" + cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_START));
            l.end        = "" + cursor.getInt(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_END));
            l.weeks      = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_WEEKS));
            l.weekdays   = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_LINK_WEEKDAYS));

            PLCIR.HCData data = key.getData();
            // Read back from the "structure_name:N&structure_id:I" and "latch:L&unlatch:U" forms that getValues stores.
            String t = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_DATA_NEST));
            // Example: for "structure_name:Home&structure_id:42" the separator is at index 19, so
            // the name is characters 15 to 18, "Home", and the id starts at 19 + 14 = 33, giving
            // "42". A null value, or one without the separator such as the empty string written
            // when nest is null, sets both fields to null. The leading prefix is skipped by its
            // length and is not checked.
            int i = t == null ? -1 : t.indexOf("&structure_id:");
            data.nest.structure_name = i < 0 ? null : t.substring("structure_name:".length(), i);
            data.nest.structure_id = i < 0 ? null : t.substring(i + "&structure_id:".length());

            t = cursor.getString(cursor.getColumnIndex(DatabaseContract.PLCIRTable.KEY_DATA_HARMONY));
            i = t == null ? -1 : t.indexOf("&unlatch:");
            // Same split for the second column: "latch:A&unlatch:B" finds the separator at 7,
            // which gives latch "A" from characters 6 to 6 and unlatch "B" from index 7 + 9 = 16.
            data.harmony.latch = i < 0 ? null : t.substring("latch:".length(), i);
            data.harmony.unlatch = i < 0 ? null : t.substring(i + "&unlatch:".length());

            // Writes the filled data object back into the key.
            key.setData(data);
        }
        return key;
    }

    /**
     * Saves one key and closes the database afterwards. saveKeys handles a batch and opens the
     * connection only once.
     */
    public synchronized void saveKey(PLCIR key) {
        //Todo: look at methods on datebase and find one that can replace

        SQLiteDatabase db = getWritableDatabase();
        saveKeyWithoutClosing(key, db);
        db.close();
    }

    /**
     * Upsert shared by saveKey and saveKeys; the caller owns the open database and closes it.
     * isKey queries through the same helper, so it sees rows inserted earlier in the same batch.
     */
    private synchronized void saveKeyWithoutClosing(PLCIR key, SQLiteDatabase db) {
        //Todo: look at methods on datebase and find one that can replace

        ContentValues values = getValues(key);
        if (isKey(key.getMac())) {
            db.update(
                    DatabaseContract.PLCIRTable.TABLE_NAME, values,
                    DatabaseContract.PLCIRTable.KEY_MAC + " = ? ",
                    new String[] { key.getMac() }
            );
        } else {
            // Reached only when isKey found no row for this MAC.
            db.insert(DatabaseContract.PLCIRTable.TABLE_NAME, null, values);
        }
    }

    /**
     * Saves each key in list order over one connection. No transaction wraps the loop, so each row
     * is written on its own. If the list holds the same MAC twice, the first is inserted and the
     * second updates it. An empty list just opens and closes the database.
     */
    public synchronized void saveKeys(List<PLCIR> keyList){
        SQLiteDatabase db = getWritableDatabase();
        for(PLCIR p: keyList){
            saveKeyWithoutClosing(p, db);
        }
        db.close();
    }

    /**
     * Maps every key field to its column. Link values are put as strings even into INTEGER
     * columns, and SQLite's type affinity stores numeric text such as "7" as the integer 7.
     */
    private synchronized ContentValues getValues(PLCIR key) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.PLCIRTable.KEY_MAC              , key.getMac());
        values.put(DatabaseContract.PLCIRTable.KEY_ALIAS            , key.getAlias());
        values.put(DatabaseContract.PLCIRTable.KEY_ADVERTISEMENT_DATA, advData2String(key));
        values.put(DatabaseContract.PLCIRTable.KEY_PLEK             , key.getPLEK());
        values.put(DatabaseContract.PLCIRTable.KEY_PAYLOAD          , key.getPayload());
        values.put(DatabaseContract.PLCIRTable.KEY_DOMAIN           , key.getDomain());
        values.put(DatabaseContract.PLCIRTable.KEY_END              , key.getEnd());
        values.put(DatabaseContract.PLCIRTable.KEY_CAN_SHARE        , key.getCan_share());
        values.put(DatabaseContract.PLCIRTable.KEY_CAN_DELETE       , key.getCan_delete());
        values.put(DatabaseContract.PLCIRTable.KEY_CAN_REMOTE       , key.getCan_remote());
        values.put(DatabaseContract.PLCIRTable.KEY_EXTERNAL_TYPE    , key.getExternal_type());
        values.put(DatabaseContract.PLCIRTable.KEY_PERMISSIONS      , key.getPermissions());
        values.put(DatabaseContract.PLCIRTable.KEY_MCU_FW           , key.getMcu());
        values.put(DatabaseContract.PLCIRTable.KEY_LOCKSTATE        , key.getLockState());
        values.put(DatabaseContract.PLCIRTable.KEY_START            , key.getStart());
        values.put(DatabaseContract.PLCIRTable.KEY_DESIGNID         , key.getDesignid());
        values.put(DatabaseContract.PLCIRTable.KEY_ADVERTISINGKEY   , key.getAdvertisingkey());
        values.put(DatabaseContract.PLCIRTable.KEY_PAYLOAD_SIZE     , key.getPayload_size());
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_INTERVAL    , key.getLink().interval);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_DAILY_START , key.getLink().dailystart);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_DAILY_END   , key.getLink().dailyend);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_TIMEZONE    , key.getLink().timezone);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_START       , key.getLink().start);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_END         , key.getLink().end);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_WEEKS       , key.getLink().weeks);
        values.put(DatabaseContract.PLCIRTable.KEY_LINK_WEEKDAYS    , key.getLink().weekdays);
        // A missing nest or harmony object is stored as an empty string, which
        // createPLCIRFromCursor reads back as null fields.
        values.put(DatabaseContract.PLCIRTable.KEY_DATA_NEST        , key.getData().nest != null ? key.getData().nest.toString() : "");
        values.put(DatabaseContract.PLCIRTable.KEY_DATA_HARMONY     , key.getData().harmony != null ? key.getData().harmony.toString(): "");
        return values;
    }

    /**
     * ISO-8859-1 maps each byte value from 0 to 255 to exactly one character, so
     * string2advDataArray can restore the same bytes. A null key or null advertisement data gives
     * an empty string.
     */
    private synchronized String advData2String(PLCIR key) {
        try {
            if(key != null && key.getAdvertisementData() != null){
                return new String(key.getAdvertisementData(), "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reverses advData2String. ISO-8859-1 is one of the charsets every Java platform must support,
     * so the catch does not run in practice.
     */
    private synchronized byte[] string2advDataArray(String string) {
        byte[] buff = null;
        try {
            buff = string.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buff;
    }

    /**
     * Returns true when any row has this MAC. The result is boxed to Boolean but is never null.
     */
    public synchronized Boolean isKey(String mac) {
        boolean retVal = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.PLCIRTable.TABLE_NAME, DatabaseContract.PLCIRTableCOLUMNS ,
                " mac = ?", new String[] { mac }, null, null, null,
                null);
        if (cursor != null) {
            if(cursor.getCount() > 0){
                retVal = true;
            }

        }
        cursor.close();
        return retVal;
    }

    /**
     * Reads every row into a new key object in cursor order; an empty table gives an empty list.
     */
    public synchronized List<PLCIR> getAllKeys() {
        List<PLCIR> retLS = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(DatabaseContract.PLCIRTable.TABLE_NAME, DatabaseContract.PLCIRTableCOLUMNS,
                null, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                retLS.add(createPLCIRFromCursor(c));

            } while (c.moveToNext());
        }
        c.close();
        return retLS;
    }

    /**
     * Deletes every key stored in the local database.
     */
    public synchronized void deleteAllLocalKeys() {
        // Loads all keys first, then deletes them one at a time by MAC. The nested getAllKeys call
        // re-enters this instance's lock, which Java allows.
        SQLiteDatabase db = this.getWritableDatabase();
        for (PLCIR p: this.getAllKeys()) {
            db.delete(DatabaseContract.PLCIRTable.TABLE_NAME,
                    DatabaseContract.PLCIRTable.KEY_MAC+ " = ?", new String[] { p.getMac() });

        }
        db.close();
    }
}
