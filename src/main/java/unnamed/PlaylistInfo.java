/*
 * Holds one playlist as a plain mutable bean, with a no-argument constructor and a getter and
 * setter per field. The exception is publishedDate, which can be set but has no getter.
 */
package unnamed;

/**
 * A YouTube playlist as the channel and playlist screens list it. Fields stay null until set.
 */
public class PlaylistInfo {
    private String id;
    private String title;
    private String thumbnailUrl;
    private String channelTitle;
    /**
     * Is 0 until setItemCount is called. Nothing here ties it to a real count of videos.
     */
    private int itemCount;
    private String publishedDate;

    public PlaylistInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }
}
