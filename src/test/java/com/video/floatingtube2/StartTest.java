package com.video.floatingtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;
import unnamed.ApiKeys;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshApp() {
        TestSupport.freshApp();
    }

    @Test
    public void splashStoresTheConfigAndOpensTheMainScreen() throws Exception {
        MainActivity main = TestSupport.startApp();
        AppSettings settings = new AppSettings(main);
        assertEquals(ReplacementServer.KEYWORD, settings.getSeparatorYT());
        assertEquals(ReplacementServer.API_KEY, ApiKeys.getApiKey(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void splashOpensTheMainScreenWithTheServerDown() throws Exception {
        TestSupport.stopServer();
        final GoMainActivity splash = Robolectric.buildActivity(GoMainActivity.class).setup().get();
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return splash.isFinishing();
            }
        });
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", new AppSettings(splash).getSeparatorYT());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
