package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * Data access for the video table, one row per video id. A row is a favorite while favoriteOrder
 * is 0 or more, in the history while historyOrder is 0 or more, and cached while downloadState is
 * 1. The stream URLs and the playlist id are not stored.
 */
public class FavoriteStore {
    private final SQLiteDatabase database;

    // Read by index in readVideo; prefixed so the join with joinTable stays unambiguous.
    private static final String COLUMNS = "videoTable.videoId, videoTable.title, videoTable.author,"
            + " videoTable.thumbnailUrl, videoTable.maxResThumbnailUrl, videoTable.date,"
            + " videoTable.duration, videoTable.viewCount, videoTable.filePath,"
            + " videoTable.downloadState, videoTable.favoriteOrder, videoTable.historyOrder";

    public static void createTable(SQLiteDatabase df) {
        String CREATE_TABLE = "Create Table videoTable("
                                        + "videoId TEXT PRIMARY KEY"
                                        + ",title text"
                                        + ",author text"
                                        + ",thumbnailUrl text"
                                        + ",maxResThumbnailUrl text"
                                        + ",date text"
                                        + ",duration integer"
                                        + ",viewCount integer"
                                        + ",filePath text DEFAULT ''"
                                        + ",downloadState integer DEFAULT 0"
                                        + ",favoriteOrder integer DEFAULT -1"
                                        + ",historyOrder integer DEFAULT -1"
                               + ")";

        df.execSQL(CREATE_TABLE);
    }

    public FavoriteStore(Context context) {
        this.database = DatabaseManager.getDatabase(context);
    }

    public boolean exists(String videoId) {
        return count("SELECT videoId FROM videoTable WHERE videoId = ?", videoId) > 0;
    }

    public boolean isFavorite(String videoId) {
        return count("SELECT videoId FROM videoTable WHERE videoId = ? AND favoriteOrder >= 0", videoId) > 0;
    }

    public boolean isCached(String videoId) {
        return count("SELECT videoId FROM videoTable WHERE videoId = ? AND downloadState = 1", videoId) > 0;
    }

    /**
     * The stored row, or null when the id has none.
     */
    public VideoObject getVideo(String videoId) {
        ArrayList<VideoObject> videos = query("SELECT " + COLUMNS + " FROM videoTable WHERE videoId = ?", new String[]{videoId});
        return videos.size() > 0 ? videos.get(0) : null;
    }

    /**
     * Writes every column; a row already stored under the id is left as it is.
     */
    public void insert(VideoObject video) {
        ContentValues values = metadataValues(video);
        values.put("videoId", video.getVideoId());
        values.put("filePath", video.getFilePath());
        values.put("downloadState", video.getDownloadState());
        values.put("favoriteOrder", video.getFavoriteOrder());
        values.put("historyOrder", video.getHistoryOrder());
        this.database.insertWithOnConflict("videoTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Writes every column except favoriteOrder, so saving a copy of a video taken from a list
     * cannot clear its favorite.
     */
    public void update(VideoObject video) {
        ContentValues values = metadataValues(video);
        values.put("filePath", video.getFilePath());
        values.put("downloadState", video.getDownloadState());
        values.put("historyOrder", video.getHistoryOrder());
        this.database.update("videoTable", values, "videoId = ?", new String[]{video.getVideoId()});
    }

    /**
     * Writes favoriteOrder and the video's details, leaving the history order and the cached file
     * as stored.
     */
    public void updateFavorite(VideoObject video) {
        ContentValues values = metadataValues(video);
        values.put("favoriteOrder", video.getFavoriteOrder());
        this.database.update("videoTable", values, "videoId = ?", new String[]{video.getVideoId()});
    }

    /**
     * Favorites in the order they were added.
     */
    public ArrayList<VideoObject> getBookmarks() {
        return query("SELECT " + COLUMNS + " FROM videoTable WHERE favoriteOrder >= 0 ORDER BY favoriteOrder ASC", null);
    }

    /**
     * History, the most recently played first.
     */
    public ArrayList<VideoObject> getHistory() {
        return query("SELECT " + COLUMNS + " FROM videoTable WHERE historyOrder >= 0 ORDER BY historyOrder DESC", null);
    }

    /**
     * The videos of a user playlist in the order they were added, each marked with that playlist
     * id.
     */
    public ArrayList<VideoObject> getVideosByPlaylistId(int playlistId) {
        ArrayList<VideoObject> videos = query("SELECT " + COLUMNS + " FROM joinTable JOIN videoTable"
                + " ON joinTable.videoId = videoTable.videoId WHERE joinTable.playlistId = ?"
                + " ORDER BY joinTable._id ASC", new String[]{String.valueOf(playlistId)});
        for (VideoObject video : videos) {
            video.setPlaylistId(playlistId);
        }
        return videos;
    }

    public ArrayList<VideoObject> getAllVideos() {
        return query("SELECT " + COLUMNS + " FROM videoTable", null);
    }

    private static ContentValues metadataValues(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("title", video.getTitle());
        values.put("author", video.getAuthor());
        values.put("thumbnailUrl", video.getThumbnailUrl());
        values.put("maxResThumbnailUrl", video.getMaxResThumbnailUrl());
        values.put("date", video.getDate());
        values.put("duration", video.getDuration());
        values.put("viewCount", video.getViewCount());
        return values;
    }

    private int count(String selectQuery, String videoId) {
        Cursor cursor = this.database.rawQuery(selectQuery, new String[]{videoId});
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    private ArrayList<VideoObject> query(String selectQuery, String[] args) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(selectQuery, args);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setVideoId(cursor.getString(0));
                    video.setTitle(cursor.getString(1));
                    video.setAuthor(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setMaxResThumbnailUrl(cursor.getString(4));
                    video.setDate(cursor.getString(5));
                    video.setDuration(cursor.getInt(6));
                    video.setViewCount(cursor.getLong(7));
                    video.setFilePath(cursor.getString(8));
                    video.setDownloadState(cursor.getInt(9));
                    video.setFavoriteOrder(cursor.getInt(10));
                    video.setHistoryOrder(cursor.getInt(11));
                    videos.add(video);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }
}
