package unnamed;

/**
 * One joinTable row: a video that belongs to a user playlist.
 */
public class PlaylistEntry {
    private int playlistId;
    private String videoId;

    public PlaylistEntry(int playlistId, String videoId) {
        this.playlistId = playlistId;
        this.videoId = videoId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public String getVideoId() {
        return videoId;
    }
}
