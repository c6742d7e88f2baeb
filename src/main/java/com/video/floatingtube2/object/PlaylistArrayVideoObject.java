/*
 * Carries a playlist's title, its id and its videos across a Parcel, so the whole group can travel
 * in a Bundle. The nested videos are flattened and rebuilt through VideoObject's own Parcelable
 * code.
 */
package com.video.floatingtube2.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One YouTube playlist together with its videos, handed from the loader thread to the screen in a
 * Message bundle.
 */
public class PlaylistArrayVideoObject implements Parcelable {

    private String title;
    private String playlistId;
    private ArrayList<VideoObject> videos;

    public PlaylistArrayVideoObject(String title, String playlistId, ArrayList<VideoObject> videos) {
        this.title = title;
        this.playlistId = playlistId;
        this.videos = videos;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: title, playlist id, then
     * the typed video list. Changing one side without the other shifts every later value.
     */
    protected PlaylistArrayVideoObject(Parcel in) {
        title = in.readString();
        playlistId = in.readString();
        videos = in.createTypedArrayList(VideoObject.CREATOR);
    }

    public static final Creator<PlaylistArrayVideoObject> CREATOR = new Creator<PlaylistArrayVideoObject>() {
        @Override
        public PlaylistArrayVideoObject createFromParcel(Parcel in) {
            return new PlaylistArrayVideoObject(in);
        }

        @Override
        public PlaylistArrayVideoObject[] newArray(int size) {
            return new PlaylistArrayVideoObject[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(playlistId);
        // writeTypedList writes each video with VideoObject.writeToParcel, and
        // createTypedArrayList in the Parcel constructor rebuilds them with VideoObject.CREATOR.
        dest.writeTypedList(videos);
    }
}
