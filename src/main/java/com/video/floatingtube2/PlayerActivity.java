/*
 * Plays YouTube videos in an embedded player fragment above a two-tab pager. One tab lists the
 * current playlist and the other shows videos related to whatever is loading. onCreate reads the
 * starting list and index from the launching intent, builds the tabs, starts player initialization
 * and registers a receiver. Once the player is ready, onInitializationSuccess fills the playlist
 * tab and plays the chosen video. Each playVideo call loads the video, records it in history
 * through the counter kept in AppSettings, and highlights it in the playlist tab, while the state
 * listener refreshes the related tab on each load.
 */
package com.video.floatingtube2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.FavoriteStore;
import unnamed.FragmentPageAdapter;
import unnamed.RelatedFragment;
import unnamed.VideoListFragment;

public class PlayerActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener {

    Context context;

    ViewPager viewPager;

    FragmentPageAdapter pagerAdapter;
    PagerSlidingTabStrip tabStrip;
    VideoListFragment playingFragment;
    RelatedFragment relatedFragment;

    private YouTubePlayerFragment playerFragment;
    private YouTubePlayer player;
    private PlayerStateListener stateListener;
    private PlaybackListener playbackListener;
    /**
     * Index into videoList of the video chosen through the intent or a broadcast; it is -1 until
     * one is read.
     */
    private int currentIndex = -1;
    private String[] tabTitles = {"PLAYING", "RELATED"};

    private ArrayList<VideoObject> videoList;
    private VideoObject currentVideo;

    List<BaseFragment> fragments;

    private AppSettings preferences;
    private FavoriteStore historyDb;

    /**
     * Kept in step with the player by setFullscreen and read by onBackPressed to decide whether
     * Back only leaves fullscreen.
     */
    public boolean isFullscreen = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        context = this;
        preferences = new AppSettings(context);

        videoList = new ArrayList<VideoObject>();

        historyDb = new FavoriteStore(this);
        // The field is replaced by what loadIntentVideos returns; without a videoLists extra that
        // is the empty list made above, and currentVideo stays null, so nothing plays at start.
        videoList = loadIntentVideos();

