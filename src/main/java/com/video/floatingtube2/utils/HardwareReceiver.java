/*
 * Wraps a receiver, registered at runtime, for the close-system-dialogs broadcast and turns its
 * reason extra into two listener callbacks. register and unregister must be paired on the same
 * Context.
 */
package com.video.floatingtube2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system dialogs closing: a Home press (reason "homekey") calls
 * onHardwareDisconnected, any other reason onHardwareConnected.
 */
public class HardwareReceiver {
    private Context context;
    private HardwareListener listener;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Comparing from the literal sends a missing reason extra (null) to the else branch,
            // so it counts as connected.
            if ("homekey".equals(reason)) {
                // The listener is called without a null check, so setListener must run before
                // register.
                listener.onHardwareDisconnected();
            } else {
                listener.onHardwareConnected();
            }
        }
    };

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface HardwareListener {
        void onHardwareConnected();

        void onHardwareDisconnected();
    }
}
