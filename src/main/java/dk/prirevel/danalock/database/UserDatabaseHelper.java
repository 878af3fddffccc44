/*
 * Stores the signed-in user's name and password in a one-row SQLite table, through one
 * process-wide instance from getInstance. saveUser XORs the password bytes with a fixed codeword
 * and Base64-encodes the result. getPassword decodes and XORs again with the same codeword, which
 * restores the original bytes. isLoggedin reports whether any row exists, and onUserLogout deletes
 * the row whose name matches getUsername.
 */
package dk.prirevel.danalock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

public class UserDatabaseHelper extends SQLiteOpenHelper {

	//TODO: encode data in table

	private static final int    DATABASE_VERSION = 1;
	private static final String DATABASE_NAME    = "UserDB";
	private static UserDatabaseHelper mInstance;
	/**
	 * Codeword for xor. Saving and reading must use the same bytes, so changing it makes stored
	 * passwords decode to different text.
	 */
	final private String secret = "thisisthesecret";

	private UserDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static UserDatabaseHelper getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new UserDatabaseHelper(c.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String CREATE_USER_TABLE = "CREATE TABLE " + DatabaseContract.UserTable.TABLE_NAME  + " ( " +
				DatabaseContract.UserTable.USER_UNIQUEFIELD + " INTEGER PRIMARY KEY, "     +
				DatabaseContract.UserTable.USER_NAME        + " TEXT, "   +
				DatabaseContract.UserTable.USER_PASS        + " TEXT )";


		db.execSQL(CREATE_USER_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.UserTable.TABLE_NAME);
		onCreate(db);
	}


	/**
	 * Every row is written with unique field 1, which is the primary key. While a user row exists,
	 * a further insert conflicts, insert returns -1 and the stored user stays unchanged.
	 */
	public void saveUser(String username, String password) {

		byte[] temp = xor(password.getBytes(), secret.getBytes());
		// NO_PADDING drops trailing '=' characters; getPassword decodes with the same flag.
		String encodedPass = Base64.encodeToString(temp, Base64.NO_PADDING);
		SQLiteDatabase db = this.getWritableDatabase();

		//Todo: overwrite existing user

		ContentValues values = new ContentValues();
		// Names are stored trimmed and lowercased, so "  User1 " is saved as "user1".
		values.put(DatabaseContract.UserTable.USER_NAME, 	 username.trim().toLowerCase());
		values.put(DatabaseContract.UserTable.USER_PASS,  	 encodedPass);
		values.put(DatabaseContract.UserTable.USER_UNIQUEFIELD, 1);
		db.insert(DatabaseContract.UserTable.TABLE_NAME, null, values);
	}

	/**
	 * Returns the first row's name, or an empty string when no user is stored.
	 */
	public String getUsername() {
		String val = "";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(DatabaseContract.UserTable.TABLE_NAME, DatabaseContract.UserTableColums, null,
				null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				val = cursor.getString(cursor.getColumnIndex(DatabaseContract.UserTable.USER_NAME));
				cursor.close();
			}
		}

		return val;
	}

	public String getPassword() {
		String val = "";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(DatabaseContract.UserTable.TABLE_NAME, DatabaseContract.UserTableColums, null,
				null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String codedPass = cursor.getString(cursor.getColumnIndex(DatabaseContract.UserTable.USER_PASS));
				// Base64-decoding and then XORing with the same codeword undoes saveUser. Both
				// directions use the platform default charset for the string bytes.
				byte[] temp = xor(Base64.decode(codedPass.getBytes(), Base64.NO_PADDING), secret.getBytes());
				cursor.close();
				val = new String(temp);
			}
		}

		return val;
	}

	/**
	 * True when the table holds any row; the stored values are not checked.
	 */
	public boolean isLoggedin() {
		boolean retval = false;
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(DatabaseContract.UserTable.TABLE_NAME, DatabaseContract.UserTableColums, null,
				null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cursor.close();
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Deletes by the currently stored name. With no user stored, getUsername returns an empty
	 * string and no row matches.
	 */
	public void onUserLogout() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DatabaseContract.UserTable.TABLE_NAME,
				DatabaseContract.UserTable.USER_NAME + " = ?",
				new String[] { this.getUsername() });

	}


	/**
	 * XoR encoder/decoder
	 * applying it twice with the same codeword gives back the input
	 *
	 * @param input    Data to encode/decode
	 * @param secret   The secret codeword
	 * @return Encoded/decoded outcome
	 */
	private byte[] xor(final byte[] input, final byte[] secret) {
		// The codeword repeats over the input: a 5-byte input with a 3-byte codeword uses codeword
		// bytes 0, 1, 2, 0, 1. An empty input returns an empty array, and an empty codeword throws
		// before any byte is processed.
		final byte[] output = new byte[input.length];
		if (secret.length == 0) {
			throw new IllegalArgumentException("empty security key");
		}
		int spos = 0;
		for (int pos = 0; pos < input.length; ++pos) {
			output[pos] = (byte) (input[pos] ^ secret[spos]);
			++spos;
			if (spos >= secret.length) {
				spos = 0;
			}
		}
		return output;
	}

}
