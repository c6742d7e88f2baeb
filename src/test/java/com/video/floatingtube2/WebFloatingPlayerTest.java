/*
 * Drives MainActivityFloatingWebView and ServicePlayerFloatingWebView with the test acting as the
 * player page. The test calls methods on the "PlayerJavaInterface" bridge object found on the
 * WebView, and it reads the last javascript: URL the app loaded as the command the app sent back.
 * Setup builds the screen, runs the ServiceFloating it starts, waits for the start of the player
 * service that follows, and creates that service from the captured intent. Window lookups, row
 * taps, touches, notifications and the sleep dialog reuse FloatingPlayerTest's shared helpers.
 */
package com.video.floatingtube2;

import static com.video.floatingtube2.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.mobeta.android.dslv.DragSortListView;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.ytubedata.ServiceFloating;
import com.video.floatingtube2.ytubedata.ServicePlayerFloatingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

import unnamed.AppSettings;

/** MainActivityFloatingWebView started by an intent: its web-page floating player; the test acts as the player page. */
@RunWith(RobolectricTestRunner.class)
public class WebFloatingPlayerTest {
    private ActivityController<MainActivityFloatingWebView> screen;
    private ServicePlayerFloatingWebView player;
    /**
     * Set by play(row) to the list that was tapped, so load(row) can build the expected command
     * from the same videos.
     */
    private List<VideoObject> videos;

