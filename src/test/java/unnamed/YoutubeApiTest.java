/*
 * Runs YoutubeApi, DurationFormatter, AppUtils and HttpHelper against the ReplacementServer's
 * data. It covers playlist, channel and related-video lookups, ISO 8601 durations turned into
 * milliseconds and clock text, stream URLs loaded through the fallback page, and empty text from
 * failed requests. setUp stores the config's key through freshApp and reads it back with ApiKeys,
 * so each call uses the key the server accepts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.video.floatingtube2.TestSupport;
import com.video.floatingtube2.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class YoutubeApiTest {

    private Context c;
    private YoutubeApi api;
    private String key;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        c = TestSupport.context();
        api = new YoutubeApi(c);
        key = ApiKeys.getApiKey(c);
    }

    @Test
    public void playlistsChannelsAndRelated() {
        assertEquals(Arrays.asList("mus04PcHyGc", "mus05FRl1SP", "mus06nXNYvM", "mus07IHa_2o"),
                DataLayerTest.ids(api.getPlaylistVideos("PLmusicMood02", key)));

        ArrayList<PlaylistInfo> lists = api.searchChannelPlaylists("UCEgdi0XIXXZ-qJOFPf4JSKw", key);
        assertEquals(Arrays.asList("Season Highlights", "Endurance Sports"),
                Arrays.asList(lists.get(0).getTitle(), lists.get(1).getTitle()));
        assertEquals(Arrays.asList(10, 4), Arrays.asList(lists.get(0).getItemCount(), lists.get(1).getItemCount()));
        // This channel lookup takes no key.
        ArrayList<PlaylistInfo> sections = api.getChannelPlaylists("UCYfdidRxbB8Qhf0Nx7ioOYw");
        assertEquals(Arrays.asList("Today in the News", "Explained"),
                Arrays.asList(sections.get(0).getTitle(), sections.get(1).getTitle()));

        // The nine related videos leave out the source video and all share its id prefix.
        List<String> related = DataLayerTest.ids(api.searchRelatedVideos(key, "spo01TMuDJa"));
        assertEquals(9, related.size());
        assertFalse(related.contains("spo01TMuDJa"));
        for (String id : related) {
            assertTrue(id, id.startsWith("spo"));
        }
    }

    @Test
    public void durationsFromIsoTextToClockText() {
        ArrayList<VideoObject> asked = new ArrayList<VideoObject>();
        for (String id : new String[]{"gam06sTQCBN", "fil01pfEnbt", "mus01pTyGJM", "liv01y-UcU3"}) {
            VideoObject v = new VideoObject();
            v.setVideoId(id);
            asked.add(v);
        }
        List<String> clock = new ArrayList<String>();
        for (VideoObject v : api.fetchVideoDetails(asked)) {
            clock.add(v.getDuration() + " " + DurationFormatter.format(v.getDuration()));
        }
        // Traced: 7500000 ms is 2 h 5 min and prints as "2:05:00", while 120000 ms, under an hour,
        // prints as "02:00". The -1 duration prints as "00:00".
        assertEquals(Arrays.asList("7500000 2:05:00", "3630000 1:00:30", "120000 02:00", "-1 00:00"), clock);
        // PT45S is 45 s, which gives 45 × 1000 ms.
        assertEquals(45000, YoutubeApi.parseDuration("PT45S"));
    }

    @Test
    public void streamsThroughTheFallbackPage() {
        // Stores the separator that the splash would have saved from the config, before streams
        // are loaded.
        new AppSettings(c).setSeparatorYT(ReplacementServer.KEYWORD);
        VideoObject v = new VideoObject();
        v.setVideoId("mus01pTyGJM");
        assertTrue(AppUtils.loadVideoFromApi(c, v));
        assertTrue(v.getHighUrl(), v.getHighUrl().contains("mus01pTyGJM.mp4?signature"));
        assertTrue(v.getLowUrl(), v.getLowUrl().contains("mus01pTyGJM_sd.mp4?signature"));

        // An unknown id makes the load return false.
        v.setVideoId("unknownVideo");
        assertFalse(AppUtils.loadVideoFromApi(c, v));
    }

    @Test
    public void failedRequestsGiveEmptyText() {
        assertTrue(HttpHelper.get(ApiConfig.CONFIG_URL + c.getPackageName()).contains(ReplacementServer.KEYWORD));
        // An unknown package, an unknown video page, an empty POST and a malformed URL each return
        // "" rather than throwing.
        assertEquals("", HttpHelper.get(ApiConfig.CONFIG_URL + "unknown.package"));
        assertEquals("", HttpHelper.get(ApiConfig.videoPageUrl + "unknownVideo"));
        assertEquals("", HttpHelper.post(ApiConfig.fallbackStreamServiceUrl, new ArrayList<org.apache.http.NameValuePair>()));
        assertEquals("", HttpHelper.get("not a url"));
    }
}
