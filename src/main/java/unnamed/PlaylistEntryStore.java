/*
 * Reads and writes joinTable rows through a database handle the caller passes in; createTable
 * builds the table. Entries are matched by the pair of playlist id and video id. The table sets no
 * rule against duplicate pairs, so a caller that wants one entry per pair checks containsEntry
 * before insertEntry.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for joinTable, which links user playlists (by playlistId) to videos (by videoId).
 * The video rows themselves are in FavoriteStore's table.
 */
public class PlaylistEntryStore {
    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase df) {
        // _id grows with each insert, and FavoriteStore orders a playlist's videos by it, so
        // insert order becomes display order.
        String CREATE_TABLE = "Create Table joinTable("
                                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                                        + ",playlistId integer"
                                        + ",videoId text"
                               + ")";

        df.execSQL(CREATE_TABLE);
    }

    public PlaylistEntryStore(SQLiteDatabase database) {
        this.database = database;
    }

    public void insertEntry(PlaylistEntry entry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("playlistId", entry.getPlaylistId());
        contentValues.put("videoId", entry.getVideoId());
        this.database.insert("joinTable", null, contentValues);
    }

    public boolean containsEntry(int playlistId, String videoId) {
        Cursor cursor = this.database.rawQuery("SELECT _id FROM joinTable WHERE playlistId = ? AND videoId = ?",
                new String[]{String.valueOf(playlistId), videoId});
        // Only the row count is used; a null cursor counts as no match.
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count > 0;
    }

    public void deleteEntry(PlaylistEntry entry) {
        // Deletes every row with this pair, so duplicated entries all go in one call.
        this.database.delete("joinTable", "playlistId = ? AND videoId = ?",
                new String[]{String.valueOf(entry.getPlaylistId()), entry.getVideoId()});
    }

    /**
     * Empties one playlist; the playlist row itself stays.
     */
    public void deleteByPlaylistId(int playlistId) {
        this.database.delete("joinTable", "playlistId = ?", new String[]{String.valueOf(playlistId)});
    }
}