    @Before
    public void startWebFloatingScreen() throws Exception {
        TestSupport.server();
        TestSupport.freshApp();
        // Reports overlay drawing as allowed, because the floating windows are drawn over other
        // apps.
        ShadowSettings.setCanDrawOverlays(true);
        screen = Robolectric.buildActivity(MainActivityFloatingWebView.class,
                new Intent(TestSupport.context(), MainActivityFloatingWebView.class)).setup();
        // Robolectric does not run started services by itself, so ServiceFloating is built from
        // the intent the screen recorded and given start id 1.
        Robolectric.buildService(ServiceFloating.class, next(ServiceFloating.class)).create().startCommand(0, 1);
        // The player service start may not be recorded at once, so the main looper is run until
        // the screen's context shows it.
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return shadowOf(screen.get()).peekNextStartedService() != null;
            }
        });
        player = Robolectric.buildService(ServicePlayerFloatingWebView.class, next(ServicePlayerFloatingWebView.class))
                .create().startCommand(0, 2).get();
    }

    /**
     * Pops the screen's next started service and asserts its class, so setup fails early if the
     * services start in another order.
     */
    private Intent next(Class<?> type) {
        Intent intent = shadowOf(screen.get()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private View window() {
        return FloatingPlayerTest.window(player, false);
    }

    private <T extends View> T view(int id) {
        return (T) window().findViewById(id);
    }

    private ShadowWebView web() {
        return shadowOf((WebView) view(R.id.webView));
    }

    /** A call of the page into the app, through the bridge it is given. */
    private void page(String method, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("PlayerJavaInterface");
        // Every public method with the given name is invoked, so overloads would all run. The
        // boxed arguments are unboxed by reflection, for example 3 to an int and 30L to a long.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Runs any work that the bridge call posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** What the app last told the page to do. */
    private String told() {
        // The app commands the page through loadUrl("javascript:..."), so the last loaded URL is
        // its latest command.
        return web().getLastLoadedUrl();
    }

    private String load(int row) {
        // For example, a row whose id is abc gives javascript:loadVideo("abc");
        return "javascript:loadVideo(\"" + videos.get(row).getVideoId() + "\");";
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int icon(int id) {
        // Compares the drawable resource the background was created from, for example the pause
        // selector while the video is playing.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private void play(int row) throws Exception {
        videos = FloatingPlayerTest.tapRow(screen.get(), row);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return window().getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void startRunsTheCloseTargetAndThePlayerHidden() {
        assertEquals(View.GONE, window().getVisibility());
        assertEquals(View.GONE, FloatingPlayerTest.window(player, true).getVisibility());
    }

    @Test
    public void playingFromAListLoadsThePageWhichThenDrivesThePlayer() throws Exception {
        play(1);
        ShadowWebView.LoadDataWithBaseURL loaded = web().getLastLoadDataWithBaseURL();
        assertEquals("https://www.youtube.com", loaded.baseUrl);
        assertTrue(loaded.data.contains("PlayerJavaInterface"));
        page("onPlayerReady");
        assertEquals(load(1), told());
        // These are YouTube IFrame player states: 3 buffering, 1 playing, 2 paused and 0 ended.
        page("onPlayerStateChanged", 3);
        assertEquals(View.VISIBLE, view(R.id.pbLoading).getVisibility());
        page("onPlayerStateChanged", 1);
        assertEquals(View.GONE, view(R.id.pbLoading).getVisibility());
        assertEquals(R.drawable.selector_ic_pause, icon(R.id.btPlayPause));
        // The page reports whole seconds and the bar uses milliseconds. So 200 s sets the max to
        // 200000 and 30 s sets the progress to 30000, and the remaining 170 s shows as "- 02:50".
        page("onCurrentTimeChanged", 30L, 200L);
        SeekBar bar = view(R.id.sbPlayer);
        assertEquals(200000, bar.getMax());
        assertEquals(30000, bar.getProgress());
        assertEquals("00:30", FloatingPlayerTest.text(window(), R.id.tvCurrentTime));
        assertEquals("- 02:50", FloatingPlayerTest.text(window(), R.id.tvTotalTime));
        page("onPlayerStateChanged", 2);
        assertEquals(R.drawable.selector_ic_play, icon(R.id.btPlayPause));
        assertEquals(View.VISIBLE, view(R.id.pbLoading).getVisibility());
        // When the video ends, the app advances on its own to row 2 and updates the title.
        page("onPlayerStateChanged", 0);
        assertEquals(load(2), told());
        assertEquals(videos.get(2).getTitle(), FloatingPlayerTest.text(window(), R.id.txtTitle));
    }

    @Test
    public void controlsTellThePageWhatToDo() throws Exception {
        play(1);
        page("onPlayerReady");
        page("onPlayerStateChanged", 1);
        // The button sends pause while the page reports playing; it sends play only after the page
        // reports paused (state 2).
        click(R.id.btPlayPause);
        assertEquals("javascript:pauseVideo();", told());
        page("onPlayerStateChanged", 2);
        click(R.id.btPlayPause);
        assertEquals("javascript:playVideo();", told());
        click(R.id.btNext);
        assertEquals(load(2), told());
        click(R.id.btn_lock); // the screen behind locks its orientation
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());
        // Back returns from row 2 to row 1.
        click(R.id.btBack);
        assertEquals(load(1), told());
        page("onCurrentTimeChanged", 30L, 200L);
        SeekBar bar = view(R.id.sbPlayer);
        // The drag is wrapped in start and stop calls, as a finger drag would be. The 90500 ms
        // position is sent as whole seconds, truncated to 90.
        player.onStartTrackingTouch(bar);
        bar.setProgress(90500);
        player.onStopTrackingTouch(bar);
        assertEquals("javascript:seekTo(90)", told());
        click(R.id.btRepeat); // one: next plays the same again
        click(R.id.btNext);
        assertEquals(load(1), told());
        // From the one-song mode, two more presses bring the stored mode back to 0, so the cycle
        // has three steps.
        click(R.id.btRepeat);
        click(R.id.btRepeat);
        assertEquals(0, new AppSettings(player).getRepeatMode());
        // Putting a seeded Random into the service makes shuffle's choice repeatable: the first
        // nextInt(size) of the same seed gives the expected row.
        ReflectionHelpers.setField(player, "random", new Random(3));
        click(R.id.btRandom);
        click(R.id.btNext);
        assertEquals(load(new Random(3).nextInt(videos.size())), told());
        // The quality command carries the display width in pixels; the first press sends true and
        // shows "HD", and the second press sends false.
        int width = player.getResources().getDisplayMetrics().widthPixels;
        click(R.id.btn_quality);
        assertEquals("HD", FloatingPlayerTest.text(window(), R.id.btn_quality));
        assertEquals("javascript:setQuality(\"" + width + "\", true);", told());
        click(R.id.btn_quality);
        assertEquals("javascript:setQuality(\"" + width + "\", false);", told());
    }

    @Test
    public void queueDragFullScreenCloseTargetAndSleepTimerWorkAsInTheTwin() throws Exception {
        play(1);
        page("onPlayerReady");
        click(R.id.btListVideo);
        ((DragSortListView) view(R.id.lvListVideos)).moveItem(1, 3); // the playing row moves down
        click(R.id.btNext);
        assertEquals(load(4), told());
        View touch = view(R.id.viewTouch);
        // A tap at one point, down then up, expands the window to the full display width; back on
        // the screen restores WRAP_CONTENT.
        FloatingPlayerTest.touch(touch, MotionEvent.ACTION_DOWN, 10);
        FloatingPlayerTest.touch(touch, MotionEvent.ACTION_UP, 10);
        assertEquals(player.getResources().getDisplayMetrics().widthPixels, window().getLayoutParams().width);
        screen.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().getLayoutParams().width);
        // Dropping the window on the close target hides it and sends stopVideo to the page.
        FloatingPlayerTest.dragToTarget(touch, (ImageView) FloatingPlayerTest.window(player, true));
        assertEquals(View.GONE, window().getVisibility());
        assertEquals("javascript:stopVideo();", told());
        // Plays again so the notification and the sleep timer can be checked on a visible window.
        play(1);
        Notification shown = FloatingPlayerTest.notification(player);
        assertEquals(videos.get(1).getTitle(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        FloatingPlayerTest.sleepDialog(view(R.id.btn_sleep), true);
        waitUntil(new TestSupport.Check() {
            public boolean ok() {
                return window().getVisibility() == View.GONE;
            }
        });
        // When the sleep timer fires, it hides the window, finishes the screen and removes the
        // notification.
        assertTrue(screen.get().isFinishing());
        assertEquals(null, FloatingPlayerTest.notification(player));
        // Runs the looper for another 1.5 s so that any leftover timer posts would be pending when
        // the check runs.
        TestSupport.idleFor(1500);
        assertFalse(FloatingPlayerTest.counting(player, "timerHandler")); // the countdown ended with the timer
    }

    @Test
    public void aBindAddsNoSecondWindowAndDestroyLeavesNone() {
        // Uses FloatingPlayerTest's shared check, naming this service's handler field.
        FloatingPlayerTest.bindThenDestroy(player, "timerHandler");
    }
}
