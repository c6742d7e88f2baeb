/*
 * Robolectric tests of the main screen's tabs, each run against the TestSupport server after
 * freshApp. They cover Popular with its drawer categories and paging, Explore's banner, strip and
 * genre list, the Favourites and History swipes, and tap-to-play intents. rows keeps the timing:
 * it blocks until a list's adapter holds exactly the expected number of matching videos and the
 * RecyclerView has finished layout. It then returns the ids comma-joined, so the tests compare
 * order and content as strings. page, list and rows are also used by MainScreenMenuTest.
 */
package com.video.floatingtube2;

import static com.video.floatingtube2.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.video.floatingtube2.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import unnamed.BookmarkFragment;
import unnamed.FavoriteStore;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.HorizontalVideoAdapter;
import unnamed.TopFragment;
import unnamed.VideoListAdapter2;
import unnamed.VideoPagerAdapter;

/** The main screen's tabs as the app starts it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void popularTabLoadsTheCategoryFollowsTheDrawerAndPages() throws Exception {
        MainActivity main = TestSupport.startApp();
        RecyclerView list = list(page(main, TopFragment.class));
        // no category: every video, the most viewed first (data.txt)
        assertTrue(rows(list, 20, "").startsWith("pop01hKcIhP,"));

        // Drawer item 1 picks Music: the title changes and every one of the 20 reloaded ids must
        // start with mus.
        Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(1);
        assertEquals("Music", main.getTitle().toString());
        rows(list, 20, "mus");

        // Scrolling to the last of the 20 rows asks for the next page; the category then totals
        // 25.
        list.scrollToPosition(19);
        // the music category's 25th video is the one live stream
        assertTrue(rows(list, 25, "").endsWith(",liv02zr1Zto"));
    }

    @Test
    public void exploreTabFillsBannerAndStripAndOpensAGenreChannel() throws Exception {
        MainActivity main = TestSupport.startApp();
        // Switching to Explore through the bottom bar; the banner and strip adapters fill later,
        // hence the wait below.
        main.findViewById(R.id.ll_bottom_genres).performClick();
        View tab = page(main, GenresFragment.class).getView();
        final ViewPager banner = (ViewPager) tab.findViewById(R.id.viewpager);
        final RecyclerView strip = (RecyclerView) tab.findViewById(R.id.card_recycler_view);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return banner.getAdapter().getCount() > 0 && strip.getAdapter().getItemCount() > 0;
            }
        });
        // the banner's playlist page holds all 48 of its videos; the first videos of the banner's
        // and the strip's playlists (data.txt)
        assertEquals(48, banner.getAdapter().getCount());
        assertEquals("new04pZj59f", ((VideoPagerAdapter) banner.getAdapter()).getVideos().get(0).getVideoId());
        assertEquals("pop01hKcIhP", ((HorizontalVideoAdapter) strip.getAdapter()).getVideos().get(0).getVideoId());
        assertEquals("Explore", main.getTitle().toString());

        RecyclerView genres = (RecyclerView) tab.findViewById(R.id.card_recycler_view2);
        // Genre position 1 must start FeaturePlaylistOfChannelActivity with the channel id and
        // name as extras.
        genres.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FeaturePlaylistOfChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("UCEgdi0XIXXZ-qJOFPf4JSKw", next.getStringExtra("channelId"));
        assertEquals("#Sports", next.getStringExtra("channelName"));
    }

    @Test
    public void bannerLoadedWhilePausedScrollsOnlyOnceResumed() throws Exception {
        GoMainActivity splash = TestSupport.runSplash();
        ActivityController<MainActivity> start;
        // the server answers no API call while its lock is held, so the screen pauses first
        synchronized (TestSupport.server()) {
            // The pause happens inside the lock, so the banner's data can only arrive once the
            // screen is already paused.
            start = TestSupport.followStart(splash, MainActivity.class).pause();
        }
        final ViewPager banner = (ViewPager) page(start.get(), GenresFragment.class).getView().findViewById(R.id.viewpager);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return banner.getAdapter().getCount() > 0;
            }
        });
        // While paused, 3.5 s of main-looper time must leave the banner on page 0; after resume
        // the same span must move it to page 1.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(0, banner.getCurrentItem());
        start.resume();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(1, banner.getCurrentItem());
    }

    @Test
    public void tappingAVideoOpensThePlayerOnThatListAndPosition() throws Exception {
        MainActivity main = TestSupport.startApp();
        RecyclerView list = list(page(main, TopFragment.class));
        String shown = rows(list, 20, "");
        // Tapping row 2 must send the whole list as shown plus position 2.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<VideoObject> sent = next.getParcelableArrayListExtra("videoLists");
        assertEquals(shown, ids(sent));
        assertEquals(2, next.getIntExtra("videoPosition", -1));
    }

    @Test
    public void favouriteAndHistoryListTheirVideosAndASwipeRemovesFromThatListOnly() throws Exception {
        FavoriteStore store = new FavoriteStore(TestSupport.context());
        // Favourite orders 0 and 1 list vidA before vidB, while the same history orders list vidB
        // first, as the assertions below show.
        store.insert(video("vidA", 0, 0));
        store.insert(video("vidB", 1, 1));
        MainActivity main = TestSupport.startApp();
        RecyclerView favourites = list(page(main, BookmarkFragment.class));
        RecyclerView history = list(page(main, HistoryFragment.class));
        main.findViewById(R.id.ll_bottom_favorite).performClick();
        assertEquals("vidA,vidB", rows(favourites, 2, ""));
        // Swiping vidA out of Favourites leaves History untouched: the store still returns vidB
        // then vidA there.
        TestSupport.swipe(favourites, 0);
        assertEquals("vidB", rows(favourites, 1, ""));
        assertEquals("vidB,vidA", ids(store.getHistory()));

        main.findViewById(R.id.ll_bottom_history).performClick();
        assertEquals("vidB,vidA", rows(history, 2, ""));
        // Swiping History row 0 removes vidB from History only; the bookmarks keep vidB.
        TestSupport.swipe(history, 0);
        assertEquals("vidA", rows(history, 1, ""));
        assertEquals("vidB", ids(store.getBookmarks()));
    }

    @Test
    public void pagingStopsAtTheLastPageAndASearchWithNoMatchShowsNoRow() throws Exception {
        MainActivity main = TestSupport.startApp();
        RecyclerView list = list(page(main, TopFragment.class));
        rows(list, 20, "");
        // Drawer item 2 is the category whose ids start with gam and which has only 10 videos.
        Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(2);
        rows(list, 10, "gam");
        // Gaming's 10 videos are its one page: at the end, no loading row, no page asked for again
        list.scrollToPosition(9);
        TestSupport.idleFor(1000);
        // A second later the list still holds 10 distinct ids, so no page was appended twice or
        // past the end.
        assertEquals(10, new HashSet<String>(Arrays.asList(rows(list, 10, "gam").split(","))).size());

        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = TestSupport.followStart(main, SearchActivity.class).get();
        // A matching query runs first so that the no-match search that follows starts from a list
        // that had rows.
        SearchPlayerTest.searchView(search).setQuery("cup final highlights", true);
        SearchPlayerTest.awaitSearch(search);
        SearchPlayerTest.searchView(search).setQuery("xylophone quartet", true);
        SearchPlayerTest.awaitSearchWithNoRow(search);
    }

    @Test
    public void popularPagesItsOwnCategoryAfterTheRelatedListLoaded() throws Exception {
        MainActivity main = TestSupport.startApp();
        RecyclerView list = list(page(main, TopFragment.class));
        String first = rows(list, 20, "");
        // Opening the player from row 2 loads its related list; the wait ensures that list has
        // loaded before Popular pages.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        final PlayerActivity player = TestSupport.followStart(main, PlayerActivity.class).get();
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                RecyclerView related = (RecyclerView) player.relatedFragment.getView().findViewById(R.id.card_recycler_view);
                return related.getAdapter().getItemCount() > 0;
            }
        });
        list.scrollToPosition(19);
        // Page two must extend Popular's own list: the first 20 ids are unchanged and all 40 are
        // distinct.
        String shown = rows(list, 40, "");
        assertTrue(shown.startsWith(first + ","));
        assertEquals(40, new HashSet<String>(Arrays.asList(shown.split(","))).size());
    }

    @Test
    public void playNowAfterASwipePlaysTheRowsOwnVideo() throws Exception {
        FavoriteStore store = new FavoriteStore(TestSupport.context());
        // History order −1 for every video; only the favourite order matters here.
        store.insert(video("vidA", 0, -1));
        store.insert(video("vidB", 1, -1));
        store.insert(video("vidC", 2, -1));
        MainActivity main = TestSupport.startApp();
        RecyclerView favourites = list(page(main, BookmarkFragment.class));
        main.findViewById(R.id.ll_bottom_favorite).performClick();
        rows(favourites, 3, "vid");
        // After row 0 is swiped away, row 1 holds vidC, and Play now must play vidC, not the video
        // first shown at that position.
        TestSupport.swipe(favourites, 0);
        assertEquals("vidB,vidC", rows(favourites, 2, ""));
        MainScreenMenuTest.pick(MainScreenMenuTest.openMenu(favourites, 1), R.id.menu_play_now);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        ArrayList<VideoObject> sent = next.getParcelableArrayListExtra("videoLists");
        assertEquals("vidC", sent.get(next.getIntExtra("videoPosition", -1)).getVideoId());
    }

    // ---- helpers ----

    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of that type, or fails the test if the activity has
        // none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView list(Fragment page) {
        // Needs the fragment's view to exist; a fragment without one makes getView return null.
        return (RecyclerView) page.getView().findViewById(R.id.card_recycler_view);
    }

    private static VideoObject video(String id, int favouriteOrder, int historyOrder) throws Exception {
        VideoObject v = new VideoObject();
        v.setVideoId(id);
        v.setTitle(id);
        // The title repeats the id, and the thumbnail points at the test server's img path for
        // that id.
        v.setThumbnailUrl(TestSupport.server().getBaseUrl() + "img/" + id + ".png");
        v.setFavoriteOrder(favouriteOrder);
        v.setHistoryOrder(historyOrder);
        return v;
    }

    /** Waits until the list holds that many videos, each id with the prefix, and has laid out its rows. */
    static String rows(final RecyclerView list, final int count, final String prefix) throws Exception {
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                ArrayList<VideoObject> videos = ((VideoListAdapter2) list.getAdapter()).getVideos();
                // Still false while the adapter's list is null or the wrong size, nothing is laid
                // out yet, or a layout is pending.
                if (videos == null || videos.size() != count || list.getChildCount() == 0 || list.isLayoutRequested()) {
                    return false;
                }
                for (VideoObject v : videos) {
                    // A null entry fails the check as well, and so does an id that lacks the
                    // prefix; an empty prefix passes every id.
                    if (v == null || !v.getVideoId().startsWith(prefix)) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Reads the adapter again after the wait so the returned string reflects the list the
        // check accepted.
        return ids(((VideoListAdapter2) list.getAdapter()).getVideos());
    }

    private static String ids(ArrayList<VideoObject> videos) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            // For vidA and vidB this gives vidA,vidB; an empty list gives an empty string.
            out.append(i > 0 ? "," : "").append(videos.get(i).getVideoId());
        }
        return out.toString();
    }
}
