/*
 * Stores services in a single SQLite table through SQLiteOpenHelper, and each method opens the
 * database, runs one statement and closes it again. The column order id, name, kind, ident, psw1,
 * psw2, hint is fixed by onCreate, and getAllServices reads the columns back by that index. Main
 * and Launcher each create their own instance on the application context.
 */
package soltalio.com.multipasspro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class ServiceDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number runs onUpgrade on existing installs, which drops the table and every
     * stored service.
     */
    private static final int    DATABASE_VERSION = 2;
    private static final String DATABASE_NAME    = "MultiPass";
    private static final String TABLE_SERVICES   = "services";

    private static final String KEY_ID    = "id";
    private static final String KEY_NAME  = "name";
    private static final String KEY_KIND  = "kind";
    private static final String KEY_IDENT = "ident";
    private static final String KEY_PSW1  = "psw1";
    private static final String KEY_PSW2  = "psw2";
    private static final String KEY_HINT  = "hint";

    ServiceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // ---------------------------------------------------------------------------------------------
    public void onCreate(SQLiteDatabase db) {

        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row for a new one.
        String CREATE_SERVICES_TABLE = "CREATE TABLE " + TABLE_SERVICES + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT," + KEY_KIND + " TEXT,"
                + KEY_IDENT + " TEXT," + KEY_PSW1 + " TEXT,"
                + KEY_PSW2 + " TEXT,"
                + KEY_HINT + " TEXT" + ")";
        db.execSQL(CREATE_SERVICES_TABLE);
    }

    // ---------------------------------------------------------------------------------------------
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops the whole table whatever the old and new versions are, then rebuilds it empty.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SERVICES));
        onCreate(db);
    }

    // ---------------------------------------------------------------------------------------------
    long insertService(Service service) {

        // id is left out, so SQLite assigns it. SQLiteDatabase.insert returns that row id, or -1
        // if the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, service.getName());
        values.put(KEY_KIND, service.getKind());
        values.put(KEY_IDENT, service.getIdent());
        values.put(KEY_PSW1, service.getPsw1());
        values.put(KEY_PSW2, service.getPsw2());
        values.put(KEY_HINT, service.getHint());
        // Now insert the row
        long rowId = db.insert(TABLE_SERVICES, null, values);
        db.close();
        return rowId;
    }

    // ---------------------------------------------------------------------------------------------
    List<Service> getAllServices() {

        List<Service> services = new ArrayList<>();
        // Reads every row in one query.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SERVICES, null);
        // Iterating through all the rows and adding to the list
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by index, matching the order in onCreate; the id comes back as
                // text and is parsed to an int.
                services.add(new Service(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor
                        .getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
            } while (cursor.moveToNext());
        }

        // Return service list
        cursor.close();
        db.close();
        return services;
    }

    // ---------------------------------------------------------------------------------------------
    int countServices() {

        SQLiteDatabase db = this.getReadableDatabase();
        // Counts by fetching every row and taking the cursor's row count.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SERVICES, null);
        int count = cursor.getCount();
        db.close();
        cursor.close();
        return count;
    }


    // ---------------------------------------------------------------------------------------------
    void deleteService(Service service) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes only the row whose id matches, with the id passed as a bound argument.
        db.delete(TABLE_SERVICES, KEY_ID + "=?",
                new String[]{String.valueOf(service.getId())});
        db.close();
    }

    // ---------------------------------------------------------------------------------------------
    void updateService(Service service) {

        // Writes every column, including name and kind, which never change.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, service.getName());
        values.put(KEY_KIND, service.getKind());
        values.put(KEY_IDENT, service.getIdent());
        values.put(KEY_PSW1, service.getPsw1());
        values.put(KEY_PSW2, service.getPsw2());
        values.put(KEY_HINT, service.getHint());

        // updating row
        db.update(TABLE_SERVICES, values, String.format("%s=?", KEY_ID), new String[]{String.valueOf(service.getId())});
        // The row is matched by id; if no row matches, nothing changes.
        db.close();
    }

    // ---------------------------------------------------------------------------------------------
    void clearServices() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Dropping and recreating the table leaves an empty one with the same columns.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SERVICES));
        onCreate(db);
        db.close();
    }

}
