/*
 * Runs Robolectric tests of MainActivityFloating together with the two services it starts in turn,
 * ServiceFloating and then ServicePlayerFloating, which adds the player window and a close-target
 * window. Setup grants the overlay permission, makes the shadow decoder record every DataSource
 * and every MediaPlayer it creates, and starts each service from the intent the previous step
 * queued. Tests tap a row of the Popular tab and wait until the window shows that title, plays
 * from a /PlayCacher/ file and is playing; they then drive the queue, controls, drag-to-close,
 * notification, sleep timer, cache and history. The static helpers take a context, view or screen
 * as an argument instead of the test's fields.
 */
package com.video.floatingtube2;

import static com.video.floatingtube2.TestSupport.idleFor;
import static com.video.floatingtube2.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.ytubedata.ServiceFloating;
import com.video.floatingtube2.ytubedata.ServicePlayerFloating;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;
import unnamed.ApiConfig;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.FavoriteStore;
import unnamed.TopFragment;
import unnamed.VideoListAdapter2;

/** MainActivityFloating started by an intent: its MediaPlayer floating player, queue, controls, cache and history. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {
    /**
     * Every MediaPlayer in creation order, filled by the create listener; a copy-on-write list, so
     * it can be appended from other threads while the test reads it.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
    /**
     * Every DataSource handed to the decoder, in order; tests compare its size before and after a
     * step to count new fetches.
     */
    private final List<DataSource> sources = new CopyOnWriteArrayList<DataSource>();
    private ActivityController<MainActivityFloating> screen;
    private ServicePlayerFloating player;
    private AppSettings settings;
    /**
     * The Popular tab's video list as copied at the most recent tap; row numbers in the tests
     * index into it.
     */
    private List<VideoObject> videos;

    @Before
    public void startFloatingScreen() throws Exception {
        TestSupport.server();
        TestSupport.freshApp();
        ShadowSettings.setCanDrawOverlays(true);
        settings = new AppSettings(TestSupport.context());
        settings.setSeparatorYT(ReplacementServer.KEYWORD); // what the splash stores from the config
        // the decoder: every source it is given lasts 10 minutes, and it reports a video size
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource s) {
                sources.add(s);
                // The 0 is the preparation delay, so prepare completes without simulated waiting.
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                ReflectionHelpers.setField(shadow, "videoHeight", 360);
                players.add(mp);
            }
        });
        // With overlay drawing allowed, setup makes the screen start ServiceFloating, which next()
        // then takes and checks.
        screen = Robolectric.buildActivity(MainActivityFloating.class,
                new Intent(TestSupport.context(), MainActivityFloating.class)).setup();
        Robolectric.buildService(ServiceFloating.class, next(ServiceFloating.class)).create().startCommand(0, 1);
        // ServiceFloating is expected to queue the player service; the wait ends once some service
        // start is queued, and next() checks its class.
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return shadowOf(screen.get()).peekNextStartedService() != null;
            }
        });
        player = Robolectric.buildService(ServicePlayerFloating.class, next(ServicePlayerFloating.class))
                .create().startCommand(0, 2).get();
    }

    private Intent next(Class<?> type) {
        // Takes the next started service off the screen's queue and asserts its class, so the two
        // services must be started in this order.
        Intent intent = shadowOf(screen.get()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The player's window, or the close target's (an ImageView), as the services added them. */
    static View window(Context context, boolean target) {
        // Searches every view added to the window manager: true returns the first ImageView
        // window, false returns the first window holding layout_root_player; if none matches, an
        // AssertionError is thrown.
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (target ? v instanceof ImageView : v.findViewById(R.id.layout_root_player) != null) {
                return v;
            }
        }
        throw new AssertionError("no window");
    }

    private View window() {
        return window(player, false);
    }

    private <T extends View> T view(int id) {
        return (T) window().findViewById(id);
    }

    private MediaPlayer media() {
        // The newest player, which is the one that counts after a skip or reload.
        return players.get(players.size() - 1);
    }

    private String source() {
        // Falls back to "" when no player or data source exists yet, so the waits' contains checks
        // fail instead of throwing.
        DataSource source = players.isEmpty() ? null : shadowOf(media()).getDataSource();
        return source == null ? "" : ReflectionHelpers.<String>getField(source, "dataSource");
    }

    static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    static RecyclerView popular(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopFragment) {
                return (RecyclerView) f.getView().findViewById(R.id.card_recycler_view);
            }
        }
        throw new AssertionError("no Popular tab");
    }

    /** Taps a row of the Popular tab (which plays through AppUtils.playVideo); returns the list. */
    static List<VideoObject> tapRow(FragmentActivity screen, final int row) throws Exception {
        // Waits until the row is laid out, then returns a copy of the adapter's videos taken at
        // the tap.
        final RecyclerView list = popular(screen);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return list.getChildCount() > row;
            }
        });
        list.getChildAt(row).performClick();
        return new ArrayList<VideoObject>(((VideoListAdapter2) list.getAdapter()).getVideos());
    }

    /** Waits until the row's video plays from its cached file. */
    private void waitPlaying(final int row) throws Exception {
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                // All three must hold at once: the title shows, the source is that video's cached
                // file and the newest player is playing.
                return text(window(), R.id.txtTitle).equals(videos.get(row).getTitle())
                        && source().contains("/PlayCacher/" + videos.get(row).getVideoId()) && media().isPlaying();
            }
        });
    }

    private void play(int row) throws Exception {
        videos = tapRow(screen.get(), row);
        waitPlaying(row);
    }

    private void click(int id) {
        // Idling runs the handlers the click posted before the caller asserts.
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void touch(View v, int action, int y) {
        // Builds an event at x 10 and the given y, with down and event times 0, then idles.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Drags the window down onto the close target and lets go there. */
    static void dragToTarget(View touchView, ImageView target) throws Exception {
        // A down shows the target; after a hold, a move to y 5000 turns it red, and letting go
        // there hides it.
        touch(touchView, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, target.getVisibility());
        idleFor(250); // held longer than a tap
        touch(touchView, MotionEvent.ACTION_MOVE, 5000);
        assertEquals(Color.RED, ((GradientDrawable) target.getBackground()).getColor().getDefaultColor());
        touch(touchView, MotionEvent.ACTION_UP, 5000);
        assertEquals(View.GONE, target.getVisibility());
    }

    /** Picks Start (with a time short enough to wait for) or Turn off in the sleep dialog. */
    static void sleepDialog(View sleepButton, boolean start) {
        sleepButton.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(start ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        AppSettings settings = new AppSettings(sleepButton.getContext());
        // Runs queued tasks one at a time and stops at the first one that enables the timer, so
        // the shorter time below is written before later queued tasks run; Turn off skips this
        // loop.
        while (start && !settings.isSleepTimerEnabled()) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the button's listener
        }
        if (start) {
            settings.setSleepTime(1500); // 15 minutes shortened before the players read it
        }
        ShadowLooper.idleMainLooper();
    }

    /** How many player windows the services have added. */
    static int playerWindows(Context context) {
        int n = 0;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews()) {
            n += v.findViewById(R.id.layout_root_player) != null ? 1 : 0;
        }
        return n;
    }

    /** Whether the service's sleep countdown has another tick to come. */
    static boolean counting(Object service, String handler) {
        // Reads the named Handler field by reflection and asks whether it still has queued
        // messages or callbacks.
        return ReflectionHelpers.<Handler>getField(service, handler).hasMessagesOrCallbacks();
    }

    /** A bind after the start adds no second window; destroy leaves no window and no countdown. */
    static void bindThenDestroy(Service service, String handler) {
        new AppSettings(service).setSleepTime(1000); // a countdown with no sleeper thread
        service.sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.timer.start"));
        ShadowLooper.idleMainLooper();
        // The service is already started with its window, so the bind must leave the count at one.
        service.onBind(new Intent());
        assertEquals(1, playerWindows(service));
        service.onDestroy();
        assertEquals(0, playerWindows(service));
        assertFalse(counting(service, handler));
    }

    static Notification notification(Context context) {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // The first posted notification, or null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void startAsksForTheOverlayPermissionThenRunsTheCloseTargetAndThePlayerHidden() {
        // At start both the player window and the close target exist but are hidden.
        assertEquals(View.GONE, window().getVisibility());
        assertEquals(View.GONE, window(player, true).getVisibility());
        ShadowSettings.setCanDrawOverlays(false);
        // A second screen built while overlays are denied must ask for the permission and start no
        // service; once permission is granted and RESULT_OK comes back, it starts ServiceFloating.
        MainActivityFloating asking = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        Intent ask = shadowOf(asking).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals(null, shadowOf(asking).peekNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(asking).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(ServiceFloating.class.getName(), shadowOf(asking).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void playingFromAListPlaysTheServedStreamAndShowsTheQueue() throws Exception {
        play(1);
        assertEquals(View.VISIBLE, window().getVisibility());
        // The first fetch is the stream URL built from ApiConfig.BASE_URL, "media/", the video id,
        // ".mp4" and the signature query; the file comes after it.
        assertEquals(DataSource.toDataSource(ApiConfig.BASE_URL + "media/" + videos.get(1).getVideoId()
                + ".mp4?signature=1"), sources.get(0));
        click(R.id.btListVideo);
        ListAdapter queue = ((DragSortListView) view(R.id.lvListVideos)).getInputAdapter();
        assertEquals(videos.size(), queue.getCount());
        // Only the playing row, 1, gets colorPrimaryDark; row 0 stays transparent.
        assertEquals(player.getColor(R.color.colorPrimaryDark), ((ColorDrawable) queue.getView(1, null, null).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) queue.getView(0, null, null).getBackground()).getColor());
    }

    @Test
    public void controlsPlayPauseStepShuffleRepeatAndSeek() throws Exception {
        play(1);
        click(R.id.btPlayPause);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return !media().isPlaying(); // the player pauses on a thread of its own
            }
        });
        click(R.id.btPlayPause);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return media().isPlaying();
            }
        });
        click(R.id.btNext);
        waitPlaying(2);
        click(R.id.btn_lock); // the screen behind locks its orientation
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());
        click(R.id.btBack);
        waitPlaying(1);
        // The player's Random is given seed 3, so the expected shuffle pick is the first
        // nextInt(size) of an equal seed.
        ReflectionHelpers.setField(player, "random", new Random(3));
        click(R.id.btRandom);
        click(R.id.btNext);
        int pick = new Random(3).nextInt(videos.size());
        waitPlaying(pick);
        click(R.id.btRandom);
        int[] icons = {R.drawable.ic_repeat_one_focus, R.drawable.ic_repeat_focus, R.drawable.ic_repeat_normal};
        // Three clicks give modes 1, 2 and then 3 % 3 = 0, each with its own icon: repeat one,
        // repeat all, then normal.
        for (int mode = 1; mode <= 3; mode++) {
            click(R.id.btRepeat);
            assertEquals(mode % 3, settings.getRepeatMode());
            assertEquals(icons[mode - 1], shadowOf(view(R.id.btRepeat).getBackground()).getCreatedFromResId());
        }
        SeekBar bar = view(R.id.sbPlayer);
        // Drag-seek to 300000 of 600000 ms; the position must land in [300000, 400000).
        player.onStartTrackingTouch(bar);
        bar.setProgress(300000);
        player.onStopTrackingTouch(bar);
        final MediaPlayer seeked = media();
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return seeked.getCurrentPosition() >= 300000;
            }
        });
        assertTrue(seeked.getCurrentPosition() < 400000); // moved there, not to the end
        player.onStartTrackingTouch(bar);
        // 599000 is 1 s before the 600000 end, so playback finishes and row pick + 1 plays.
        bar.setProgress(599000);
        player.onStopTrackingTouch(bar);
        waitPlaying(pick + 1); // at the end the next one plays
    }

    @Test
    public void draggingAQueueRowReordersTheQueueAndNextFollowsIt() throws Exception {
        play(1);
        click(R.id.btListVideo);
        DragSortListView queue = view(R.id.lvListVideos);
        // The order [v0, v1, v2, v3, v4] becomes [v0, v2, v3, v1, v4], so next after index 3 must
        // play v4, which is videos[4].
        queue.moveItem(1, 3); // the playing row moves down
        assertEquals(videos.get(1).getVideoId(), ((VideoObject) queue.getInputAdapter().getItem(3)).getVideoId());
        click(R.id.btNext);
        waitPlaying(4);
    }

    @Test
    public void droppingTheWindowOnTheCloseTargetClosesThePlayer() throws Exception {
        play(1);
        dragToTarget(view(R.id.surfaceView), (ImageView) window(player, true));
        // The media player must reach END and the notification must be gone.
        assertEquals(View.GONE, window().getVisibility()); // hidden: the floating main screen runs
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media()).getState());
        assertEquals(null, notification(player));
    }

    @Test
    public void aTapTurnsFullScreenAndOpensTheScreenWhoseBackFloatsItAgain() throws Exception {
        play(1);
        // The main screen is destroyed before the tap, so the full-screen view has to be opened
        // fresh from the application.
        screen.pause().stop().destroy();
        touch(view(R.id.surfaceView), MotionEvent.ACTION_DOWN, 10);
        touch(view(R.id.surfaceView), MotionEvent.ACTION_UP, 10);
        // A tap (down then up at the same spot) sets player mode 1 and widens the window to the
        // display width.
        assertEquals(1, settings.getPlayerMode());
        assertEquals(player.getResources().getDisplayMetrics().widthPixels, window().getLayoutParams().width);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The screen that the tap started is built from its intent; pressing back there restores
        // mode 0 and a WRAP_CONTENT width.
        Robolectric.buildActivity(MainActivityFloating.class, open).setup().get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, settings.getPlayerMode());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().getLayoutParams().width);
    }

    @Test
    public void theNotificationShowsTheVideoAndItsCloseClosesThePlayer() throws Exception {
        play(1);
        Notification shown = notification(player);
        assertEquals(videos.get(1).getTitle(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The first notification action must hide the window, finish the screen and remove the
        // notification.
        shown.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, window().getVisibility());
        assertTrue(screen.get().isFinishing());
        assertEquals(null, notification(player));
    }

    @Test
    public void theSleepTimerClosesThePlayerUnlessTurnedOff() throws Exception {
        play(1);
        sleepDialog(view(R.id.btn_sleep), true);
        // Start and then Turn off: after 2500 ms the window is still visible.
        sleepDialog(view(R.id.btn_sleep), false);
        idleFor(2500);
        assertEquals(View.VISIBLE, window().getVisibility());
        // Started again and left on, the timer must hide the window and finish the screen.
        sleepDialog(view(R.id.btn_sleep), true);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return window().getVisibility() == View.GONE;
            }
        });
        assertTrue(screen.get().isFinishing());
        idleFor(1500);
        assertFalse(counting(player, "sleepHandler")); // the countdown ended with the timer
    }

    @Test
    public void aBindAddsNoSecondWindowAndDestroyLeavesNone() {
        bindThenDestroy(player, "sleepHandler");
    }

    @Test
    public void aSecondPickWhileTheFirstStillLoadsPlaysOnlyTheSecond() throws Exception {
        videos = tapRow(screen.get(), 1);
        synchronized (Class.forName("android.app.ContextImpl")) { // held, a loader waits at its first settings read
            tapRow(screen.get(), 2);
            ShadowLooper.idleMainLooper(); // both picks handled before the first one's stream is found
        }
        waitPlaying(2);
        idleFor(1000);
        assertEquals(4, players.size()); // one per pick, then the second's stream and its file
        // Video 1's load was overtaken by the second pick, so it must not be marked cached.
        assertFalse(new FavoriteStore(player).isCached(videos.get(1).getVideoId()));
    }

    @Test
    public void theCacheModeDownloadsThePlayedVideoAndDeleteCacheFileRemovesIt() throws Exception {
        play(1);
        final File file = new File(source());
        // The played source is a local file path, and the file must hold data.
        assertTrue(file.length() > 0);
        SeekBar bar = view(R.id.sbPlayer);
        // Download progress shows as secondary progress on the seek bar.
        assertTrue(bar.getSecondaryProgress() > 0);
        // Popular row 1 must show "Cached" once the download is done.
        final TextView cached = popular(screen.get()).getChildAt(1).findViewById(R.id.txt_cache);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return cached.getText().toString().equals("Cached");
            }
        });
        click(R.id.btNext);
        waitPlaying(2);
        int fetched = sources.size();
        click(R.id.btBack);
        waitPlaying(1);
        // Going back to video 1 adds exactly one DataSource, and its secondary progress is full.
        assertEquals(fetched + 1, sources.size()); // the file, without a stream
        assertEquals(bar.getMax(), bar.getSecondaryProgress());
        AppUtils.deleteCacheFile(screen.get(), videos.get(1)); // the row menu's Delete cache file
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return !file.exists() && cached.getText().length() == 0;
            }
        });
        // After the delete, the file is gone, the row label is empty and the store no longer lists
        // it as cached.
        assertFalse(new FavoriteStore(player).isCached(videos.get(1).getVideoId()));
    }

    @Test
    public void everyPlayedVideoEntersHistory() throws Exception {
        play(1);
        click(R.id.btNext);
        waitPlaying(2);
        List<VideoObject> history = new FavoriteStore(player).getHistory();
        // History is newest first: the video played last, 2, is at index 0 and video 1 follows.
        assertEquals(videos.get(2).getVideoId(), history.get(0).getVideoId());
        assertEquals(videos.get(1).getVideoId(), history.get(1).getVideoId());
    }
}
