/*
 * Holds one quality level and the stream URL found for it, as built by YoutubeApi.getVideoStreams.
 * Both fields are set only in the constructor and have no setters, and toString prints both.
 */
package unnamed;

public class StreamInfo {

    private YoutubeApi.VideoQuality quality;
    private String streamingUrl;

    public StreamInfo(YoutubeApi.VideoQuality quality, String streamingUrl) {
        super();
        this.quality = quality;
        this.streamingUrl = streamingUrl;
    }

    public YoutubeApi.VideoQuality getQuality() {
        return quality;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    @Override
    public String toString() {
        return "YoutubeVideo [videoQuality=" + quality + ", streamingUrl=" + streamingUrl + "]";
    }

}
