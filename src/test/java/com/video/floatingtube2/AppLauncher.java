package com.video.floatingtube2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's launcher (README): it does the host's part only. It starts the replacement
 * server, launches GoMainActivity as the launcher would, runs the main looper until the screen the
 * splash opens is up and its first tab has loaded, and prints what that screen shows. Not part of
 * the test run (its name matches no test pattern); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        final MainActivity main = TestSupport.startApp();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.viewpager)
                .findViewById(R.id.card_recycler_view);
        TestSupport.waitUntil(new TestSupport.Check() {
            @Override
            public boolean ok() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        TestSupport.idleFor(500);
        System.out.println("== " + main.getClass().getSimpleName() + ": " + main.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i), new StringBuilder()));
        }
        System.out.println("  (" + list.getAdapter().getItemCount() + " videos in the first tab)");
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
