/*
 * Holds one video's metadata, local cache state, list positions and stream URLs, and flattens them
 * into a Parcel so lists of videos can travel in Intents and Bundles. Every String setter passes
 * its value through text(). The Parcel constructor and writeToParcel must list the fields in the
 * same order and with the same types.
 */
package com.video.floatingtube2.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as the lists, the players and the video table see it. String fields are never null:
 * they start as "" and a null set is kept as "". Duration is in milliseconds, -1 for a live
 * stream. Favorite and history order are -1 while the video is not in that list. The stream URLs
 * and the playlist id travel with the object but are not stored in the database.
 */
public class VideoObject implements Parcelable {

    private String videoId = "";
    private String title = "";
    private String author = "";
    private String thumbnailUrl = "";
    private String maxResThumbnailUrl = "";
    private int duration;
    private long viewCount;
    private String date = "";
    private String filePath = "";
    private int downloadState;
    /**
     * Both orders start at -1 here, so a video built with the no-arg constructor stays outside
     * favorites and history until setFavoriteOrder or setHistoryOrder is called.
     */
    private int favoriteOrder = -1;
    private int historyOrder = -1;
    /**
     * Unlike videoId, this id is an int, and it stays 0 when never set.
     */
    private int playlistId;
    private String highUrl = "";
    private String lowUrl = "";

    public VideoObject() {
    }

    /**
     * The field initialisers run first and are then overwritten, so the -1 defaults come from the
     * sender and not from here. viewCount is the only long, so reading it with readInt would
     * misalign every later field.
     */
    protected VideoObject(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        author = in.readString();
        thumbnailUrl = in.readString();
        maxResThumbnailUrl = in.readString();
        duration = in.readInt();
        viewCount = in.readLong();
        date = in.readString();
        filePath = in.readString();
        downloadState = in.readInt();
        favoriteOrder = in.readInt();
        historyOrder = in.readInt();
        playlistId = in.readInt();
        highUrl = in.readString();
        lowUrl = in.readString();
    }

    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    /**
     * Maps null to "" so the String fields keep their non-null rule; any other value is stored
     * unchanged.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = text(videoId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = text(title);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = text(author);
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = text(thumbnailUrl);
    }

    public String getMaxResThumbnailUrl() {
        return maxResThumbnailUrl;
    }

    public void setMaxResThumbnailUrl(String maxResThumbnailUrl) {
        this.maxResThumbnailUrl = text(maxResThumbnailUrl);
    }

    public int getDuration() {
        return duration;
    }

    /**
     * There is no range check, because a live stream is stored as -1. Callers comparing durations
     * must allow negative values.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getViewCount() {
        return viewCount;
    }

    /**
     * Kept as a long and written with writeLong, so counts above 2,147,483,647 survive the Parcel.
     */
    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = text(date);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = text(filePath);
    }

    /**
     * 1 when a cached copy exists at getFilePath, 0 otherwise.
     */
    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getFavoriteOrder() {
        return favoriteOrder;
    }

    public void setFavoriteOrder(int favoriteOrder) {
        this.favoriteOrder = favoriteOrder;
    }

    public int getHistoryOrder() {
        return historyOrder;
    }

    public void setHistoryOrder(int historyOrder) {
        this.historyOrder = historyOrder;
    }

    /**
     * The local playlist the video was listed from.
     */
    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public String getHighUrl() {
        return highUrl;
    }

    public void setHighUrl(String highUrl) {
        this.highUrl = text(highUrl);
    }

    public String getLowUrl() {
        return lowUrl;
    }

    public void setLowUrl(String lowUrl) {
        this.lowUrl = text(lowUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads. A field added to the
        // class must be added at the same position in both places, or every later read picks up
        // the wrong value.
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbnailUrl);
        dest.writeString(maxResThumbnailUrl);
        dest.writeInt(duration);
        dest.writeLong(viewCount);
        dest.writeString(date);
        dest.writeString(filePath);
        dest.writeInt(downloadState);
        dest.writeInt(favoriteOrder);
        dest.writeInt(historyOrder);
        dest.writeInt(playlistId);
        dest.writeString(highUrl);
        dest.writeString(lowUrl);
    }
}