        // Views are built before player initialization starts, so playingFragment and
        // relatedFragment exist by the time onInitializationSuccess and the state listener reach
        // them.
        setupViews();
        initPlayerFragment();
        registerActionReceiver();
    }

    private void setupViews() {
        fragments = new ArrayList<BaseFragment>();
        playingFragment = new VideoListFragment();
        relatedFragment = new RelatedFragment();

        fragments.add(playingFragment);
        fragments.add(relatedFragment);

        viewPager = findViewById(R.id.pager);
        tabStrip = findViewById(R.id.tab);

        pagerAdapter = new FragmentPageAdapter(
                getSupportFragmentManager(),
                fragments,
                tabTitles);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // With two pages, a limit equal to the fragment count keeps both tabs alive, so the
        // related tab can be updated while the playing tab is shown.
        viewPager.setOffscreenPageLimit(fragments.size());
        tabStrip.setViewPager(viewPager);

        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorHeight(7);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setUnderlineColor(Color.GRAY);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorColor(Color.WHITE);

        tabStrip.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        // All three callbacks are empty, so this activity does nothing on page changes.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) { }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageScrollStateChanged(int state) { }
        });
    }

    private ArrayList<VideoObject> loadIntentVideos() {
        Bundle bundle = getIntent().getExtras();

        // The playlist is read only when videoLists is present. A missing videoPosition defaults
        // to index 0, and an index outside the list (for example 5 in a 3-item list) leaves
        // currentVideo unset.
        if (bundle != null && bundle.containsKey("videoLists")){
            videoList = bundle.getParcelableArrayList("videoLists");
            if (videoList == null) {
                videoList = new ArrayList<VideoObject>();
            }
            if (bundle != null && bundle.containsKey("videoPosition")) {
                currentIndex = bundle.getInt("videoPosition");
            } else {
                currentIndex = 0;
            }
            if (currentIndex >= 0 && currentIndex < videoList.size()) {
                currentVideo = videoList.get(currentIndex);
            }
        }

        return videoList;
    }

    private void initPlayerFragment() {
        // The player fragment comes from the layout through the platform fragment manager, while
        // the tabs use the support manager.
        playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);

        try{
            // Initialization reports back to this activity through onInitializationSuccess. An
            // exception from the call is only logged; until a player arrives, playVideo and
            // setFullscreen do nothing because player is null.
            playerFragment.initialize(ApiKeys.getApiKey(this), this);
        }catch (Exception e){
            e.printStackTrace();
        }

        stateListener = new PlayerStateListener();
        playbackListener = new PlaybackListener();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // A restored player is kept and gets this activity's listeners, but its playlist is not
        // set again and nothing is loaded from this callback.
        player = youTubePlayer;

        // The custom-layout flag leaves fullscreen layout to the app, which this activity handles
        // in setFullscreen through window flags.
        player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(stateListener);
        player.setPlaybackEventListener(playbackListener);
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

        if (!wasRestored) {
            // The tab gets the list and the intent's video starts only on a fresh player; a null
            // currentVideo plays nothing.
            setPlaylist(videoList);
            playVideo(currentVideo);
        }
    }

    private void setPlaylist(ArrayList<VideoObject> list) {
        // An empty list is not passed on, so the tab keeps its previous contents.
        if (list.size() > 0 && playingFragment != null) {
            playingFragment.setVideos(list);
        }
    }

    private void updateRelated(VideoObject video) {
        if (relatedFragment != null && video != null) {
            relatedFragment.setVideo(video);
        }
    }

    @Override
    protected YouTubePlayer.Provider createPlayerProvider() {
        return playerFragment;
    }

    public void playVideo(VideoObject video) {
        if (player != null && video != null) {
            // currentVideo is set before loadVideo so the onLoading callback hands this video to
            // the related tab.
            currentVideo = video;
            player.loadVideo(video.getVideoId());
            recordHistory(currentVideo);
            // Each play also jumps the pager back to the playing tab and marks the video there.
            viewPager.setCurrentItem(0);
            playingFragment.selectVideo(currentVideo);
        }
    }

    public void clearState(){
    }

    final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {
        private PlaybackListener() { }

        @Override public void onPlaying() { }
        @Override public void onBuffering(boolean isBuffering) { }
        @Override public void onStopped() { }
        @Override public void onPaused() { }
        @Override public void onSeekTo(int millis) { }
    }

    final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

        private PlayerStateListener() { }

        @Override public void onLoading() {
            // Runs for every load started by playVideo, keeping the related tab in step with
            // currentVideo.
            updateRelated(currentVideo);
        }

        @Override public void onLoaded(String videoId) { }

        @Override public void onAdStarted() { }

        @Override public void onVideoStarted() { }

        /**
         * When a video ends, the same currentVideo is loaded again. It repeats, and recordHistory
         * runs again, giving it a fresh history order.
         */
        @Override public void onVideoEnded() {
            clearState();
            playVideo(currentVideo);
        }

        @Override public void onError(YouTubePlayer.ErrorReason errorReason) {  }
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        setFullscreen(fullscreen);
    }

    /**
     * Does nothing before the player exists. Flags are swapped in pairs so that exactly one of
     * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN is set after each call.
     */
    private void setFullscreen(boolean fullscreen) {
        if (player != null) {
            isFullscreen = fullscreen;
            player.setFullscreen(fullscreen);

            if (fullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape turns fullscreen on and any other orientation turns it off, through the same
        // path as the player's own toggle.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
        } else {
            setFullscreen(false);
        }
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.float.usd.action.it.item.listview.clicked");
        filter.addAction("com.float.usd.action.it.play.this.position");
        AppUtils.registerAppReceiver(this, receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A clicked list replaces the playlist only when the extra is present and the position
            // fits; for example, position 3 in a 3-item list is ignored.
            if(action.equals("com.float.usd.action.it.item.listview.clicked")) {
                ArrayList<VideoObject> list = intent.getParcelableArrayListExtra("videoLists");
                int position = intent.getIntExtra("videoPosition", 0);
                if (list != null && position >= 0 && position < list.size()) {
                    videoList = list;
                    currentIndex = position;
                    setPlaylist(videoList);
                    playVideo(videoList.get(currentIndex));
                }
            } else if (action.equals("com.float.usd.action.it.play.this.position")) {
                // Plays an entry of the list the playing tab already holds; the position defaults
                // to 0 when the extra is missing.
                currentIndex = intent.getIntExtra("videoPosition", 0);
                if (playingFragment != null) {
                    currentVideo = playingFragment.getVideo(currentIndex);
                    playVideo(currentVideo);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made by registerActionReceiver in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, and only a later press finishes the activity.
        if (isFullscreen && player != null) {
            setFullscreen(false);
        } else {
            this.finish();
        }
    }

    /**
     * Each call takes the next history count as the video's history id and advances the counter by
     * one.
     */
    public void recordHistory(VideoObject video) {
        video.setHistoryOrder(preferences.getHistoryCounter());
        preferences.setHistoryCounter(preferences.getHistoryCounter() + 1);
        // Whether a row exists is decided by video id, so replaying a video updates its row
        // instead of adding a second one. A refresh broadcast then tells listeners the history
        // changed.
        if (historyDb.exists(video.getVideoId())) {
            historyDb.update(video);
        } else {
            historyDb.insert(video);
        }
        sendBroadcast(new Intent("com.float.usd.action.it.refresh.history"));
    }
}
