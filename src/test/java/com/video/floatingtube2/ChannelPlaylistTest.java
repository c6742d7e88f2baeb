/*
 * Runs Robolectric tests over the playlist screens: a saved playlist filled through
 * PlaylistDialogs and opened from the playlists tab, a channel's featured sections, a channel's
 * paged playlist list, and five screens reacting to system and app broadcasts. Each test builds
 * activities with extras through build, then waits on adapter state with awaitRows or
 * awaitTabCount until asynchronous loads land. Taps are checked by assertPlays, which takes the
 * next started activity and expects a PlayerActivity intent carrying the tapped position and the
 * whole list. The tab, the PlaylistTable and FavoriteStore are read side by side, so every change
 * is checked in the view and in storage.
 */
package com.video.floatingtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.video.floatingtube2.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.DatabaseManager;
import unnamed.FavoriteStore;
import unnamed.Playlist2;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistAdapter2;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistTable;
import unnamed.VideoListAdapter2;
import unnamed.YoutubeApi;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlaylistTest {

    /**
     * Runs before each test, so every test starts from the state TestSupport.freshApp leaves.
     */
    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void savedPlaylistListsPlaysSwipesAndClears() throws Exception {
        MainActivity main = TestSupport.startApp();
        final ListView playlistsTab = (ListView) main.findViewById(R.id.listview2);
        final PlaylistTable table = new PlaylistTable(DatabaseManager.getDatabase(main));
        // The first playlist the table returns; its screen title is later expected to be "My
        // playlist".
        Playlist2 mine = table.getAllPlaylists().get(0);
        ArrayList<VideoObject> videos = new YoutubeApi(main).getPlaylistVideos("PLmusicMood04", ApiKeys.getApiKey(main));
        for (int i = 0; i < 3; i++) {
            // A new FavoriteStore is passed for each add, so the three adds share only what the
            // table and the store persist.
            PlaylistDialogs.addVideoToPlaylist(main, videos.get(i), table, mine, new FavoriteStore(main));
        }
        // The tab must show exactly one playlist whose video count has reached 3.
        awaitTabCount(playlistsTab, 3);
        // After the adds, the playlist image is the thumbnail of the first video added.
        assertEquals(videos.get(0).getThumbnailUrl(), table.getPlaylist(mine.getPlaylistId()).getImage());
        playlistsTab.performItemClick(null, 0, 0);
        // Clicking tab row 0 opens VideoByPlaylistIdActivity, which is taken from the started
        // intent.
        final VideoByPlaylistIdActivity screen = TestSupport.followStart(main, VideoByPlaylistIdActivity.class).get();
        assertEquals("My playlist", screen.getTitle().toString());
        RecyclerView rows = awaitRows(screen, 3);
        assertEquals(ids(videos.subList(0, 3)), ids(((VideoListAdapter2) rows.getAdapter()).getVideos()));

        // Tapping row 1 must start the player at position 1 with all 3 videos, and the video at
        // that position must be videos[1].
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertPlays(screen, videos.get(1).getVideoId(), 1, 3);

        // Swiping row 0 drops videos[0], so the store holds [videos[1], videos[2]], the count
        // falls to 2 and the image moves to the thumbnail of the new first video.
        TestSupport.swipe(rows, 0);
        awaitRows(screen, 2);
        assertEquals(ids(videos.subList(1, 3)), ids(new FavoriteStore(main).getVideosByPlaylistId(mine.getPlaylistId())));
        assertEquals(2, table.getPlaylist(mine.getPlaylistId()).getCountVideo());
        assertEquals(videos.get(1).getThumbnailUrl(), table.getPlaylist(mine.getPlaylistId()).getImage());
        awaitTabCount(playlistsTab, 2);

        // The clear action empties the rows and zeroes the tab count but keeps the playlist row,
        // now with its name and an empty image.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_clear);
        awaitRows(screen, 0);
        awaitTabCount(playlistsTab, 0);
        Playlist2 cleared = table.getPlaylist(mine.getPlaylistId());
        assertEquals("My playlist", cleared.getName());
        assertEquals("", cleared.getImage());
    }

    @Test
    public void featuredPlaylistsShowRowsOfVideosAndPlayARow() throws Exception {
        TestSupport.server();
        final FeaturePlaylistOfChannelActivity screen = build(FeaturePlaylistOfChannelActivity.class,
                channel("UC-9-kyTW8ZkZNDHQJ6FgpwQ", "Music Hub"));
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.card_recycler_view);
        // Four section rows must be both in the adapter and laid out, and the loading layout
        // hidden, before titles are read.
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return rows.getAdapter().getItemCount() == 4 && rows.getChildCount() == 4
                        && screen.findViewById(R.id.layout_loading).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        String[] titles = {"Chill Music Mix", "Focus Music Mix", "Party Music Mix", "Acoustic Music Mix"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }

        // Each section row holds its own nested list under the same id, so row 1's strip is the
        // "Focus Music Mix" section.
        RecyclerView strip = (RecyclerView) rows.getChildAt(1).findViewById(R.id.card_recycler_view);
        // Idling lets the nested strip lay out, so that a view holder exists at position 1.
        ShadowLooper.idleMainLooper();
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A strip tap plays that section's 5 videos from index 1, and index 0 is also checked to
        // prove the order.
        ArrayList<VideoObject> played = assertPlays(screen, "mus0876umfX", 1, 5);
        assertEquals("mus07IHa_2o", played.get(0).getVideoId());

        // A channel without sections: the spinner stops, no rows.
        final FeaturePlaylistOfChannelActivity empty = build(FeaturePlaylistOfChannelActivity.class,
                channel("UCk3mPaperLanternFilms01", "Paper Lantern Films"));
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return empty.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.card_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void channelPlaylistsPageAndOpenTheirVideos() throws Exception {
        TestSupport.server();
        final PlaylistOfChannelActivity channel = build(PlaylistOfChannelActivity.class, channel("UC-9-kyTW8ZkZNDHQJ6FgpwQ", "Music Hub"));
        final RecyclerView rows = (RecyclerView) channel.findViewById(R.id.card_recycler_view);
        final PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        // The first page holds 20 playlists; scrolling to the last one must extend the adapter to
        // 22.
        awaitRows(channel, 20);
        rows.scrollToPosition(19);
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                // The count alone is not enough: entry 21 must also be non-null before its title
                // is read.
                return adapter.getItemCount() == 22 && adapter.getItems().get(21) != null;
            }
        });
        assertEquals("Travel Music Mix", adapter.getItems().get(21).getTitle());

        // Opens the playlist by title and checks that the playlist screen shows its 3 videos in
        // served order.
        VideoGenresActivity videos = openPlaylist(channel, "Chill Music Mix");
        awaitRows(videos, 3);
        assertEquals(Arrays.asList("mus01pTyGJM", "mus02uHbEL3", "mus031IeL2H"),
                ids(((VideoListAdapter2) ((RecyclerView) videos.findViewById(R.id.card_recycler_view)).getAdapter()).getVideos()));

        // A playlist longer than a page: scrolling appends the next one; a tap plays the list.
        PlaylistOfChannelActivity other = build(PlaylistOfChannelActivity.class, channel("UCF0pVplsI8R5kcAqgtoRqoA", "Popular Right Now"));
        awaitRows(other, 4);
        final VideoGenresActivity trending = openPlaylist(other, "Trending This Week");
        // The first page of 20 videos; scrolling to index 19 must grow the list to 40 with a
        // non-null last entry.
        RecyclerView list = awaitRows(trending, 20);
        list.scrollToPosition(19);
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                ArrayList<VideoObject> all = ((VideoListAdapter2) rows(trending).getAdapter()).getVideos();
                return all.size() == 40 && all.get(39) != null;
            }
        });
        View row = list.getChildAt(0);
        row.performClick();
        // The position is read from the tapped view, so the check holds whichever adapter row
        // happens to be the first child.
        int position = list.getChildAdapterPosition(row);
        assertPlays(trending, ((VideoListAdapter2) list.getAdapter()).getVideos().get(position).getVideoId(), position, 40);
    }

    /**
     * A homekey reason while the player mode is still unset, then recentapps while it is 1, must
     * finish none of the five screens; only homekey with mode 1 finishes all of them.
     */
    @Test
    public void homeKeyClosesTheScreensOnlyWhileThePlayerIsFull() throws Exception {
        List<Activity> screens = screens();
        sendCloseDialogs("homekey");
        new AppSettings(TestSupport.context()).setPlayerMode(1);
        sendCloseDialogs("recentapps");
        for (Activity screen : screens) {
            assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
        }
        sendCloseDialogs("homekey");
        for (Activity screen : screens) {
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
        TestSupport.idleFor(500);
    }

    @Test
    public void oneLockBroadcastLocksEachScreenAndTheNotificationClosesThem() throws Exception {
        List<Activity> screens = screens();
        // A single lock broadcast must turn every screen to portrait, not just the one in front.
        TestSupport.context().sendBroadcast(new Intent("com.float.usd.action.it.INTENT_LOCK_SCREEN"));
        ShadowLooper.idleMainLooper();
        for (Activity screen : screens) {
            assertEquals(screen.getClass().getSimpleName(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        }
        TestSupport.context().sendBroadcast(new Intent("com.float.usd.action.it.notification.close"));
        ShadowLooper.idleMainLooper();
        for (Activity screen : screens.subList(1, screens.size())) { // the search screen stays open
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
        TestSupport.idleFor(500);
    }

    /** The search, saved playlist, featured, channel playlists and playlist screens, started as the app does. */
    private static List<Activity> screens() throws Exception {
        TestSupport.server();
        // The saved playlist screen gets an int playlistId, while the genre screen gets a string
        // id.
        Intent playlist = new Intent().putExtra("playlistId", 0).putExtra("playlistName", "My playlist");
        Intent genre = new Intent().putExtra("playlistId", "PLfilmShorts0000000001").putExtra("playlistName", "Short Films");
        Intent films = channel("UCk3mPaperLanternFilms01", "Paper Lantern Films");
        // The search screen must stay at index 0, because the notification-close test skips it
        // with subList(1, ...).
        return Arrays.asList(build(SearchActivity.class, new Intent()),
                build(VideoByPlaylistIdActivity.class, playlist), build(FeaturePlaylistOfChannelActivity.class, films),
                build(PlaylistOfChannelActivity.class, films), build(VideoGenresActivity.class, genre));
    }

    private static Intent channel(String id, String name) {
        return new Intent().putExtra("channelId", id).putExtra("channelName", name);
    }

    /**
     * Targets the activity class, copies the given extras and runs it through setup, so the
     * returned activity is already resumed with its views inflated.
     */
    private static <T extends Activity> T build(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, new Intent(TestSupport.context(), type).putExtras(extras)).setup().get();
    }

    private static void sendCloseDialogs(String reason) {
        // The reason extra is what separates homekey from recentapps; idling lets the receivers
        // run before the caller asserts.
        TestSupport.context().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.card_recycler_view);
    }

    private static RecyclerView awaitRows(Activity screen, final int count) throws Exception {
        final RecyclerView rows = rows(screen);
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                // With a count of 0 no child can be laid out, so only the adapter count is
                // checked.
                return rows.getAdapter().getItemCount() == count && (count == 0 || rows.getChildCount() > 0);
            }
        });
        return rows;
    }

    private static void awaitTabCount(final ListView tab, final int count) throws Exception {
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                List<Playlist2> shown = ((PlaylistAdapter2) tab.getAdapter()).getPlaylists();
                // The tab must hold exactly one playlist, and it is that playlist's video count
                // that is compared.
                return shown.size() == 1 && shown.get(0).getCountVideo() == count;
            }
        });
    }

    /** Taps the channel's playlist row with that title; the playlist screen it opens. */
    private static VideoGenresActivity openPlaylist(PlaylistOfChannelActivity channel, String title) {
        RecyclerView rows = rows(channel);
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItems().get(i).getTitle())) {
                // The row is scrolled into view and the looper idled first, so
                // findViewHolderForAdapterPosition has a bound holder to click.
                rows.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // The opened screen is taken from the channel's next started activity, and its title must
        // equal the tapped playlist's title.
        VideoGenresActivity opened = TestSupport.followStart(channel, VideoGenresActivity.class).get();
        assertEquals(title, opened.getTitle().toString());
        return opened;
    }

    private static ArrayList<VideoObject> assertPlays(Activity from, String videoId, int position, int size) {
        // Takes the next started activity off the shadow's queue, so each call checks a fresh
        // start. A missing videoPosition reads as -1 and fails the position check.
        Intent sent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(position, sent.getIntExtra("videoPosition", -1));
        ArrayList<VideoObject> list = sent.getParcelableArrayListExtra("videoLists");
        assertEquals(size, list.size());
        assertEquals(videoId, list.get(position).getVideoId());
        return list;
    }

    private static List<String> ids(List<VideoObject> videos) {
        // Keeps list order, so comparing the results checks both membership and order.
        List<String> ids = new ArrayList<String>();
        for (VideoObject v : videos) {
            ids.add(v.getVideoId());
        }
        return ids;
    }
}
