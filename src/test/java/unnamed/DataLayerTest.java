/*
 * Tests the storage and threading under the screens: favourites added through PlaylistDialogs and
 * read back from FavoriteStore, a VideoObject's round trip through a Parcel, and BackgroundTask's
 * delivery of results. freshApp clears the static database connection before each test, as a new
 * process would, so favourites do not carry over between tests. ids() reduces a video list to its
 * ids in order, and YoutubeApiTest uses it as well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.video.floatingtube2.TestSupport;
import com.video.floatingtube2.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshApp();
    }

    private static VideoObject video(String id) {
        VideoObject v = new VideoObject();
        v.setVideoId(id);
        v.setTitle("Title " + id);
        // Points the thumbnail under the server's base URL.
        v.setThumbnailUrl(ApiConfig.BASE_URL + "img/" + id + ".png");
        return v;
    }

    static List<String> ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<String>();
        for (VideoObject v : videos) {
            ids.add(v.getVideoId());
        }
        return ids;
    }

    @Test
    public void favouritesAreStoredOnceInTheOrderAdded() {
        android.content.Context c = TestSupport.context();
        PlaylistDialogs.addToFavorite(c, video("b"));
        PlaylistDialogs.addToFavorite(c, video("a"));
        // The second add of "b" is refused with a toast, and the stored order stays the order of
        // first adds.
        PlaylistDialogs.addToFavorite(c, video("b"));
        assertEquals("This video already exists in favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b", "a"), ids(new FavoriteStore(c).getBookmarks()));
    }

    @Test
    public void videoSurvivesAParcel() {
        VideoObject v = video("x");
        v.setAuthor("au");
        v.setMaxResThumbnailUrl("max");
        // Edge values: a negative duration, a view count past the int range (2^40 = 1099511627776)
        // and a null file path.
        v.setDuration(-1);
        v.setViewCount(1L << 40);
        v.setDate("2019-01-01T08:00:00.000Z");
        v.setFilePath(null);
        v.setDownloadState(1);
        v.setFavoriteOrder(3);
        v.setHistoryOrder(4);
        v.setPlaylistId(5);
        v.setHighUrl("hd");
        v.setLowUrl("sd");
        Parcel p = Parcel.obtain();
        v.writeToParcel(p, 0);
        p.setDataPosition(0);
        VideoObject r = VideoObject.CREATOR.createFromParcel(p);
        // The null file path comes back from the Parcel as an empty string.
        assertEquals(Arrays.asList("x", "Title x", "au", ApiConfig.BASE_URL + "img/x.png", "max", "2019-01-01T08:00:00.000Z", "", "hd", "sd"),
                Arrays.asList(r.getVideoId(), r.getTitle(), r.getAuthor(), r.getThumbnailUrl(), r.getMaxResThumbnailUrl(),
                        r.getDate(), r.getFilePath(), r.getHighUrl(), r.getLowUrl()));
        // The int fields are widened to long so they share one list with the long view count.
        assertEquals(Arrays.asList(-1L, 1L << 40, 1L, 3L, 4L, 5L), Arrays.asList((long) r.getDuration(), r.getViewCount(),
                (long) r.getDownloadState(), (long) r.getFavoriteOrder(), (long) r.getHistoryOrder(), (long) r.getPlaylistId()));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        final boolean[] delivered = new boolean[2];
        BackgroundTask cancelled = new BackgroundTask(null) {
            protected void doInBackground() {
            }

            protected void onPostExecute() {
                delivered[0] = true;
            }
        };
        cancelled.start();
        // Polls for up to 500 × 10 ms = 5 s until the worker has posted its result to the main
        // looper, which Robolectric holds until it is idled.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        // The cancel comes after the result is queued but before it runs, so idling the looper
        // runs the post and nothing is delivered.
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(delivered[0]);

        // A second task checks the threads: its work runs off the main looper and its result is
        // delivered on the main looper.
        new BackgroundTask(null) {
            protected void doInBackground() {
                assertFalse(Looper.myLooper() == Looper.getMainLooper());
            }

            protected void onPostExecute() {
                delivered[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        }.start();
        TestSupport.waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return delivered[1];
            }
        });
    }
}
