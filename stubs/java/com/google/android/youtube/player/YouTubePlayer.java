/*
 * Stand-in for the YouTube Android Player API, which no registry serves: the player interface
 * with only the members PlayerActivity and YouTubeFailureRecoveryActivity call.
 * YouTubePlayerFragment hands out the one implementation.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Lets the app lay out its own views in full screen. */
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    /** The stand-in ignores the flags. */
    void setFullscreenControlFlags(int flags);

    /** Plays the video with this id; the stand-in records it and reports "loading". */
    void loadVideo(String videoId);

    /** Sets full screen; the stand-in records it and does not call the fullscreen listener. */
    void setFullscreen(boolean fullscreen);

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
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int millis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }
}
