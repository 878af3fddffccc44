package dk.prirevel.danalock.mwm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for lock log entries. Each row keeps the lock MAC, the entry as JSON text and a
 * timestamp.
 */
public class MySQLiteLogHelper extends SQLiteOpenHelper{
	// Log entries
	private static final String TABLE_LOGENTRIES = "log_entries";
	private static final String LOG_ENTRY_ID = "log_id";
	private static final String LOG_JSON_ENTRY = "json_log_entry";
	private static final String LOG_TIMESTAMP = "time";
	private static final String LOG_MAC = "mac";

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "LogDB";

	/** Column names */
	private final static String[] COLUMNS = new String[]{LOG_ENTRY_ID, LOG_MAC, LOG_JSON_ENTRY, LOG_TIMESTAMP};
	/**
	 * Constructor
	 * @param context
	 */
	public MySQLiteLogHelper(Context context){
		// Raising DATABASE_VERSION makes onUpgrade drop and recreate the table, so every stored
		// entry is lost.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQL statement to create log table
		String CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_LOGENTRIES + " ( "+
				LOG_ENTRY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
				LOG_MAC + " CHAR(17), "+
				LOG_JSON_ENTRY + " TEXT, "+
				LOG_TIMESTAMP + " INTEGER UNSIGNED KEY)";

		db.execSQL(CREATE_LOG_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGENTRIES);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Adds a entry to the log
	 * @param logentry
	 */
	public void addLogEntry(int id, long timestamp,String mac, String logentry){
		// log_id is assigned by AUTOINCREMENT, so no id is put into the row.
		ContentValues values = new ContentValues();
		values.put(LOG_MAC, mac);
		values.put(LOG_JSON_ENTRY, logentry);
		values.put(LOG_TIMESTAMP, timestamp);

		// insert
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_LOGENTRIES, // table
				null, //nullColumnHack
				values);
		db.close();
	}

	/**
	 * Returns a list containing all events posted after the timestamp
	 * @param ts
	 * @return
	 */
	public List<LogEntry> getAllLogEntries(long ts){
		List<LogEntry> retls = new ArrayList<LogEntry>();

		// Database
		SQLiteDatabase db = this.getReadableDatabase();

		// The filter is strict: an entry stamped exactly ts is left out. With no order by, rows
		// come back in whatever order SQLite returns them.
		Cursor c = db.query(
				TABLE_LOGENTRIES, // table
				COLUMNS, // column names
				" "+LOG_TIMESTAMP + " > ?", //selections
				new String[]{Long.toString(ts)} , // selection arguments
				null, // group by
				null, // having
				null, // order by
				null); // limit

		// Go over each row
		if (c != null && c.moveToFirst()) {
			do {
				// The indices follow COLUMNS: 1 is mac, 2 is json and 3 is time. Reordering
				// COLUMNS changes what these reads return.
				LogEntry newEntry = new LogEntry(c.getInt(0), c.getLong(3), c.getString(1), c.getString(2));

				retls.add(newEntry);
			} while (c.moveToNext());
		}

		// Close the database
		db.close();
		c.close();

		return retls;
	}

	/**
	 * Clears the entries up to lastId; those stored later stay.
	 */
	public void clearLog(int lastId){
		SQLiteDatabase db = this.getWritableDatabase();

		// AUTOINCREMENT keeps counting from the highest id already used, so later entries have
		// higher ids.
		db.delete(TABLE_LOGENTRIES, // table
				LOG_ENTRY_ID + " <= ?", // selections
				new String[]{Integer.toString(lastId)}); //selections args

		db.close();
	}

	public class LogEntry{
		private int id;
		private long timestamp;
		private String mac;
		private String logentry;

		public LogEntry(int id, long timestamp, String mac, String logentry){
			this.id = id;
			this.timestamp = timestamp;
			this.mac = mac;
			this.logentry = logentry ;
		}

		public int getId() {
			return id;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getMac() {
			return mac;
		}

		public String getLogentry() {
			return logentry;
		}

		@Override
		public String toString(){
			return "time: "+timestamp+", json: "+logentry;
		}
	}
}
