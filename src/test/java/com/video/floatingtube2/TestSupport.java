package com.video.floatingtube2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;
import unnamed.ApiConfig;
import unnamed.AppSettings;
import unnamed.DatabaseManager;
import unnamed.HttpHelper;
import unnamed.StreamLoader;

/**
 * Shared by the tests: the replacement server on the app's default address, waiting on the main
 * looper while the app's worker threads talk to it, and the app's start as the launcher runs it.
 */
public final class TestSupport {

    public interface Check {
        boolean ok() throws Exception;
    }

    private static ReplacementServer server;

    private TestSupport() {
    }

    public static synchronized ReplacementServer server() throws IOException {
        if (server == null) {
            // The port of the address the app reads (ApiConfig.BASE_URL), 8089 unless set.
            server = ReplacementServer.start(Uri.parse(ApiConfig.BASE_URL).getPort());
        }
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * The app keeps its database connection and its cache loader in statics, which outlive a test
     * under Robolectric: each test starts with new ones, as a new process would. The API key that
     * the config hands out is stored, as the splash stored it on an earlier start.
     */
    public static void freshApp() throws Exception {
        ReflectionHelpers.setStaticField(StreamLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "database", null);
        server();
        new AppSettings(context()).setYoutubeApiKey(new JSONObject(HttpHelper.get(ApiConfig.CONFIG_URL
                + context().getPackageName())).getString("youtube_api_key"));
    }

    /** Runs the main looper (and its clock) until the check holds; fails after 15 s. */
    public static void waitUntil(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, letting posted and delayed work happen. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The activity the given one started last, built and brought up as the system would. */
    public static <T extends Activity> ActivityController<T> followStart(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The splash as the launcher starts it, run through its config load until it finishes. */
    public static GoMainActivity runSplash() throws Exception {
        final GoMainActivity splash = Robolectric.buildActivity(GoMainActivity.class).setup().get();
        waitUntil(new Check() {
            @Override
            public boolean ok() {
                return splash.isFinishing();
            }
        });
        return splash;
    }

    /** The splash through its config load, then the main screen it opens. */
    public static MainActivity startApp() throws Exception {
        server();
        return followStart(runSplash(), MainActivity.class).get();
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drags the row sideways across the list and lets go, as a finger swipes it away. */
    public static void swipe(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = list.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 15f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + list.getWidth() * 2 / 3f, y, 0));
    }
}
