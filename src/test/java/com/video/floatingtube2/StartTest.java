/*
 * Checks the app's first start against the ReplacementServer: the splash loads the config, stores
 * its separator and the API key, and then starts a main screen. Which screen it starts depends on
 * the config's isEnablePlayer value, and it falls back to MainActivity when the server is down.
 * Each test begins with no stored key, so the splash has to fetch the key itself. opened() runs a
 * splash until it finishes and returns the intent it started.
 */
package com.video.floatingtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;
import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.YoutubeApi;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
        // a first start: no key stored yet
        new AppSettings(TestSupport.context()).setYoutubeApiKey("");
    }

    @Test
    public void splashStoresTheConfigAndOpensTheMainScreen() throws Exception {
        MainActivity main = TestSupport.startApp();
        AppSettings settings = new AppSettings(main);
        assertEquals(ReplacementServer.KEYWORD, settings.getSeparatorYT());
        // the key data.txt's config hands out is the one the server accepts
        assertEquals("replacement-api-key", ApiKeys.getApiKey(main));
        // The server answers a search only for the stored key, and another key gets an empty
        // result. Together these two checks show that the fetched key is the one the requests
        // carry.
        assertFalse(new YoutubeApi(main).searchVideos("music", ApiKeys.getApiKey(main), 0).isEmpty());
        assertTrue(new YoutubeApi(main).searchVideos("music", "another-key", 0).isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theConfigsIsEnablePlayerChoosesTheMainScreen() throws Exception {
        // The array index is the config value: "0" selects MainActivity, "1" MainActivityFloating
        // and "2" MainActivityFloatingWebView.
        Class<?>[] screens = {MainActivity.class, MainActivityFloating.class, MainActivityFloatingWebView.class};
        ReplacementServer server = TestSupport.server();
        try {
            for (int value = 0; value < screens.length; value++) {
                server.setConfig(TestSupport.context().getPackageName(), "isEnablePlayer", String.valueOf(value));
                assertEquals(screens[value].getName(), opened().getComponent().getClassName());
            }
        } finally {
            // The server lives in TestSupport's static field and outlives this test, so the value
            // goes back to "0" even when an assertion fails.
            server.setConfig(TestSupport.context().getPackageName(), "isEnablePlayer", "0");
        }
    }

    @Test
    public void splashOpensTheMainScreenWithTheServerDown() throws Exception {
        // With no server the config load fails, yet the splash still finishes, opens MainActivity
        // and leaves the separator empty.
        TestSupport.stopServer();
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
        assertEquals("", new AppSettings(TestSupport.context()).getSeparatorYT());
        // The splash's progress dialog was created, and it is no longer showing once the splash
        // has finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The screen the splash starts after its config load. */
    private static Intent opened() throws Exception {
        return Shadows.shadowOf(TestSupport.runSplash()).getNextStartedActivity();
    }
}
