package dk.prirevel.danalock.gcmmessages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dk.prirevel.danalock.keys.models.Advertisment;
import dk.prirevel.danalock.utils.NotificationsHandler;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of advertisements keyed by token, with the JSON payload kept as text. Each static
 * helper below opens its own instance of this helper.
 */
public class AdvertismentHandler extends SQLiteOpenHelper {


    public static final int ADVERTISMENT_NOTIFICATION_ID = 4242;
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "AdvertismentDB";
    private static final String TABLE_ADVERTISEMENTS = "advertisements";
    /**
     * Column order matters: the readers take index 0 as the id and index 1 as the JSON.
     */
    private final String[] COLUMNS = {ID, JSONSTRING};
    private static final String ID = "advertisement_id";
    private static final String JSONSTRING = "advertisement_json_string";

    private Context context;

    public AdvertismentHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // In GCMIntentService instance i had to put in application context, for this to work ...
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_ADVERTISEMENTS_TABLE = "CREATE TABLE " +
                TABLE_ADVERTISEMENTS + " ( " +
                ID + " TEXT PRIMARY KEY, " +
                JSONSTRING + " TEXT)";
        db.execSQL(CREATE_ADVERTISEMENTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and every stored advertisement. Rows are not
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADVERTISEMENTS);
        this.onCreate(db);
    }

    /**
     * Used to get all pending advertisments
     */
    public static ArrayList<Advertisment> getPendingAdvertisments(Context ctx) {
        return new AdvertismentHandler(ctx).getAllAdvertisments();
    }

    /**
     * Removes the given advertisment from the db.
     */
    public static void removeAdvertisment(Advertisment ad, PresentAdvertismentsActivity activity) {
        new AdvertismentHandler(activity).removeAdvert(ad);
    }


    /**
     * Handles Advertisments comming from GCM Message.
     * <p/>
     * Start by doing a notification..
     */
    public void handleAdvertisments(List<Advertisment> advs) {
        PCDebug.d("AdvertsHandler, Handling advertisments");
        // An empty list posts no notification and leaves the stored advertisements untouched.
        if (advs.size() > 0) {
            Advertisment advertisment = advs.get(0);
            // The notification shows only the first advertisement, together with the total count.
            NotificationsHandler.produceNotificationForChoiceMaking(context, advertisment, advs.size());
            //Persist them all in db.
            persistAllAdvertisments(advs);
        }
    }

    /**
     * Deletes old advertisments and persists the newly given.
     */
    private void persistAllAdvertisments(List<Advertisment> newAdvertizements) {
        // This replaces the stored set: advertisements missing from the new list are deleted.
        removeAllAdvertisment();
        for (Advertisment adv : newAdvertizements) {
            addAdvertisment(adv);
        }
    }

    /**
     * Deletes all advertisments from db.
     */
    private void removeAllAdvertisment() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ADVERTISEMENTS, null, null);
        db.close();
    }


    /**
     * Persists a single advertisment.
     */
    private void addAdvertisment(Advertisment adv) {

        PCDebug.d("advert to persist: " + adv);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        String token = adv.getToken();
        // If the same token appears twice in one list, only the first is stored.
        Advertisment ad = getAdvertisment(token);

        //Insert only if pk is not in DB.
        if (ad == null) {
            values.put(ID, token);
            values.put(JSONSTRING, adv.getJSON());
            db.insert(TABLE_ADVERTISEMENTS, null, values);
            db.close();
        }
    }

    private Advertisment getAdvertisment(String id) {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // 2. build query
        Cursor cursor =
                db.query(TABLE_ADVERTISEMENTS, // a. table
                        COLUMNS, // b. column names
                        ID + " = ?", // c. selections
                        new String[]{"" + id}, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit
        // 3. if we got results get the first one
        Advertisment adv = null;
        if (cursor != null && cursor.moveToFirst()) {
            // Built in COLUMNS order, as (token, JSON).
            adv = new Advertisment(cursor.getString(0), cursor.getString(1));
            db.close();
        }
        return adv;
    }

    public boolean appIsSubscribingToServerAdvertisments() {
        // Always true.
        return true;
    }


    /**
     * Deletes the given advertisment from the db if it is stored there.
     */
    private void removeAdvert(final Advertisment advert) {

        Advertisment stored = getAdvertisment(advert.getToken());
        if (stored != null && stored.getToken().equals(advert.getToken())) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // Deletes by primary key, so at most one row is removed.
                db.delete(TABLE_ADVERTISEMENTS, ID + " = ?", new String[]{advert.getToken()});
            } catch (SQLiteException sqle) {
                sqle.printStackTrace();
            }
            db.close();

        } else {
            PCDebug.d("no theyr not the same");
        }

    }

    /**
     * Retrieves all
     */
    private ArrayList<Advertisment> getAllAdvertisments() {

        ArrayList<Advertisment> retls = new ArrayList<>();

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor c = db.query(TABLE_ADVERTISEMENTS, COLUMNS, null, null, null, null, null, null);

        // Go over each row, build advertisment and add it to list
        Advertisment adv;

        //Loop through all entries - fetch all adverts.
        if (c != null && c.moveToFirst()) {
            // do/while because moveToFirst already sits on the first row. An empty table gives an
            // empty list.
            do {
                String id = c.getString(0);
                String advertistxt = c.getString(1);

                adv = new Advertisment(id, advertistxt);

                retls.add(adv);

            } while (c.moveToNext());
        }

        db.close();

        return retls;
    }
}
