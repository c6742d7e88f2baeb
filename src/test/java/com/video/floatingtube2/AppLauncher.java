package com.video.floatingtube2;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

/**
 * The start command's launcher (README): it does the host's part only. It starts the replacement
 * server and sets the config's isEnablePlayer from the system property floatingtube.isEnablePlayer
 * when that is given, grants the overlay permission as the user would, launches GoMainActivity as
 * the launcher would, brings up the screen it opens and the services that screen starts, runs the
 * main looper until the first tab has loaded, and prints what the screen shows. Not part of the
 * test run (its name matches no test pattern); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ReplacementServer server = TestSupport.server();
        String enablePlayer = System.getProperty("floatingtube.isEnablePlayer");
        if (enablePlayer != null) {
            server.setConfig(TestSupport.context().getPackageName(), "isEnablePlayer", enablePlayer);
        }
        ShadowSettings.setCanDrawOverlays(true);
        Intent next = Shadows.shadowOf(TestSupport.runSplash()).getNextStartedActivity();
        final FragmentActivity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(FragmentActivity.class), next).setup().get();
        final RecyclerView list = FloatingPlayerTest.popular(main);
        final List<String> services = new ArrayList<String>();
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() throws Exception {
                // the floating screens start ServiceFloating, then their player service
                for (Intent i; (i = Shadows.shadowOf(main).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                            .create().startCommand(0, services.size() + 1);
                    services.add(i.getComponent().getClassName());
                }
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && (main instanceof MainActivity || services.size() == 2);
            }
        });
        TestSupport.idleFor(500);
        System.out.println("== " + main.getClass().getSimpleName() + ": " + main.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i), new StringBuilder()));
        }
        System.out.println("  (" + list.getAdapter().getItemCount() + " videos in the first tab)");
        for (String service : services) {
            System.out.println("  running: " + service);
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
