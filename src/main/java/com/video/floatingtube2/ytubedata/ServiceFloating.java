/*
 * Owns an overlay window holding the close mark and changes it only in response to four app
 * broadcasts. onCreate builds the drawable, adds the view to the WindowManager and registers the
 * receiver; onDestroy undoes both. The sender shares the mark's state with this service only
 * through these broadcasts.
 */
package com.video.floatingtube2.ytubedata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import unnamed.AppUtils;

/**
 * The drag-to-close target: a round close mark at the bottom centre of the screen. It shows while
 * the floating player is dragged and turns red while the player is over it; dropping the player
 * there is handled by the player service.
 */
public class ServiceFloating extends Service {
    private WindowManager windowManager;
    private ImageView closeView;
    private GradientDrawable closeBackground;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.float.usd.action.it.show.delete.fl".equals(action)) {
                closeView.setVisibility(View.VISIBLE);
            } else if ("com.float.usd.action.it.hidden.delete.fl".equals(action)) {
                closeView.setVisibility(View.GONE);
                // Hiding also resets the colour, so the next drag starts grey even if the player
                // was released while over the mark.
                closeBackground.setColor(Color.DKGRAY);
            } else if ("com.float.usd.action.it.move.to.fl".equals(action)) {
                closeBackground.setColor(Color.RED);
            } else if ("com.float.usd.action.it.remove.to.fl".equals(action)) {
                closeBackground.setColor(Color.DKGRAY);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        float density = getResources().getDisplayMetrics().density;

        closeBackground = new GradientDrawable();
        closeBackground.setShape(GradientDrawable.OVAL);
        closeBackground.setColor(Color.DKGRAY);
        closeView = new ImageView(this);
        closeView.setBackground(closeBackground);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // CENTER keeps the system close icon at its own size in the middle of the circle instead
        // of scaling it to fill.
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        closeView.setVisibility(View.GONE);

        // 64 dp in pixels: at a density of 3.0 this is a 192 px square.
        int size = (int) (64 * density);
        // Not focusable and not touchable, so the mark never takes key input and touches pass
        // through to the windows below, including the dragged player.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With bottom gravity, y is measured up from the bottom edge: 24 dp, which is 72 px at
        // density 3.0.
        params.y = (int) (24 * density);
        windowManager.addView(closeView, params);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.float.usd.action.it.show.delete.fl");
        filter.addAction("com.float.usd.action.it.hidden.delete.fl");
        filter.addAction("com.float.usd.action.it.move.to.fl");
        filter.addAction("com.float.usd.action.it.remove.to.fl");
        // Goes through the helper so that only this app can send the four actions.
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate. The receiver goes first, so no late broadcast
        // reaches a view that has been removed.
        unregisterReceiver(actionReceiver);
        windowManager.removeView(closeView);
    }
}
