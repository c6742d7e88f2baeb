/*
 * Keeps one process-wide SQLite connection to the vData database. It opens the connection lazily
 * through a helper that creates the playlist, playlist-entry and favorite tables when the database
 * is first created. getDatabase must run before the transaction helpers, which do nothing while no
 * open database exists.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
    private static SQLiteDatabase database;
    private static SQLiteOpenHelper openHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "vData",  null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PlaylistTable.createTable(db);
            PlaylistEntryStore.createTable(db);
            FavoriteStore.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so concurrent callers share one open connection. If opening fails, the
     * exception is printed and the old value, null at first, is returned.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            try {
                openHelper = new DatabaseHelper(context);
                database = openHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return database;
    }

    public static void beginTransaction(){
        if (database!= null && database.isOpen()){
            database.beginTransaction();
        }
    }

    /**
     * Marks the transaction started by beginTransaction as successful and then ends it, which
     * commits its writes.
     */
    public static void commitTransaction(){
        if (database!= null && database.isOpen()){
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }
}
