/*
 * Stand-in for the YouTube Android Player API's fragment, which no registry serves: a framework
 * Fragment showing a black view. initialize() reports success asynchronously, once the view is
 * attached (as restored when the fragment came back from saved state), and hands back a player
 * that records the video it is told to play and reports "loading" after each one. It plays nothing.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player player = new Player();
    private boolean restored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String key, final YouTubePlayer.OnInitializedListener listener) {
        Runnable success = new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, restored);
            }
        };
        // A view not yet attached runs the post once it is, after its first layout.
        if (getView() != null) {
            getView().post(success);
        } else {
            new Handler(Looper.getMainLooper()).post(success);
        }
    }

    private static class Player implements YouTubePlayer {
        private String videoId;
        private boolean fullscreen;
        private PlayerStateChangeListener stateListener;

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            if (stateListener != null) {
                stateListener.onLoading();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }
    }
}
