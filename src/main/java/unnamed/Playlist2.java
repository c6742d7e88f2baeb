package unnamed;

/**
 * One row of mPlaylistTable: a playlist the user made. playlistId is the app's own id (the one
 * joinTable uses), not the auto id. The image is "" while the playlist has no cover.
 */
public class Playlist2 {
    private int autoId;
    private int playlistId;
    private String name;
    private String image = "";
    private int countVideo;

    public Playlist2() {
    }

    public Playlist2(int playlistId, String name, String image, int countVideo) {
        this.playlistId = playlistId;
        this.name = name;
        this.image = image;
        this.countVideo = countVideo;
    }

    public void setAutoId(int autoId) {
        this.autoId = autoId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getCountVideo() {
        return countVideo;
    }

    public void setCountVideo(int countVideo) {
        this.countVideo = countVideo;
    }
}
