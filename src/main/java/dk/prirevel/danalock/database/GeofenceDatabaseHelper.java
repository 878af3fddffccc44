/*
 * Keeps one geofence position per lock MAC in its own SQLite database. addGeofence works as an
 * upsert, calling hasGeofence to choose between update and insert. getGeofences turns every row
 * into a DLGeofence, and getPosition turns one row into a Location. Unlike the key and user
 * helpers it has a public constructor, so each caller creates its own instance.
 */
package dk.prirevel.danalock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import dk.prirevel.danalock.geofence.DLGeofence;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.ArrayList;
import java.util.List;

public class GeofenceDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Any change to this number runs onUpgrade on existing installs, which drops every stored
	 * geofence.
	 */
	private static final int    DATABASE_VERSION    = 2;
	private static final String DATABASE_NAME       = "GeofenceDB";

	public GeofenceDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}//end constructor

	@Override
	public void onCreate(SQLiteDatabase db) {

		// mac is the primary key, so a lock can have only one stored position.
		String GEOFENCE_CREATE = "CREATE TABLE " + DatabaseContract.GeofenceTable.TABLE_NAME + " ( " +
				DatabaseContract.GeofenceTable.MAC      + " CHAR(17) PRIMARY KEY, "  +
				DatabaseContract.GeofenceTable.LATITUDE + " REAL, "                   +
				DatabaseContract.GeofenceTable.LONGITUDE + " REAL )";
		db.execSQL(GEOFENCE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades keep no data: the table is dropped and recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.GeofenceTable.TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Saves a position and replaces any existing row for the same MAC. The database is closed on
	 * return, so the next operation reopens it.
	 */
	public void addGeofence(DLGeofence g) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseContract.GeofenceTable.MAC        , g.getMac());
		values.put(DatabaseContract.GeofenceTable.LATITUDE   , g.getLatitude());
		values.put(DatabaseContract.GeofenceTable.LONGITUDE  , g.getLongitude());
		// The row check must come before writing, because a second insert for an existing MAC
		// would violate the primary key. hasGeofence opens the database through this same helper.
		if (this.hasGeofence(g.getMac())) {
			this.updateGeofence(values, db, g.getMac());
		} else {
			this.insertGeofence(values, db);
		}
		db.close();
	}

	private void insertGeofence(ContentValues values, SQLiteDatabase db) {
		db.insert(DatabaseContract.GeofenceTable.TABLE_NAME, null, values);
	}


	private void updateGeofence(ContentValues values, SQLiteDatabase db, String key) {
		db.update(DatabaseContract.GeofenceTable.TABLE_NAME, values,
				DatabaseContract.GeofenceTable.MAC + " = ?", new String[] { key });
	}

	/**
	 * Returns true when at least one row has this MAC. The query uses the literal column name,
	 * which must stay equal to GeofenceTable.MAC.
	 */
	public boolean hasGeofence(String mac) {
		boolean retVal = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(DatabaseContract.GeofenceTable.TABLE_NAME, DatabaseContract.GeofenceTableColums ,
				" mac = ?", new String[] { mac }, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				retVal = true;
			}
		}
		cursor.close();
		return retVal;
	}

	/**
	 * Returns every stored geofence in cursor order, or an empty list when the table is empty.
	 */
	public List<DLGeofence> getGeofences() {
		List<DLGeofence> retLS = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(DatabaseContract.GeofenceTable.TABLE_NAME, DatabaseContract.GeofenceTableColums , null, null, null, null, null,
				null);

		if (cursor.moveToFirst()) {
			while ( !cursor.isAfterLast() ) {
				String mac = cursor.getString(cursor.getColumnIndex(DatabaseContract.GeofenceTable.MAC));
				Double latitude  = cursor.getDouble(cursor.getColumnIndex(DatabaseContract.GeofenceTable.LATITUDE));
				Double longitude = cursor.getDouble(cursor.getColumnIndex(DatabaseContract.GeofenceTable.LONGITUDE));
				retLS.add(new DLGeofence(mac, latitude, longitude));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return retLS;
	}

	public void deleteGeofence(String mac) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The two log lines bracket the delete and show whether a row existed before and after it.
		PCDebug.d("has geofence for mac " + mac + "? " + this.hasGeofence(mac));
		db.delete(DatabaseContract.GeofenceTable.TABLE_NAME,
				DatabaseContract.GeofenceTable.MAC+ " = ?", new String[] { mac });
		PCDebug.d("has geofence for mac " + mac + "? " + this.hasGeofence(mac));
		db.close();
	}

	/**
	 * Returns null for a null MAC or when no row matches. Otherwise it reads the first row, which
	 * is the only one because mac is the primary key.
	 */
	public Location getPosition(String mac) {
		Location p = null;
		if (mac != null) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(DatabaseContract.GeofenceTable.TABLE_NAME, new String[]{
							DatabaseContract.GeofenceTable.LATITUDE,
							DatabaseContract.GeofenceTable.LONGITUDE
					},
					" mac = ?", new String[]{mac}, null, null, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				// The Location gets a fixed provider name and only latitude and longitude; time,
				// accuracy and the other fields stay at their defaults.
				p = new Location("bob");
				p.setLatitude(cursor.getDouble(cursor.getColumnIndex(
						DatabaseContract.GeofenceTable.LATITUDE)));
				p.setLongitude(cursor.getDouble(cursor.getColumnIndex(
						DatabaseContract.GeofenceTable.LONGITUDE)));
				cursor.close();
			} else {
				cursor.close();
			}
		}
		return p;

	}
}
