/*
 * Robolectric tests of SearchActivity and PlayerActivity. The search tests cover queries,
 * suggestions, the music-only mark, the sort dialog, paging and a failing search. The player test
 * covers the playing list, the related list, history records and broadcasts, recreation and
 * landscape full screen. awaitSearch requires the spinner to be showing when it is called, so each
 * caller starts a search right before it; it then waits until the spinner is gone and rows exist.
 * Player state is read by reflection from the object the YouTubePlayerFragment holds in its player
 * field, and awaitPlaying polls that state until the expected id arrives.
 */
package com.video.floatingtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.video.floatingtube2.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import unnamed.ApiConfig;
import unnamed.ApiKeys;
import unnamed.AppUtils;
import unnamed.DarkVideoListAdapter;
import unnamed.FavoriteStore;
import unnamed.VideoListAdapter2;
import unnamed.YoutubeApi;

/**
 * Search tests reach SearchActivity through the main screen's toolbar; the player test starts
 * PlayerActivity from a bare Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPlayerTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void searchListsSortsFiltersPagesAndSuggests() throws Exception {
        final SearchActivity search = openSearch();
        Menu menu = ((Toolbar) search.findViewById(R.id.toolbar)).getMenu();
        // Music only before any query: the mark toggles, no search starts.
        menu.performIdentifierAction(R.id.menu_music_only, 0);
        assertTrue(menu.findItem(R.id.menu_music_only).isChecked());
        menu.performIdentifierAction(R.id.menu_music_only, 0);
        // No search task means toggling the mark twice before any query started no search.
        assertNull(search.searchTask);

        final SearchView box = searchView(search);
        box.setQuery("city", true); // all three results are shown: no next page is asked for
        assertEquals(3, awaitSearch(search).size());
        // A second of idle time later the list still has 3 rows, so no next page was appended.
        TestSupport.idleFor(1000);
        assertEquals(3, videos(search).size());
        // Not submitted, so only suggestions are asked for.
        box.setQuery("sunset gr", false);
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return box.getSuggestionsAdapter().getCount() > 0;
            }
        });
        String suggestion = "sunset groove - official music video";
        assertEquals(suggestion, box.getSuggestionsAdapter().convertToString((Cursor) box.getSuggestionsAdapter().getItem(0)));
        ((SearchView.SearchAutoComplete) box.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("mus01pTyGJM", awaitSearch(search).get(0).getVideoId());
        assertEquals(suggestion, box.getQuery().toString());

        box.setQuery("music live", true);
        ArrayList<VideoObject> found = awaitSearch(search);
        assertEquals(20, found.size());
        for (VideoObject v : found) {
            // Each title must contain music or live as a whole word, ignoring case.
            assertTrue(v.getTitle(), v.getTitle().matches("(?i).*\\b(music|live)\\b.*"));
        }
        assertTrue(found.get(0).getTitle().contains("Live Music"));
        assertTrue(found.get(0).getViewCount() > 0);
        // Thumbnail URLs come back prefixed with ApiConfig.BASE_URL.
        assertTrue(found.get(0).getThumbnailUrl().startsWith(ApiConfig.BASE_URL));
        View row = rows(search).getChildAt(0);
        assertEquals("Music Hub", ((TextView) row.findViewById(R.id.txt_author)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txt_view)).getText().toString().endsWith(" views"));

        // Reaching row 19 asks for the next page; the wait ends once position 27 holds a video,
        // and the first 28 ids must all differ.
        rows(search).scrollToPosition(19);
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return videos(search).size() >= 28 && videos(search).get(27) != null;
            }
        });
        assertEquals(28, new HashSet<String>(ids(videos(search).subList(0, 28))).size());

        // sort checks item 2 in the sort dialog and confirms; the rows must come back in falling
        // view count, then item 1 must give falling date.
        found = sort(search, 2);
        for (int i = 1; i < found.size(); i++) {
            assertTrue(found.get(i - 1).getViewCount() >= found.get(i).getViewCount());
        }
        found = sort(search, 1);
        for (int i = 1; i < found.size(); i++) {
            assertTrue(found.get(i - 1).getDate().compareTo(found.get(i).getDate()) >= 0);
        }
        assertTrue(ids(found).contains("liv03LuCr64"));

        // Turning the music-only mark on after a query runs the search again, which awaitSearch
        // requires.
        menu.performIdentifierAction(R.id.menu_music_only, 0);
        assertTrue(menu.findItem(R.id.menu_music_only).isChecked());
        for (VideoObject v : awaitSearch(search)) {
            assertTrue(v.getTitle(), v.getTitle().contains("Music"));
        }
    }

    @Test
    public void aSearchThatFailsAfterAListLoadedShowsNoRowAndAsksNoMore() throws Exception {
        SearchActivity search = openSearch();
        searchView(search).setQuery("music live", true);
        assertEquals(20, awaitSearch(search).size());
        // Scrolling the rows while the search runs again asks for no next page, which would stop it.
        searchView(search).setQuery("music live", true);
        Thread.sleep(1000); // its answer is in; its rows wait for the main looper
        // Scrolling far past the end while the repeated search runs must not append a page; the
        // list stays at 20.
        rows(search).scrollBy(0, 10000);
        assertEquals(20, awaitSearch(search).size());
        // With the server stopped, the next search fails and must leave no row at all.
        TestSupport.stopServer();
        searchView(search).setQuery("weather", true);
        awaitSearchWithNoRow(search);
    }

    @Test
    public void tappingAResultOpensThePlayerOnTheList() throws Exception {
        SearchActivity search = openSearch();
        searchView(search).setQuery("music live", true);
        ArrayList<VideoObject> found = awaitSearch(search);
        // The third laid-out row must open the player at position 2 with the same list.
        rows(search).getChildAt(2).performClick();
        Intent sent = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(2, sent.getIntExtra("videoPosition", -1));
        assertEquals(ids(found), ids(sent.<VideoObject>getParcelableArrayListExtra("videoLists")));
    }

    @Test
    public void playerPlaysMarksRelatesRecordsAndGoesFullScreen() throws Exception {
        TestSupport.server();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<VideoObject> list = new YoutubeApi(host).searchVideos("music live", ApiKeys.getApiKey(host), 0);
        // Starts PlayerActivity at position 2 of a list fetched straight through YoutubeApi.
        AppUtils.playVideo(host, list, 2);
        ActivityController<PlayerActivity> controller = TestSupport.followStart(host, PlayerActivity.class);
        PlayerActivity player = controller.get();
        YouTubePlayerFragment stand = (YouTubePlayerFragment) player.getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
        awaitPlaying(stand, list.get(2).getVideoId());
        RecyclerView playing = (RecyclerView) player.playingFragment.getView().findViewById(R.id.card_recycler_view);
        assertEquals(ids(list), ids(((DarkVideoListAdapter) playing.getAdapter()).getVideos()));
        // The row of the video being played is marked selected.
        assertTrue(holder(playing, 2).itemView.isSelected());

        RecyclerView related = (RecyclerView) player.relatedFragment.getView().findViewById(R.id.card_recycler_view);
        // Every related video shares the playing video's author.
        for (VideoObject v : awaitRelated(related, list.get(2))) {
            assertEquals(list.get(2).getAuthor(), v.getAuthor());
        }

        holder(playing, 0).itemView.performClick();
        awaitPlaying(stand, list.get(0).getVideoId());
        assertTrue(holder(playing, 0).itemView.isSelected());
        assertFalse(holder(playing, 2).itemView.isSelected());

        ArrayList<String> relatedIds = ids(awaitRelated(related, list.get(0)));
        // Tapping a related row makes the related list the playing list.
        holder(related, 1).itemView.performClick();
        awaitPlaying(stand, relatedIds.get(1));
        assertEquals(relatedIds, ids(((DarkVideoListAdapter) playing.getAdapter()).getVideos()));

        ArrayList<String> history = ids(new FavoriteStore(player).getHistory());
        // History is newest first: the related pick at index 0, the first video played at index 2,
        // three entries in all.
        assertEquals(relatedIds.get(1), history.get(0));
        assertEquals(list.get(2).getVideoId(), history.get(2));
        assertEquals(3, history.size());
        int refreshes = 0;
        for (Intent i : Shadows.shadowOf(player.getApplication()).getBroadcastIntents()) {
            refreshes += "com.float.usd.action.it.refresh.history".equals(i.getAction()) ? 1 : 0;
        }
        // Each of the three plays sends one history-refresh broadcast.
        assertEquals(3, refreshes);
        AppUtils.playVideo(player, list, 0); // played again: it moves to the front, stored once
        awaitPlaying(stand, list.get(0).getVideoId());
        assertEquals(Arrays.asList(list.get(0).getVideoId(), relatedIds.get(1), list.get(2).getVideoId()),
                ids(new FavoriteStore(player).getHistory()));

        controller.recreate(); // the restored screen drives the player it gets back
        player = controller.get();
        // The fragment is looked up again because the references held before belong to the
        // destroyed activity.
        stand = (YouTubePlayerFragment) player.getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
        ShadowLooper.idleMainLooper();
        Configuration land = new Configuration(player.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // A landscape configuration must tell the player to go full screen and set FLAG_FULLSCREEN
        // on the window.
        assertTrue((Boolean) told(stand, "fullscreen"));
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The first back leaves full screen without finishing; only the second back finishes the
        // activity.
        player.onBackPressed();
        assertFalse((Boolean) told(stand, "fullscreen") || player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    private static SearchActivity openSearch() throws Exception {
        MainActivity main = TestSupport.startApp();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = TestSupport.followStart(main, SearchActivity.class).get();
        // Idling lets the new activity create its toolbar menu and search view before callers use
        // them.
        ShadowLooper.idleMainLooper();
        return search;
    }

    private static ArrayList<VideoObject> sort(SearchActivity search, int order) throws Exception {
        ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sort_by, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is set directly, so the order argument is the sort item's position in
        // that list.
        dialog.getListView().setItemChecked(order, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return awaitSearch(search);
    }

    /** A search has started (its spinner shows); waits for its rows. */
    static ArrayList<VideoObject> awaitSearch(final SearchActivity search) throws Exception {
        // Fails at once if no search has started, so a search that never began cannot pass as
        // finished.
        assertEquals(View.VISIBLE, search.findViewById(R.id.progressBar).getVisibility());
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                // Finished means the spinner is gone and at least one row is laid out.
                return search.findViewById(R.id.progressBar).getVisibility() == View.GONE && rows(search).getChildCount() > 0;
            }
        });
        return videos(search);
    }

    /** Waits for the search to end; a second later the list holds no row, not even a loading row. */
    static void awaitSearchWithNoRow(final SearchActivity search) throws Exception {
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return search.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        // A second of idle time gives any loading row or late page the chance to appear before the
        // list is checked for emptiness.
        TestSupport.idleFor(1000);
        assertEquals(0, videos(search).size());
    }

    static SearchView searchView(Activity a) {
        // The search view is the action view of the toolbar's search item, not a view in the
        // layout.
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    private static RecyclerView rows(Activity a) {
        return (RecyclerView) a.findViewById(R.id.card_recycler_view);
    }

    static ArrayList<VideoObject> videos(Activity a) {
        return ((VideoListAdapter2) rows(a).getAdapter()).getVideos();
    }

    private static RecyclerView.ViewHolder holder(final RecyclerView list, final int position) throws Exception {
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                // A holder exists only once its row is laid out, so this polls before returning
                // it.
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Waits for the RELATED tab to show the videos related to the given one, which it leaves out. */
    private static ArrayList<VideoObject> awaitRelated(final RecyclerView related, final VideoObject video) throws Exception {
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                ArrayList<String> ids = ids(((DarkVideoListAdapter) related.getAdapter()).getVideos());
                // Related rows are accepted only once the list is non-empty, leaves out the given
                // video and is laid out.
                return !ids.isEmpty() && !ids.contains(video.getVideoId()) && related.getChildCount() > 0;
            }
        });
        return ((DarkVideoListAdapter) related.getAdapter()).getVideos();
    }

    private static void awaitPlaying(final YouTubePlayerFragment stand, final String videoId) throws Exception {
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return videoId.equals(told(stand, "videoId"));
            }
        });
    }

    /** What the stand-in player was last told (its field of that name). */
    private static <T> T told(YouTubePlayerFragment stand, String field) {
        // Two reflective reads: the fragment's player field, then the named field on that object.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(stand, "player"), field);
    }

    private static ArrayList<String> ids(java.util.List<VideoObject> videos) {
        ArrayList<String> ids = new ArrayList<String>();
        for (VideoObject v : videos) {
            // Null entries are skipped so an incomplete list still compares by its real videos.
            if (v != null) {
                ids.add(v.getVideoId());
            }
        }
        return ids;
    }
}
