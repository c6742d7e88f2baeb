/*
 * Stand-in for the YouTube Android Player API, which no registry serves: the player interface
 * with only the members PlayerActivity and YouTubeFailureRecoveryActivity call, under the names
 * they call. YouTubePlayerFragment hands out the one implementation.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Player flags; the stand-in ignores them. */
    void a(int flags);

    /** Plays the video with this id; the stand-in records it and reports "loading". */
    void a(String videoId);

    /** Sets full screen; the stand-in records it and does not call the fullscreen listener. */
    void a(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStyle(PlayerStyle style);

    enum PlayerStyle {
        DEFAULT
    }

    enum ErrorReason {
        UNKNOWN
    }

    interface Provider {
        void initialize(String key, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlaybackEventListener {
        void a();

        void b();

        void c();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int millis);
    }

    interface PlayerStateChangeListener {
        /** Loading a video. */
        void a();

        void onLoaded(String videoId);

        void b();

        void c();

        /** The video ended. */
        void d();

        void onError(ErrorReason reason);
    }
}
