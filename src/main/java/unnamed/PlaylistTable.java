/*
 * Reads and writes the mPlaylistTable SQLite table, which holds one row per playlist: an auto id,
 * a separate playlistId, a name, an image and a video count. Lookups, updates and deletes match
 * rows by playlistId, not by the auto id. The caller supplies an open database, and createTable
 * must have run on it first. Deleting a playlist also removes its rows from joinTable.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlaylistTable {
    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase db) {
        // getAllPlaylists and getPlaylist rely on this column order, reading columns by index 0 to
        // 4. Adding or reordering columns shifts those reads.
        String CREATE_TABLE = "Create Table mPlaylistTable("
                                        + "Id_Auto INTEGER PRIMARY KEY AUTOINCREMENT"
                                        + ",playlistId integer"
                                        + ",Name text"
                                        + ",Image text"
                                        + ",countVideo integer"
                               + ")";

        db.execSQL(CREATE_TABLE);
    }

    public PlaylistTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Removes the playlist row and then its joinTable rows, both by playlistId. Any exception is
     * printed rather than thrown.
     */
    public void deletePlaylist(int playlistId) {
        try {
            this.database.delete("mPlaylistTable", "playlistId = " + playlistId, null);
            this.database.delete("joinTable", "playlistId = " + playlistId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SQLite fills the auto id column, while playlistId is taken from the caller's object as
     * given.
     */
    public long insertPlaylist(Playlist2 playlist2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", playlist2.getName());
        contentValues.put("Image", playlist2.getImage());
        contentValues.put("playlistId", playlist2.getPlaylistId());
        contentValues.put("countVideo", playlist2.getCountVideo());
        // With CONFLICT_IGNORE the call returns -1 when the row is skipped. No unique constraint is
        // declared beyond the auto id.
        return this.database.insertWithOnConflict("mPlaylistTable", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns playlists with the highest playlistId first; for example, stored ids 3, 7, 5 come
     * back as 7, 5, 3. Any exception ends the read silently and the rows read so far are returned.
     * An empty table gives an empty list, never null.
     */
    public ArrayList<Playlist2> getAllPlaylists() {
        ArrayList<Playlist2> playlist2s = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT * FROM mPlaylistTable ORDER BY playlistId DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    Playlist2 playlist2 = new Playlist2();
                    playlist2.setAutoId(cursor.getInt(0));
                    playlist2.setPlaylistId(cursor.getInt(1));
                    playlist2.setName(cursor.getString(2));
                    playlist2.setImage(cursor.getString(3));
                    playlist2.setCountVideo(cursor.getInt(4));
                    playlist2s.add(playlist2);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlist2s;
    }

    /**
     * Matches by playlistId and rewrites the name, image and count, but never the playlistId
     * itself. Returns the number of rows changed, 0 when none match.
     */
    public int updatePlaylist(Playlist2 playlist2) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist2.getName());
        values.put("Image", playlist2.getImage());
        values.put("countVideo", playlist2.getCountVideo());
        return this.database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist2.getPlaylistId())});
    }

    /**
     * The partial updates below are also keyed by playlistId. Each writes only its listed columns,
     * so the other columns keep their stored values.
     */
    public int updateImageAndCount(Playlist2 playlist2) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist2.getImage());
        values.put("countVideo", playlist2.getCountVideo());
        return this.database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist2.getPlaylistId())});
    }

    public int updateImage(Playlist2 playlist2) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist2.getImage());
        return this.database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist2.getPlaylistId())});
    }

    public int updateCount(Playlist2 playlist2) {
        ContentValues values = new ContentValues();
        values.put("countVideo", playlist2.getCountVideo());
        return this.database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist2.getPlaylistId())});
    }

    /**
     * Never returns null. When no row matches, or the read throws, the result is a fresh Playlist2
     * with unset fields, so callers must check a field to detect a miss.
     */
    public Playlist2 getPlaylist(int playlistId) {
        Cursor cursor = null;
        Playlist2 playlist2 = new Playlist2();
        try {
            String selectQuery = "SELECT * FROM mPlaylistTable where playlistId = " + playlistId;
            cursor = this.database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                playlist2.setAutoId(cursor.getInt(0));
                playlist2.setPlaylistId(cursor.getInt(1));
                playlist2.setName(cursor.getString(2));
                playlist2.setImage(cursor.getString(3));
                playlist2.setCountVideo(cursor.getInt(4));
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return playlist2;
    }

    public boolean existsByName(String name) {
        // the name is bound as a parameter so quotes in it cannot alter the query
        String selectQuery = "SELECT * FROM mPlaylistTable where Name = ?";
        Cursor cursor = this.database.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        // True when at least one row has exactly this name, compared case-sensitively under
        // SQLite's default text comparison.
        return count <= 0 ? false : true;
    }

    /**
     * Reads every row only to test whether the table is empty; true when there are one or more
     * playlists.
     */
    public boolean hasPlaylists() {
        String selectQuery = "SELECT * FROM mPlaylistTable";
        Cursor cursor = this.database.rawQuery(selectQuery, null);
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count <= 0 ? false : true;
    }
}
