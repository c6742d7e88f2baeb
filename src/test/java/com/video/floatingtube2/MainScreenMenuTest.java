/*
 * Robolectric tests that drive the main screen's row option menus, the Playlists tab's own row
 * menu, the sleep-timer dialog, the new-app notice, the share and rate toolbar items and the exit
 * dialog. They check the results in the stored lists, sent broadcasts, started intents and
 * settings. Menus are reached through openMenu and latestMenu, which read the newest popup
 * window's list. pick and press act and then idle the main looper, so any work a click posts has
 * run before the next assertion. page, list and rows come from MainScreenTest, which in turn
 * borrows pick and openMenu from here.
 */
package com.video.floatingtube2;

import static com.video.floatingtube2.MainScreenTest.list;
import static com.video.floatingtube2.MainScreenTest.page;
import static com.video.floatingtube2.MainScreenTest.rows;
import static com.video.floatingtube2.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.video.floatingtube2.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;
import unnamed.AppSettings;
import unnamed.BookmarkFragment;
import unnamed.FavoriteStore;
import unnamed.MyPlaylistFragment;
import unnamed.TopFragment;
import unnamed.VideoListAdapter2;

/** The main screen's row menus, menu items and dialogs as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {
    /**
     * Store page address that the share text and the rate intent's data must both equal exactly.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.video.floatingtube2";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void rowMenuAddsToFavouritesAndANewPlaylistSharesAndDeletesACachedFile() throws Exception {
        // rows with an empty prefix accepts any id; it waits for exactly 20 laid-out videos and
        // returns them comma-joined, so ids[n] is the video at adapter position n.
        MainActivity main = TestSupport.startApp();
        RecyclerView popular = list(page(main, TopFragment.class));
        String[] ids = rows(popular, 20, "").split(",");

        // Favouriting row 0 must leave the Favourites tab holding exactly that one id.
        pick(openMenu(popular, 0), R.id.menu_add_favorite);
        assertEquals(ids[0], rows(list(page(main, BookmarkFragment.class)), 1, ""));

        pick(openMenu(popular, 1), R.id.menu_add_playlist);
        // The first dialog is pressed with its field untouched; the latest dialog is looked up
        // again because that press opens the naming dialog, which gets the typed name.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, null);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Road songs");
        // The new playlist is listed first and holds the video; the row below it still shows 0
        // videos.
        ListView tab = playlists(main, 2, "Road songs", "1 videos");
        assertEquals("0 videos", ((TextView) tab.getAdapter().getView(1, null, tab).findViewById(R.id.txt_view)).getText().toString());

        pick(openMenu(popular, 2), R.id.menu_share);
        // Share starts a chooser whose wrapped intent carries, as EXTRA_TEXT, the watch URL built
        // from the third row's id.
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://www.youtube.com/watch?v=" + ids[2],
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Marking the third video with download state 1 and storing it makes its row menu offer
        // Delete; row 1 was not marked, so indexOf finds no Delete item there and returns -1.
        VideoObject cached = ((VideoListAdapter2) popular.getAdapter()).getVideos().get(2);
        cached.setDownloadState(1);
        new FavoriteStore(main).insert(cached);
        assertEquals(-1, indexOf(openMenu(popular, 1), R.id.menu_delete_video));
        pick(openMenu(popular, 2), R.id.menu_delete_video);
        // The delete is seen only as the last broadcast sent through the application, with the
        // remove-file action and the row's VideoObject as extra.
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent remove = sent.get(sent.size() - 1);
        assertEquals("com.float.usd.action.it.remove.file", remove.getAction());
        assertEquals(ids[2], ((VideoObject) remove.getParcelableExtra("videoObject")).getVideoId());
    }

    @Test
    public void playlistsTabHasTheDefaultRenamesDeletesAndOpensAPlaylist() throws Exception {
        MainActivity main = TestSupport.startApp();
        // On a fresh app the Playlists tab starts with one row, the default playlist, holding 0
        // videos.
        main.findViewById(R.id.ll_bottom_mymusic).performClick();
        ListView playlists = playlists(main, 1, "My playlist", "0 videos");

        RecyclerView popular = list(page(main, TopFragment.class));
        String videoId = rows(popular, 20, "").split(",")[0];
        pick(openMenu(popular, 0), R.id.menu_add_playlist);
        // Neutral adds the video to the existing playlist, where the positive press in the first
        // test created a new one, so the row count stays 1 and its count becomes 1 video.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL, null);
        playlists(main, 1, "My playlist", "1 videos");

        // The row's own option button opens a popup whose item 0 renames the playlist through a
        // naming dialog and item 1 deletes it after a confirm dialog.
        playlists.getChildAt(0).findViewById(R.id.btn_option).performClick();
        pick(latestMenu(), 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Road songs");
        playlists(main, 1, "Road songs", "1 videos");

        // Tapping the row starts VideoByPlaylistIdActivity, whose list must hold just the one
        // added video.
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        VideoByPlaylistIdActivity opened = TestSupport.followStart(main, VideoByPlaylistIdActivity.class).get();
        assertEquals(videoId, rows((RecyclerView) opened.findViewById(R.id.card_recycler_view), 1, ""));

        playlists.getChildAt(0).findViewById(R.id.btn_option).performClick();
        pick(latestMenu(), 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, null);
        // With a count of 0, playlists skips the name and count checks, so nulls are accepted
        // here.
        playlists(main, 0, null, null);
    }

    @Test
    public void sleepTimerStartsTheCountdownAndTurningItOffCancelsIt() throws Exception {
        MainActivity main = TestSupport.startApp();
        // Item 1 is the 30-minute choice: the stored sleep time must be 30 × 60000 = 1,800,000 ms.
        android.support.v7.app.AlertDialog dialog = sleepDialog(main);
        Shadows.shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppSettings settings = new AppSettings(main);
        assertEquals(30 * 60000, settings.getSleepTime());
        assertTrue(settings.isSleepTimerEnabled());
        assertEquals("The app will auto close in about 30 minutes from now!", ShadowToast.getTextOfLatestToast());
        assertNotNull(main.sleepTask);
        // Three seconds of main-looper time must bring remainingMillis to 1,800,000 − 3000 =
        // 1,797,000, so the countdown ticks on the main looper.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(30 * 60000 - 3000, main.remainingMillis);

        // Negative turns the timer off: the task is cleared and the remaining time stays fixed
        // across another three seconds.
        sleepDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isSleepTimerEnabled());
        assertNull(main.sleepTask);
        int left = main.remainingMillis;
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(left, main.remainingMillis);
    }

    @Test
    public void newAppNoticeShareRateAndTheExitDialog() throws Exception {
        ReplacementServer server = TestSupport.server();
        // The config value is a semicolon-separated entry whose app-name field, Other App, the
        // notice must show.
        server.setConfig(TestSupport.context().getPackageName(), "versionApp", "1;com.other.app;Other App;Another app;" + server.getBaseUrl() + "img/other.png");
        ActivityController<MainActivity> start;
        try {
            start = TestSupport.followStart(TestSupport.runSplash(), MainActivity.class);
        } finally {
            server.setConfig(TestSupport.context().getPackageName(), "versionApp", "");
        }
        // Waits for the notice before recreating, so the activity is rebuilt while the notice is
        // showing.
        notice(start.get());
        // turned while the notice shows: the rebuilt screen shows it again
        MainActivity main = start.recreate().get();
        DialogFragment notice = notice(main);
        assertTrue(notice.getDialog().isShowing());
        assertEquals("Other App", ((TextView) notice.getDialog().findViewById(R.id.tv_appName)).getText().toString());

        // Share wraps the store address in a chooser's EXTRA_INTENT; rate is a plain ACTION_VIEW
        // whose data is the same address.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_share);
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(STORE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Shadows.shadowOf(main).clickMenuItem(R.id.action_rate);
        Intent rate = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());

        // with the ad stand-ins answering no fill, start-up got here and Exit leaves without error
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate for us", Shadows.shadowOf(exit).getTitle().toString());
        // Pressing positive on the exit dialog must finish the activity.
        press(exit, DialogInterface.BUTTON_POSITIVE, null);
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    private static DialogFragment notice(final MainActivity main) throws Exception {
        // The notice fragment is added at some later point after start-up, so this polls for the
        // dialogupdates tag before reading it.
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return main.getSupportFragmentManager().findFragmentByTag("dialogupdates") != null;
            }
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogupdates");
    }

    /** Opens a row's option menu; its popup list holds the menu's visible items. */
    static ListView openMenu(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // first wait with rows or ask only for visible positions.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_option).performClick();
        return latestMenu();
    }

    private static ListView latestMenu() {
        // Idling first lets the popup the click posts show; the newest popup across the whole
        // application is taken, so menus opened one after another each return their own list.
        ShadowLooper.idleMainLooper();
        return (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static int indexOf(ListView menu, int id) {
        // Menu adapter items are MenuItems; the scan returns the first position with the id, or −1
        // when the menu hides that item.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    static void pick(ListView menu, int id) {
        // Idling afterwards runs the item's handler and shows any dialog it opens before the
        // caller looks for it.
        menu.performItemClick(null, indexOf(menu, id), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Types the text into the dialog's field, if given, and presses the button. */
    private static void press(AlertDialog dialog, int button, String text) {
        // A null text leaves the dialog's field as it is and only presses the button.
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText editText(View view) {
        // Depth-first search in child order: the loop runs only for a ViewGroup and returns the
        // first EditText found below it; a leaf returns itself if it is an EditText, otherwise
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** Waits until the Playlists tab shows that many rows, the first with that name and count. */
    private static ListView playlists(MainActivity main, final int count, final String name, final String videos)
            throws Exception {
        final ListView list = (ListView) page(main, MyPlaylistFragment.class).getView().findViewById(R.id.listview2);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                // Both the adapter count and the laid-out child count must match, so a list that
                // has data but no rows yet keeps the wait going; with zero rows the text checks
                // are skipped.
                return list.getAdapter().getCount() == count && list.getChildCount() == count
                        && (count == 0 || text(list, R.id.txt_name).equals(name) && text(list, R.id.txt_view).equals(videos));
            }
        });
        return list;
    }

    private static String text(ListView list, int id) {
        // Builds a fresh row view for position 0 from the adapter instead of reading the laid-out
        // child.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    private static android.support.v7.app.AlertDialog sleepDialog(MainActivity main) {
        // The sleep dialog is owned by the fragment tagged datetimes; idling lets that fragment
        // attach before it is looked up.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_sleep);
        ShadowLooper.idleMainLooper();
        return (android.support.v7.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("datetimes")).getDialog();
    }
}
