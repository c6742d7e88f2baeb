/*
 * Runs a video player in an overlay window added through WindowManager, driving an Android
 * MediaPlayer that draws onto a SurfaceView and switching between a small draggable box and a
 * full-screen layout. Playback enters at playIndex, which picks a VideoObject from the shared
 * videoList. startPlayer then plays a cached local file or a stream URL already on the video, or
 * starts a background fetch that calls startPlayer again once URLs arrive. MediaPlayer callbacks
 * move the playState field through its enum values, and play, pause, seekTo, getDuration and
 * getCurrentPosition check that field before touching the player. Other screens drive the service
 * by broadcasts handled in actionReceiver, and it reports back the same way; a sleep-timer thread
 * and a handler countdown can close it. initService (from onCreate or onBind) must run before any
 * view, settings or store field is used.
 */
package com.video.floatingtube2.ytubedata;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.floatingtube2.MainActivityFloating;
import com.video.floatingtube2.R;
import com.mobeta.android.dslv.DragSortListView;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.utils.HardwareReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.DurationFormatter;
import unnamed.FavoriteStore;
import com.mobeta.android.dslv.DragSortController;
import unnamed.PlayerControls;
import unnamed.PlaylistDialogs;
import unnamed.StreamLoader;
import unnamed.VideoListAdapter;
import unnamed.WeakHandler;
import unnamed.YoutubeApi;

/**
 * The service is itself the listener for media, surface, click, touch, seek-bar and hardware
 * events, so every callback below reads and writes the same fields and the same playState instead
 * of going through separate listener objects.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ServicePlayerFloating extends Service
        implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {


    //set time click for sapp player
    private static int clickDelay = 200;
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    private boolean fullScreen = false;
    private RelativeLayout floatingLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout surfaceLayout;
    // Box size in pixels. updateLayoutMode resets both to the default dimension each time, then
    // updateSizeFromSetting may replace them with the small, medium or large dimension.
    int playerWidth = 0;
    int playerHeight = 0;

    private View spaceView;
    private TextView titleText;
    // updateLayoutMode sets these to the display height and width and passes them to setSize as
    // full-screen window sizes. applyPlayerLayout also reads them as margins when the views are
    // first built, and at that point both are still 0.
    int marginTop = 0;
    int marginLeft = 0;

    // Returned by onBind. PlayerBinder declares no members, so a bound client receives only the
    // IBinder and no reference to this service through it.
    private PlayerBinder binder;
    private Button nextButton, backButton;
    private Button playPauseButton;
    private Button repeatButton, randomButton;

    private Button listButton;
    private TextView currentTimeText, totalTimeText;
    private ImageView backMainButton, lockButton, addPlaylistButton;
    private ImageView lockButton2;
    private ImageView sleepButton;
    private ImageView sleepButton2;
    private ImageView youtubeLogo;

    private ProgressBar loadingBar;
    private SeekBar seekBar;
    // Re-read from surfaceView on every startPlayer, and the service re-adds itself as callback
    // each time, so surfaceCreated can attach a player that was created before the surface
    // existed.
    public SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;
    // Set at the end of initService. onBind checks it, so a bind after onCreate does not add a
    // second overlay or register the receivers again. onConfigurationChanged skips relayout until
    // it is true.
    private boolean serviceStarted = false;
    private LinearLayout topLayout, topLayout2;
    private RelativeLayout bottomLayout;
    private DragSortListView videoListView;
    // Covers the surface while a new video is loading or the player closes. playIndex and
    // closePlayer show it, and the progress tick hides it once playback position is under 2000 ms.
    View blackView;

    private AppSettings appSettings;
    private FavoriteStore favoriteStore;
    private PlayerControls playerControls;
    private StreamLoader streamLoader;
    // The single set of window parameters for floatingLayout. setSize, closePlayer and the drag
    // code in onTouch all write into this same object before calling updateViewLayout.
    WindowManager.LayoutParams layoutParams;

    DisplayMetrics displayMetrics;

    // Called by DragSortListView when a long-pressed row is dropped; a drop onto the same row
    // changes nothing.
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                //swap item
                videoListAdapter.move(from, to);
                // After the adapter reorders its rows, the service adopts the adapter's list as
                // videoList and moves currentIndex to wherever the playing video's id now sits, so
                // next and previous follow the new order without restarting the current video.
                setVideoList(videoListAdapter.getItems(), videoListAdapter.getPosition(getCurrentVideo().getVideoId()));
            }
        }
    };

    // Auto-scroll speed while a dragged row is near the list edge.
    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float frac, long elapsed) {
            // linear distance behavior
            if (frac > 0.8f) {
                // Past 0.8 of the scroll region the speed is the item count divided by 0.001, e.g.
                // 20 items gives 20000, so the list jumps almost at once.
                return videoListAdapter.getCount() / 0.001f;
            } else {
                // Below 0.8 the speed grows linearly, e.g. frac 0.5 gives 5.0.
                return 10.0f * frac;
            }
        }
    };
    // Backs the drawer list. toggleList copies videoList into it each time the drawer opens, so
    // drawer positions match videoList indices for onItemClick and the drop listener.
    VideoListAdapter videoListAdapter;

    // Keeps the "Drag item to Change Order" toast to the first drawer opening of this service
    // instance.
    private boolean dragHintShown = false;
    HardwareReceiver hardwareReceiver;
    // Tracks only which lock icon both lock buttons show. The lock itself is asked for by
    // broadcast on each tap, whatever this value is.
    private boolean lockedState = false;
    // Set true when the user first touches the seek bar. From then on onProgressChanged rewrites
    // the time texts on every progress change, including those made by the progress tick.
    private boolean seeking = false;
    // touch move
    int touchStartX;
    // Window position and raw finger position captured on ACTION_DOWN. Each ACTION_MOVE adds the
    // finger's travel since then to the starting window position.
    int touchStartY;
    float touchStartRawX;
    float touchStartRawY;
    // Time of ACTION_DOWN. An ACTION_UP within clickDelay (200 ms) of it counts as a tap that
    // opens full screen.
    private long touchDownTime;
    // The initializer runs before initWindow assigns layoutParams, so this starts null. onTouch
    // reassigns it to layoutParams on every event, making drags move the same parameters object
    // the rest of the class uses.
    WindowManager.LayoutParams dragLayoutParams = layoutParams;
    // True while a small-mode drag has reached the lower limit. Lifting the finger in that state
    // closes the player.
    boolean nearBottom = false;
    // Dispatches broadcasts by action string. It is registered by registerReceivers only after
    // initWindow has built the views, so every branch can touch floatingLayout and the controls.
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A list row was chosen elsewhere: the overlay is made visible and the sent list is
            // played from the sent position, which defaults to 0 when absent.
            if ("com.float.usd.action.it.item.listview.clicked".equals(action)) {
                if (appSettings.isMainActivityRunning()) {
                    appSettings.setFloatingShowing(true);
                }
                if (getAppContext() != null) {
                    // build view
                    floatingLayout.setVisibility(View.VISIBLE);
                    // Replaces the shared list with the one in the intent, so currentIndex, the
                    // drawer and next/previous all refer to this list from now on.
                    videoList = intent.getParcelableArrayListExtra("videoLists");
                    int number = intent.getIntExtra("videoPosition", 0);
                    playIndex(number);
                    updateLayoutMode();
                }
            } else if ("com.float.usd.action.it.media.ready".equals(action)) {
                if (getAppContext() != null) {
                    resumeOrPlay();
                }
            } else if ("com.float.usd.action.it.update.seekbar".equals(action)) {
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0 && appSettings.getCacheMode() == 1) {
                    updateSecondaryProgress(percent);
                }
            } else if ("com.float.usd.action.it.media.buffering.updated".equals(action)) {
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0 && appSettings.getCacheMode() != 1) {
                    updateSecondaryProgress(percent);
                }
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                // With the main activity running the overlay is only hidden and the service lives
                // on; otherwise the service stops itself. The sleep timer ends playback through
                // this same action.
                closePlayer(appSettings.isMainActivityRunning());
            } else if ("com.float.usd.action.it.INTENT_FLOAT_SHOW".equals(action)) {
                // Only acts when the stored player mode is above normalMode (0), meaning full
                // screen; it closes the drawer and returns to the small box.
                if (appSettings.getPlayerMode() > normalMode) {
                    hideList();
                    appSettings.setPlayerMode(normalMode);
                    fullScreen = false;
                    appSettings.setFullScreen(false);
                    sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
                    updateLayoutMode();
                }
            } else if ("com.float.usd.action.it.string.repond.null".equals(action)) {

            } else if ("com.float.usd.action.it.download.video.success".equals(action)) {
                // The position is read first because startPlayer releases the player, after which
                // getCurrentPosition returns 0. The downloaded path is then stored on the video so
                // startPlayer can pick the local file when cache mode is on.
                int currentTime = getCurrentPosition();
                String url = intent.getStringExtra("urlLocal");
                currentVideo.setFilePath(url);
                startPlayer();
                seekTo(currentTime);
                cached = true;
            } else if (action.equals("a.com.float.usd.action.it.sleep.end")) {
                // sleep.end cancels a pending sleep timer; timer.start below starts or restarts
                // one.
                onSleepEnd();
            } else if (action.equals("com.float.usd.action.it.change.statusbar.timer.start")) {
                startSleepTimer();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Pauses playback when the screen-off setting is 0 or below; see onScreenOff.
                onScreenOff();
            } else if ("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                // The box size setting changed; re-layout picks the new size in
                // updateSizeFromSetting.
                updateLayoutMode();
            }
        }
    };
    //for mode player in small screen
    private int normalMode = 0;
    //for mode player in full screen
    private int fullMode = 1;
    // The play queue. playIndex indexes into it, and setVideoList and the list-click broadcast
    // replace the reference outright.
    private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
    // Index of currentVideo in videoList. getCurrentVideo treats any value at or past the list
    // size as no current video.
    private int currentIndex = 0;
    // This class's record of the MediaPlayer lifecycle. END means no player exists; IDLE covers
    // the time before onPrepared; PREPARED, STARTED, PAUSED and LOADING_MORE are the states in
    // which the player may be queried.
    private PlayState playState = PlayState.END;
    // The quality getUrlForQuality reads: High selects the high URL, Medium and Low the low URL.
    // resolveUrl rewrites it when that URL is empty.
    private YoutubeApi.VideoQuality quality = YoutubeApi.VideoQuality.High;
    private Random random = new Random();
    // Video being played. playIndex may swap the list entry for the stored copy from favoriteStore
    // so a saved file path is used.
    private VideoObject currentVideo = new VideoObject();
    String lastUrl = "";
    // 1 makes the fetch threads check the high URL and makes resolveUrl fall back to the high URL
    // first; any other value uses the low URL. playIndex forces 1 for a cached file.
    private int qualityType = 1;
    // Set when a fetch fails and the video cannot be loaded; holds the video that did not start.
    private VideoObject pendingVideo = new VideoObject();
    // Count of fetched URL sets without "signature" in retryLoad; playIndex and the give-up branch
    // reset it to 0.
    int failCount = 0;
    // Runs the once-a-second progress tick. stopProgressTicker clears every callback on it, so
    // nothing else should be posted to this handler.
    private Handler handler = new Handler();
    // Guards startProgressTicker so only one tick chain is scheduled at a time.
    private boolean progressTicking = false;
    // Last known playback position in ms. seekTo stores the target and onMediaReady seeks back to
    // it after a prepare.
    private int seekPosition = 0;
    // Set when the current video plays from, or was switched to, a local file; playIndex clears it
    // for each new video.
    private boolean cached = false;
    // Monitor that notifySeek wakes after a seek or when buffering ends.
    private Object lock = new Object();
    int playCount = 0;
    // The current URL fetch thread. startPlayer, playIndex and resetStream interrupt it so a fetch
    // for an older video does not start playback.
    private Thread loadThread;
    private MediaPlayer mediaPlayer;
    public boolean visible = false;
    // Total length in ms, used by updateSecondaryProgress to turn a percent into a seek-bar value;
    // 1000 until startPlayback stores the real duration.
    private int duration = 1000;
    private boolean controlsVisible = true;
    // True for the 4 s after showIcon; while true, togglePlayPause leaves the logo's visibility
    // alone.
    private boolean iconShowing = false;
    // Delivers message 1 (hide controls) and message 2 (hide logo) after their delays.
    private final Handler uiHandler = new PlayerHandler(this);
    // Runs the sleep countdown. startSleepTimer and onDestroy clear all its callbacks.
    final Handler sleepHandler = new Handler();
    private boolean sleepTimerRunning = false;
    // Sleep time left in ms, counted down by 1000 each second in showSleepToast.
    int remainingSleep = 0;
    private boolean autoCloseEnabled = false;
    // True after onScreenOff paused playback; refreshPanel then shows the panel in its hidden
    // form, and play clears it.
    private boolean screenOffPending = false;
    private Thread timerThread;
    // Pending sleep-close task; onSleepEnd and startSleepTimer cancel it by flag, not by
    // interrupting its thread.
    SleepTimer timerTask;

    // Only moves the index; nothing starts playing until playIndex is called.
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    // Handles the delayed UI messages from uiHandler and does nothing when getOwner returns null.
    static class PlayerHandler extends WeakHandler<ServicePlayerFloating> {

        public PlayerHandler(ServicePlayerFloating service) {
            super(service);
        }

        /**
         * what 1 hides the top and bottom bars; what 2 hides the logo and clears iconShowing so
         * togglePlayPause controls the logo again.
         */
        @Override
        public void handleMessage(Message msg) {

            final ServicePlayerFloating service = getOwner();

            if (service != null) {
                switch (msg.what) {
                    case 1:
                        service.hideControls();
                        break;
                    case 2:
                        service.hideIcon();
                        service.iconShowing = false;
                        break;

                }
            }
        }
    }

    /**
     * Service binder
     */
    public class PlayerBinder extends Binder {

    }

    // Releases the player before stopSelf, so nothing keeps playing while onDestroy runs its own
    // cleanup.
    public void stopAndClose() {
        releasePlayer();
        stopSelf();
    }


    // Stops playback, tells the shared StreamLoader to stop, and interrupts any fetch thread; the
    // fetch checks its interrupt flag before calling startPlayer, so a late reply does not restart
    // playback.
    public void resetStream() {
        releasePlayer();
        streamLoader = StreamLoader.getInstance(getApplicationContext());
        streamLoader.setRunning(false);
        if (loadThread != null) {
            loadThread.interrupt();
        }
    }

    //to start play
    private void startPlayer() {

        // Builds a fresh MediaPlayer for currentVideo. The pending fetch is interrupted and the
        // old player released first, so two players never run at once and an older fetch cannot
        // replace this one.
        if(loadThread != null){
            loadThread.interrupt();
        }
        releasePlayer();
        if (currentVideo == null) {
            return;
        }
        // A video without an id is reported through onError, which sends the feedback broadcast,
        // and the user is told by toast; no player is prepared.
        if (TextUtils.isEmpty(currentVideo.getVideoId())) {
            onError(this.mediaPlayer, 0, 0);
            Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Registering the callback each time lets surfaceCreated attach the new player if the
        // surface is not yet ready now.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        mediaPlayer = new MediaPlayer();
        playState = PlayState.IDLE;
        // Looping is set only for repeat mode 1 without shuffle. In every other case completion
        // reaches onCompletion, which replays or advances.
        if (appSettings.getRepeatMode() == 1 && !appSettings.isShuffleEnabled()) {
            mediaPlayer.setLooping(true);
        } else {
            mediaPlayer.setLooping(false);
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        // If attaching the display fails, the error is printed and preparation still goes ahead;
        // surfaceCreated can attach it later.
        if (surfaceHolder != null) {
            try {
                mediaPlayer.setDisplay(surfaceHolder);
            } catch ( Exception e) {
                e.printStackTrace();
            }

        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            String urlLocal = currentVideo.getFilePath();

            // Source order: a cached file under /PlayCacher/ when cache mode is above 0 and the
            // file exists; otherwise a stream URL from resolveUrl. An empty URL starts
            // loadVideoAsync, which calls startPlayer again once URLs are fetched. Both play paths
            // use prepareAsync, so onPrepared arrives later.
            if (appSettings.getCacheMode() > 0 && urlLocal.contains("/PlayCacher/") && fileExists(urlLocal)) {
                mediaPlayer.setDataSource(urlLocal);
                mediaPlayer.prepareAsync();
            } else {
                String url = resolveUrl();
                if (TextUtils.isEmpty(url)) {
                    loadVideoAsync(currentVideo);
                } else {
                    mediaPlayer.setDataSource(this, Uri.parse(url));
                    mediaPlayer.prepareAsync();
                }
            }
            // Sent on all three paths, including when only a fetch was started, so listeners show
            // a waiting state until media.ready.
            sendBroadcast(new Intent("com.float.usd.action.it.media.waiting.for.loading"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    // Checks only that a file or directory exists at the path, not that it is readable or
    // complete.
    public boolean fileExists(String url) {
        return new File(url).exists();
    }

    // Returns the URL for the current quality, or a fallback chosen by qualityType when that is
    // empty, and records the fallback's quality. Example: qualityType 1, quality Low, empty low
    // URL, non-empty high URL gives the high URL and sets quality to High. An empty result makes
    // startPlayer fetch the video.
    private String resolveUrl() {
        String url = "";
        VideoObject video = getCurrentVideo();
        if (video != null) {
            url = getUrlForQuality(quality);
            // With qualityType 1 the high URL is preferred and the low URL used if it is empty;
            // otherwise the low URL is taken and quality set to Low.
            if (TextUtils.isEmpty(url)) {
                if (getQualityType() == 1) {
                    if (!TextUtils.isEmpty(video.getHighUrl())) {
                        url = video.getHighUrl();
                    } else {
                        url = video.getLowUrl();
                    }
                    quality = YoutubeApi.VideoQuality.High;
                    setQuality(YoutubeApi.VideoQuality.High);
                } else {
                    if (!TextUtils.isEmpty(video.getHighUrl())) {
                        url = video.getLowUrl();
                    } else {
                        url = video.getLowUrl();
                    }
                    quality = YoutubeApi.VideoQuality.Low;
                    setQuality(YoutubeApi.VideoQuality.Low);
                }
            }
        }
        return url;
    }

    // Reads the quality field, not the parameter.
    private String getUrlForQuality(YoutubeApi.VideoQuality quality) {

        String url = "";
        VideoObject video = getCurrentVideo();
        // Medium and Low both map to the low URL.
        switch (this.quality) {
            case High: {
                url = video.getHighUrl();
                break;
            }

            case Medium:
            case Low: {
                url = video.getLowUrl();
                break;
            }
        }
        return url;
    }

    //load video
    private void loadVideoAsync(final VideoObject video) {
        // Fetches the video on a background thread through AppUtils.loadVideoFromApi. On success
        // the URL matching qualityType must contain "signature"; if it does, playback starts and
        // caching begins in cache mode 1, otherwise retryLoad fetches again. On failure the fetch
        // is retried if the device is online, else the video is kept as pending and repond.null is
        // broadcast. An interrupted thread does nothing further.
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The interrupt check after the call drops replies that arrive after another video
                // was chosen.
                if (AppUtils.loadVideoFromApi(getApplicationContext(), video) && !Thread.currentThread().isInterrupted()) {
                    // The field must be cleared before startPlayer runs, because startPlayer
                    // interrupts loadThread and would otherwise flag this very thread.
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }
                    // startPlayer runs on this worker thread here, and resolveUrl then finds the
                    // freshly fetched URL.
                    if (getQualityType() == 1) {
                        if (!video.getHighUrl().contains("signature")) {
                            retryLoad(video);
                        } else {
                            startPlayer();
                            if (appSettings.getCacheMode() == 1) {
                                streamLoader = StreamLoader.getInstance(getApplicationContext());
                                streamLoader.cache(video);
                            }
                        }
                    } else {
                        if (!video.getLowUrl().contains("signature")) {
                            retryLoad(video);
                        } else {
                            startPlayer();
                            if (appSettings.getCacheMode() == 1) {
                                streamLoader = StreamLoader.getInstance(getApplicationContext());
                                streamLoader.cache(video);
                            }
                        }
                    }
                } else if (!Thread.currentThread().isInterrupted()) {
                    // Same clearing as in the success branch, done before retryLoad replaces the
                    // field with a new thread.
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }
                    // Online failures are retried; offline ones are parked so the video can be
                    // played later.
                    if (AppUtils.isOnline(getApplicationContext())) {
                        retryLoad(video);
                    } else {
                        setPendingVideo(video);
                        sendBroadcast(new Intent("com.float.usd.action.it.string.repond.null"));
                    }
                }
            }
        });
        loadThread.start();
    }

    // Stores the reference only; nothing here starts it.
    public void setPendingVideo(VideoObject video) {
        pendingVideo = video;
    }

    // Forces a fresh fetch. It stops the player and caching, blanks both URLs so the old ones
    // cannot be reused, and fetches again. Each reply without "signature" increments failCount and
    // retries while the count stays at 3 or less, so at most three such retries follow before the
    // feedback broadcast and a reset to 0. A failed fetch here is not retried.
    private void retryLoad(final VideoObject video) {
        releasePlayer();
        streamLoader = StreamLoader.getInstance(getApplicationContext());
        streamLoader.setRunning(false);
        // Blanking both URLs also means resolveUrl returns empty if startPlayer runs before this
        // fetch ends.
        video.setHighUrl("");
        video.setLowUrl("");
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.loadVideoFromApi(getApplicationContext(), video) && !Thread.currentThread().isInterrupted()) {
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }
                    if (getQualityType() == 1) {
                        if (!video.getHighUrl().contains("signature")) {
                            // Example: failCount 3 becomes 4 on the next bad reply, which skips
                            // the retry and sends feedback instead.
                            failCount++;
                            if (failCount <= 3) {
                                retryLoad(video);
                            } else {
                                sendBroadcast(new Intent("com.float.usd.action.it.send.feedback"));
                                failCount = 0;
                            }
                        } else {
                            startPlayer();
                            if (appSettings.getCacheMode() == 1) {
                                streamLoader = StreamLoader.getInstance(getApplicationContext());
                                streamLoader.cache(video);
                            }
                        }
                    } else {
                        if (!video.getLowUrl().contains("signature")) {
                            failCount++;
                            if (failCount <= 3) {
                                retryLoad(video);
                            } else {
                                sendBroadcast(new Intent("com.float.usd.action.it.send.feedback"));
                                failCount = 0;
                            }
                        } else {
                            startPlayer();
                            if (appSettings.getCacheMode() == 1) {
                                streamLoader = StreamLoader.getInstance(getApplicationContext());
                                streamLoader.cache(video);
                            }
                        }
                    }
                } else if (!Thread.currentThread().isInterrupted()) {
                    // Unlike loadVideoAsync, a failed fetch here parks the video whether or not
                    // the device is online.
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }
                    setPendingVideo(video);
                    sendBroadcast(new Intent("com.float.usd.action.it.string.repond.null"));
                }
            }
        });
        loadThread.start();
    }

    // Posts one tick 1000 ms ahead. A tick does work only while playState is STARTED or
    // LOADING_MORE and progressTicking is set; it stores the position, hides the black cover
    // during the first 2 s, posts the next tick, then refreshes the seek bar. A tick in any other
    // state posts nothing, which ends the chain.
    private void scheduleProgressUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getPlayState() == PlayState.STARTED || getPlayState() == PlayState.LOADING_MORE) {
                    if (ServicePlayerFloating.this.progressTicking) {
                        // Keeping seekPosition current means a re-prepare (see onMediaReady)
                        // resumes near this point.
                        seekPosition = getCurrentPosition();
                        if (seekPosition < 2000) {
                            hideSpace();
                        }
                        // The next tick is posted before the display update.
                        scheduleProgressUpdate();
                        updateSeekDisplay();
                    }
                }
            }
        }, 1000);
    }

    // Only the first call while stopped starts a chain; later calls are ignored until
    // stopProgressTicker clears the flag.
    private void startProgressTicker() {
        if (!progressTicking) {
            progressTicking = true;
            scheduleProgressUpdate();
        }
    }

    // Removes every pending callback on handler, which ends the tick chain at once whatever its
    // state.
    private void stopProgressTicker() {
        handler.removeCallbacksAndMessages(null);
        progressTicking = false;
    }

    // Resumes the player when one exists in a prepared state and returns true; otherwise returns
    // false and changes nothing. player.start runs on a new thread, while playState, the ticker
    // and the panel are updated right away on the calling thread.
    public boolean play() {
        screenOffPending = false;
        sendBroadcast(new Intent("com.float.usd.action.it.screen.bright.on"));
        // MediaPlayer.isPlaying decides whether start is needed; state, ticker and panel are
        // refreshed either way.
        if (mediaPlayer != null && isPlayingState()) {
            if (!mediaPlayer.isPlaying()) {
                // The thread keeps its own reference because releasePlayer may null the field
                // before it runs; an IllegalStateException from a released player is printed and
                // ignored.
                final MediaPlayer player = mediaPlayer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            player.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        sendBroadcast(new Intent("com.float.usd.action.it.media.controller.ui.reloaded"));
                    }
                }).start();
            }
            // Set before the background start completes, so the tick chain and panel treat the
            // video as playing right away.
            playState = PlayState.STARTED;
            startProgressTicker();
            refreshPanel();
            return true;
        }
        return false;
    }

    private void hideSpace() {
        blackView.setVisibility(View.GONE);
    }

    // Stops the tick chain first in every case, then pauses only from STARTED or LOADING_MORE and
    // returns true; from other states it returns false.
    public boolean pause() {
        sendBroadcast(new Intent("com.float.usd.action.it.screen.bright.off"));
        stopProgressTicker();
        // PAUSED is set before the background pause completes, so a quick resume through play sees
        // a prepared state.
        if ((playState == PlayState.STARTED || playState == PlayState.LOADING_MORE) && mediaPlayer != null) {
            playState = PlayState.PAUSED;
            final MediaPlayer player = mediaPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.pause();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    sendBroadcast(new Intent("com.float.usd.action.it.media.controller.ui.reloaded"));
                }
            }).start();
            refreshPanel();
            return true;
        }
        return false;
    }


    // Chooses pause or start by MediaPlayer.isPlaying, not by playState, and does nothing without
    // a prepared player.
    public void togglePlayPause() {
        if (mediaPlayer != null && isPlayingState()) {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
                // The logo is shown while paused and hidden while playing, unless the 4-second
                // logo from showIcon is still up.
                if (!iconShowing) {
                    youtubeLogo.setVisibility(View.VISIBLE);
                }
            } else {
                startPlayback();
                if (!iconShowing) {
                    youtubeLogo.setVisibility(View.GONE);
                }
            }
        }
    }

    // Always stops the ticker. Only when a player exists is it released, nulled and the state set
    // to END, so callers may call this before every new start.
    public void releasePlayer() {
        stopProgressTicker();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playState = PlayState.END;
        }
    }

    // Ignored unless a prepared player exists. The target becomes seekPosition, the state becomes
    // LOADING_MORE and ticking stops until onSeekComplete restarts it; the seek itself runs on a
    // new thread.
    public void seekTo(final int msec) {
        if (mediaPlayer != null && isPlayingState()) {
            this.seekPosition = msec;
            playState = PlayState.LOADING_MORE;
            stopProgressTicker();
            final MediaPlayer player = mediaPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.seekTo(msec);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    // Returns -1 when no player is prepared, which updateProgress then subtracts from; e.g.
    // position 0 gives remaining -1 and no "- " prefix.
    public int getDuration() {
        if (mediaPlayer != null && (playState == PlayState.PAUSED || playState == PlayState.PREPARED || playState == PlayState.STARTED || playState == PlayState.LOADING_MORE)) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    // Unlike getDuration, PREPARED is not accepted here, so a prepared but never started player
    // reports 0.
    public int getCurrentPosition() {
        if (mediaPlayer != null && (playState == PlayState.PAUSED || playState == PlayState.STARTED || playState == PlayState.LOADING_MORE)) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    // Starts the video at index. Out-of-range indices wrap by recursion: with 5 videos, index 5
    // plays 0, index -1 plays 4, and any index above 5 also plays 0. Per-video counters, caching
    // and any pending fetch are reset first.
    public void playIndex(int index) {
        blackView.setVisibility(View.VISIBLE);
        playCount = 0;
        cached = false;
        failCount = 0;
        streamLoader = StreamLoader.getInstance(getApplicationContext());
        streamLoader.setRunning(false);
        // Interrupting the fetch stops a late reply for the previous video from starting playback.
        if (loadThread != null && !loadThread.isInterrupted()) {
            loadThread.interrupt();
        }
        if (index > videoList.size()) {
            this.currentIndex = 0;
            playIndex(this.currentIndex);
        } else if (index < 0) {
            // Stepping back from the first video wraps to the last.
            this.currentIndex = videoList.size() - 1;
            playIndex(this.currentIndex);
        } else if (index == videoList.size()) {
            // Stepping forward from the last video wraps to the first.
            setCurrentIndex(0);
            playIndex(0);
        } else {
            // The favoriteStore copy replaces the list entry locally so its stored file path,
            // possibly a cached file, is what startPlayer sees.
            currentVideo = videoList.get(index);
            this.currentIndex = index;
            if (favoriteStore.exists(currentVideo.getVideoId())) {
                currentVideo = favoriteStore.getVideo(currentVideo.getVideoId());
            }
            stopProgressTicker();
            seekPosition = 0;
            playState = PlayState.IDLE;

            startPlayer();
            showIcon();
            updateVideoUi(currentVideo);
            refreshPanel();
            // For a cached file the bar is marked fully buffered on both secondary-progress
            // channels, since actionReceiver listens to one or the other by cache mode.
            if (currentVideo.getFilePath().contains("/PlayCacher/")) {
                setQualityType(1);
                Intent intent = new Intent("com.float.usd.action.it.update.seekbar");
                intent.putExtra("percen", 100);
                sendBroadcast(intent);
                Intent intent2 = new Intent("com.float.usd.action.it.media.buffering.updated");
                intent2.putExtra("percen", 100);
                sendBroadcast(intent2);
                cached = true;
            }
        }
    }

    // Resets the on-screen state for a newly chosen video and records it in history. In landscape
    // the bars hide after 5 s; in portrait any pending hide is cancelled.
    private void updateVideoUi(VideoObject video) {
        if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, 5000);
        } else {
            uiHandler.removeMessages(1);
        }
        seekBar.setSecondaryProgress(0);
        totalTimeText.setText("00:00");
        currentTimeText.setText("00:00");
        titleText.setText(video.getTitle());
        seekBar.setProgress(0);
        // Writing history here means every playIndex call, including wrap-around and repeat-one
        // replays, adds a history entry.
        recordHistory();
        loadingBar.setVisibility(View.VISIBLE);
        playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);

        if (videoListAdapter != null) {
            videoListAdapter.setSelectedId(currentVideo.getVideoId());
            scrollListToCurrent();
        }
    }

    // Posted so the selection is applied after the list has laid out its rows.
    private void scrollListToCurrent() {
        videoListView.post(new Runnable() {
            @Override
            public void run() {
                videoListView.setSelection(currentIndex);
            }
        });
    }

    // Stamps the video with the current history counter, then advances the counter, so a later
    // play always has a higher order than an earlier one. The video is updated if already stored
    // and inserted otherwise.
    public void recordHistory() {
        currentVideo.setHistoryOrder(appSettings.getHistoryCounter());
        appSettings.setHistoryCounter(appSettings.getHistoryCounter() + 1);
        if (favoriteStore.exists(currentVideo.getVideoId())) {
            favoriteStore.update(currentVideo);
        } else {
            favoriteStore.insert(currentVideo);
        }
        sendBroadcast(new Intent("com.float.usd.action.it.refresh.history"));
    }

    // Does nothing on a null or empty list.
    public void nextVideo() {
        if (videoList == null || videoList.size() <= 0) {
            return;
        }
        // Shuffle picks any index from 0 to size-1, possibly the current one again; otherwise the
        // next index, wrapped by playIndex.
        if (appSettings.isShuffleEnabled()) {
            currentIndex = random.nextInt(videoList.size());
            playIndex(currentIndex);
        } else {
            playIndex(currentIndex + 1);
        }
    }

    // Same rules as nextVideo, stepping back by one, and the same random pick under shuffle.
    public void previous() {
        if (videoList != null && videoList.size() > 0) {
            if (appSettings.isShuffleEnabled()) {
                currentIndex = random.nextInt(videoList.size());
                playIndex(currentIndex);
            } else {
                playIndex(currentIndex - 1);
            }
        }
    }

    public ArrayList<VideoObject> getVideoList() {
        return videoList;
    }

    // Stores the list reference and index as given; nothing is copied and playback is not
    // restarted.
    public void setVideoList(ArrayList<VideoObject> videoList, int position) {
        this.videoList = videoList;
        this.currentIndex = position;
    }

    // Returns a new blank VideoObject, never null, when the list is null or empty or the index is
    // past its end; otherwise the current video.
    public VideoObject getCurrentVideo() {
        return (videoList == null || videoList.size() <= 0 || currentIndex >= videoList.size()) ? new VideoObject() : this.currentVideo;
    }

    public PlayState getPlayState() {
        return playState;
    }

    // The four states in which the player has been prepared and may be started, paused, sought or
    // queried.
    public boolean isPlayingState() {
        return playState == PlayState.PAUSED || playState == PlayState.PREPARED || playState == PlayState.STARTED || playState == PlayState.LOADING_MORE;
    }


    // Repeat mode 1 replays the same index through playIndex, a full restart with a new history
    // entry. Repeat 0 and 2 both broadcast completion and advance, wrapping at the end. Setting
    // STARTED first lets that path treat the state as playing.
    @Override
    public void onCompletion(MediaPlayer mp) {
        playState = PlayState.STARTED;
        // With looping on (repeat 1, no shuffle) MediaPlayer does not report completion, so this
        // branch is reached for repeat 1 with shuffle on.
        if (appSettings.getRepeatMode() == 1) {
            playIndex(currentIndex);
        } else {
            sendBroadcast(new Intent("com.float.usd.action.it.media.completed"));
            nextVideo();
        }
    }

    // Marks the player as failed and stops the tick chain.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playState = PlayState.ERROR;
        stopProgressTicker();
        // An I/O error on a video in the store deletes its saved file so the next play fetches it
        // again; every other error sends the feedback broadcast.
        if (extra == MediaPlayer.MEDIA_ERROR_IO && favoriteStore.exists(getCurrentVideo().getVideoId())) {
            AppUtils.deleteFile(getCurrentVideo().getFilePath());
        } else {
            sendBroadcast(new Intent("com.float.usd.action.it.send.feedback"));
        }
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    // Announces that the player is ready (actionReceiver turns this into startPlayback), then
    // restores a position above 0, e.g. the time saved before a switch to a downloaded file.
    private void onMediaReady() {
        sendBroadcast(new Intent("com.float.usd.action.it.media.ready"));
        getCurrentVideo();
        if (seekPosition > 0) {
            mediaPlayer.seekTo(seekPosition);
        }
    }

    // Covers players whose video height was still 0 in onPrepared: the first size report while
    // PREPARED finishes the ready step.
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (playState == PlayState.PREPARED) {
            onMediaReady();
        }
    }

    // Ready is announced here only when the video size is already known; otherwise
    // onVideoSizeChanged does it.
    @Override
    public void onPrepared(MediaPlayer mp) {
        playState = PlayState.PREPARED;
        if (this.mediaPlayer.getVideoHeight() > 0) {
            onMediaReady();
        }
    }

    // Only values from 1 to 99 are forwarded; 0 and 100 are dropped.
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (percent > 0 && percent < 100) {
            Intent intent = new Intent("com.float.usd.action.it.media.buffering.updated");
            intent.putExtra("percen", percent);
            sendBroadcast(intent);
        }
    }

    // notifyAll needs the monitor, so the call runs inside synchronized on its own thread.
    private void notifySeek() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }).start();
    }

    // A finished seek returns the state to STARTED and restarts ticking. The ready broadcast is
    // handled after this returns, when the state is already STARTED, so resumeOrPlay starts
    // playback even after a seek made while paused.
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(new Intent("com.float.usd.action.it.media.ready"));
        playState = PlayState.STARTED;
        startProgressTicker();
        notifySeek();
    }

    // Buffering start sets LOADING_MORE, which the tick chain still accepts; buffering end sets
    // STARTED and announces ready so the UI drops its waiting state. Returning true marks the info
    // as handled.
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("com.float.usd.action.it.media.waiting.for.loading"));
            playState = PlayState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("com.float.usd.action.it.media.ready"));
            playState = PlayState.STARTED;
            notifySeek();
        }
        return true;
    }

    // Lifecycle states kept in playState; see isPlayingState for the ones in which a player may be
    // used.
    public enum PlayState {
        IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE;
    }

    // Only the field changes; the new quality is used the next time resolveUrl runs.
    public void setQuality(YoutubeApi.VideoQuality quality) {
        if (this.quality != quality) {
            this.quality = quality;
        }
    }

    // 1 selects high-quality URLs in the fetch threads and in resolveUrl's fallback.
    public int getQualityType() {
        return this.qualityType;
    }

    public void setQualityType(int qualityType) {
        this.qualityType = qualityType;
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    // Attaches the display to a player created while the surface did not yet exist.
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    // Does nothing when settings say the activity is already running. The new-task flag is needed
    // because the activity is started from a service context.
    private void openMainActivity() {
        if (!appSettings.isMainActivityRunning()) {
            Intent intent = new Intent(getApplicationContext(), MainActivityFloating.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
        }
    }

    // Routes clicks on the overlay's buttons by view id.
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The logo returns to the small box and opens the video in the YouTube app.
            case R.id.img_youtube_logo:
                hideList();
                appSettings.setPlayerMode(normalMode);
                appSettings.setFullScreen(false);
                fullScreen = false;
                updateLayoutMode();
                openYoutube();
                break;
            // Leaves full screen for the small box and asks for the status bar color to be
            // updated.
            case R.id.btBackMain:
                hideList();
                appSettings.setPlayerMode(normalMode);
                appSettings.setFullScreen(false);
                sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
                fullScreen = false;
                updateLayoutMode();
                break;
            // Cancels the pending bar hide so the controls stay while the drawer is used.
            case R.id.btListVideo:
                toggleList();
                uiHandler.removeMessages(1);
                if (!dragHintShown) {
                    AppUtils.showToast(getAppContext(), "Drag item to Change Order");
                    dragHintShown = true;
                }
                break;
            // Both lock buttons share one state and always show the same icon; the lock broadcast
            // is sent on every tap.
            case R.id.btn_lock:
            case R.id.btn_lock2:
                sendBroadcast(new Intent("com.float.usd.action.it.INTENT_LOCK_SCREEN"));
                if (!lockedState) {
                    lockedState = true;
                    lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
                    lockButton2.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
                } else {
                    lockedState = false;
                    lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
                    lockButton2.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
                }
                break;
            // The drawer is closed before the playlist dialog opens.
            case R.id.btn_add_playlist:
                hideList();
                // show the add-to-playlist dialog
                PlaylistDialogs.showAddToPlaylistDialog(getApplicationContext(), currentVideo);
                break;
            // The sleep dialog is opened elsewhere; its confirmation comes back as timer.start.
            case R.id.btn_sleep:
            case R.id.btn_sleep2:
                sendBroadcast(new Intent("com.float.usd.action.it.timer.showdialog.sleep"));
                break;
            case R.id.btRandom:
                toggleRandom();
                break;
            case R.id.btBack:
                back();
                break;
            case R.id.btPlayPause:
                togglePlayPause();
                break;
            case R.id.btNext:
                next();
                break;
            case R.id.btRepeat:
                toggleRepeat();
                break;

        }
    }

    // Does nothing for an empty list. The vnd.youtube scheme with the id, plus the VIDEO_ID extra,
    // targets the YouTube app.
    private void openYoutube() {
        if (videoList.size() > 0) {
            String videoId = getCurrentVideo().getVideoId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            intent.putExtra("VIDEO_ID", videoId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // Cycles repeat mode 0 to 1 to 2 and back to 0; 1 shows the repeat-one icon and 2 the
    // repeat-all icon. The looping flag is only read on the next startPlayer.
    private void toggleRepeat() {
        if (appSettings.getRepeatMode() == 2) {
            appSettings.setRepeatMode(0);
        } else if (appSettings.getRepeatMode() == 1) {
            appSettings.setRepeatMode(2);
        } else {
            appSettings.setRepeatMode(1);
        }
        updateButtons();
    }

    // Flips shuffle; nextVideo and previous read it on each call.
    private void toggleRandom() {
        if (appSettings.isShuffleEnabled()) {
            appSettings.setShuffleEnabled(false);
        } else {
            appSettings.setShuffleEnabled(true);
        }
        updateButtons();
    }

    // Brings the shuffle and repeat buttons in line with the stored settings.
    private void updateButtons() {

        if (appSettings.isShuffleEnabled()) {
            randomButton.setSelected(true);
        } else {
            randomButton.setSelected(false);
        }

        if (appSettings.getRepeatMode() == 2) {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
        } else if (appSettings.getRepeatMode() == 1) {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
        } else {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
        }
    }

    private void back() {
        previous();
    }

    private void next() {
        nextVideo();
    }

    // Live time texts while dragging; the seek itself waits for onStopTrackingTouch.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seeking) {
            updateProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    // startPlayback sets the bar's maximum to the duration, so progress is in ms and is passed
    // straight to seekTo. The loading bar stays up until the ready broadcast after onSeekComplete
    // leads to startPlayback, which hides it.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateProgress(seekBar.getProgress());
        seekTo(seekBar.getProgress());
        this.seekBar.setProgress(seekBar.getProgress());
        loadingBar.setVisibility(View.VISIBLE);
    }

    // Shows position and time left. Example: duration 200000 and position 50000 give remaining
    // 150000, shown with a "- " prefix; a remaining of 0 or less has no prefix.
    private void updateProgress(int position) {
        currentTimeText.setText(DurationFormatter.format(position));
        int remaining = getDuration() - position;
        String text = DurationFormatter.format(remaining);
        if (remaining > 0) {
            text = "- " + text;
        }
        totalTimeText.setText(text);
    }

    // Touch on the surface moves the overlay, closes it when dropped at the lower limit, and
    // treats a short tap in small mode as a request for full screen. In landscape each lift
    // toggles the bars.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int maxTop;
        // Re-pointing at layoutParams each time means the drag writes the shared window
        // parameters.
        dragLayoutParams = layoutParams;
        switch (event.getAction()) {

            // In small mode the delete target is shown as soon as a drag may begin.
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                // show delete View
                if (!fullScreen) {
                    sendBroadcast(new Intent("com.float.usd.action.it.show.delete.fl"));
                }
                touchStartX = dragLayoutParams.x;
                touchStartY = dragLayoutParams.y;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                break;
            // In small mode the delete target is hidden on lift, and a drop at the lower limit
            // closes the player.
            case MotionEvent.ACTION_UP:
                if (!fullScreen) {
                    // hidden delete when stop drag
                    sendBroadcast(new Intent("com.float.usd.action.it.hidden.delete.fl"));
                    if (nearBottom) {
                        closePlayer(appSettings.isMainActivityRunning());
                        nearBottom = false;
                    }
                }
                // A tap shorter than clickDelay (200 ms) in small mode switches to full screen and
                // opens the main activity.
                if (!fullScreen && (System.currentTimeMillis() - touchDownTime < clickDelay)) {
                    fullScreen = true;
                    appSettings.setFullScreen(true);
                    sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
                    updateLayoutMode();
                    openMainActivity();
                }
                // In landscape every lift toggles the bars, animating them in or hiding them.
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!controlsVisible) {
                        showControlsAnimated();
                    } else {
                        hideControls();
                    }
                }
                break;

            // Moves the window by the finger's travel, then clamps y at the lower limit.
            case MotionEvent.ACTION_MOVE: {
                dragLayoutParams.x = touchStartX + (int) (event.getRawX() - touchStartRawX);
                dragLayoutParams.y = touchStartY + (int) (event.getRawY() - touchStartRawY);
                windowManager.updateViewLayout(floatingLayout, dragLayoutParams);

                // maxTop is half the screen height minus half the view height, e.g. 1920 and 300
                // give 810. Reaching it in small mode pins y there and marks nearBottom.
                if (dragLayoutParams.y >= (maxTop = (displayMetrics.heightPixels / 2 - view.getHeight() / 2))) {
                    dragLayoutParams.y = maxTop;
                    if (!fullScreen) {
                        sendBroadcast(new Intent("com.float.usd.action.it.move.to.fl"));
                        nearBottom = true;
                    }
                } else if (dragLayoutParams.y < maxTop - 5) {
                    // nearBottom clears only once y is more than 5 pixels above the limit, e.g.
                    // below 805, so small jitter at the edge does not flicker the target.
                    if (!fullScreen) {
                        sendBroadcast(new Intent("com.float.usd.action.it.remove.to.fl"));
                        nearBottom = false;
                    }
                }
                break;
            }
        }
        // Returning false does not consume the event, so the surface's other handlers still
        // receive it.
        return false;
    }


    // Stops playback and streaming, dismisses the controls panel and re-centres the window at 0,0.
    // With hidden true the overlay is only hidden and the service keeps running for the next list
    // click; with false the service stops itself.
    private void closePlayer(boolean hidden) {
        blackView.setVisibility(View.VISIBLE);
        resetStream();
        dismissPanel();
        // Re-centring resets the drag position, so the next showing starts in the middle of the
        // screen.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.updateViewLayout(floatingLayout, layoutParams);
        appSettings.setFullScreen(false);
        if (hidden) {
            floatingLayout.setVisibility(View.GONE);
        } else {
            stopAndClose();
        }
        appSettings.setFloatingShowing(false);
    }

    // Rotation changes display metrics and the portrait/landscape layout, so the layout is rebuilt
    // once the service is set up.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (serviceStarted) {
            updateLayoutMode();
        }
    }

    // Tells listeners whether the player is now full screen.
    private void sendScreenState(boolean screenState) {
        Intent intent = new Intent("com.float.usd.action.it.is.screen");
        intent.putExtra("isScreen", screenState);
        sendBroadcast(intent);
    }

    // Rebuilds the window and view sizes for the current mode. Display metrics are re-read each
    // time because rotation swaps width and height. Full screen fills the display, with landscape
    // auto-hiding the bars and portrait keeping the bars and a fixed-height video area; small mode
    // wraps the window around a root view sized by the size setting.
    private void updateLayoutMode() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
        playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        marginTop = displayMetrics.heightPixels;
        marginLeft = displayMetrics.widthPixels;
        sendScreenState(fullScreen);
        if (fullScreen) {
            //full screen video
            try {
                rootParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                rootParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                rootParams.setMargins(0, 0, 0, 0);
                appSettings.setPlayerMode(fullMode);
                // In landscape the window takes the full display, the drawer button is hidden and
                // the bars hide after 5 s.
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setSize(marginLeft, marginTop);
                    bottomLayout.setVisibility(View.VISIBLE);
                    sleepButton2.setVisibility(View.VISIBLE);
                    lockButton2.setVisibility(View.VISIBLE);
                    listButton.setVisibility(View.GONE);
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    spaceView.setVisibility(View.GONE);
                    topLayout2.setVisibility(View.GONE);
                    ViewGroup.LayoutParams surfaceParams = surfaceLayout.getLayoutParams();
                    surfaceParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    surfaceParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    surfaceLayout.setLayoutParams(surfaceParams);
                } else {
                    // In portrait the window height leaves out the status bar, the bars stay shown
                    // and the video height comes from AppUtils.getVideoHeight for the screen
                    // width.
                    sleepButton2.setVisibility(View.GONE);
                    listButton.setVisibility(View.VISIBLE);
                    lockButton2.setVisibility(View.GONE);
                    showControls();
                    setSize(marginLeft, marginTop - AppUtils.getStatusBarHeight(getAppContext()));
                    topLayout2.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams surfaceParams = surfaceLayout.getLayoutParams();
                    surfaceParams.height = AppUtils.getVideoHeight(marginLeft);
                    surfaceParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    surfaceLayout.setLayoutParams(surfaceParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //small video
            appSettings.setPlayerMode(normalMode);
            // The window wraps its content, so the root's size set below decides the box size.
            setSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            spaceView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams surfaceParams = surfaceLayout.getLayoutParams();
            surfaceParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            surfaceParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            surfaceLayout.setLayoutParams(surfaceParams);
            // Picks the box size from the setting; any value other than 0 to 3 keeps the default
            // dimension read at the start of this method.
            updateSizeFromSetting();
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(playerWidth, playerHeight);
            rootLayout.setLayoutParams(layoutParam);

        }
    }

    // Writes into the shared layoutParams and pushes the change to the overlay at once.
    private void setSize(int w, int h) {
        layoutParams.width = w;
        layoutParams.height = h;
        windowManager.updateViewLayout(floatingLayout, layoutParams);
    }

    // Size setting 0 is small, 1 the default, 2 medium and 3 large; other values leave the fields
    // as they were.
    private void updateSizeFromSetting() {
        if (appSettings.getPlayerSize() == 0) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
        } else if (appSettings.getPlayerSize() == 1) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        } else if (appSettings.getPlayerSize() == 2) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
        } else if (appSettings.getPlayerSize() == 3) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
        }
    }

    // Shown after a screen-off pause unless the user chose "Don't show again", which stores that
    // choice; the dialog cannot be cancelled by tapping outside.
    private void showOopsDialog() {
        if (!appSettings.isOopsDialogHidden()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ServicePlayerFloating.this, R.style.AppTheme_MaterialDialogTheme);
            builder.setTitle("Oops");
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.oops_message));
            builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appSettings.setOopsDialogHidden(true);
                }
            });
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.create();
            // A service has no activity window, so the dialog is given a system window type to be
            // displayable.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            dialog.show();
        }
    }

    // Pauses only a prepared player and only when the screen-off setting is 0 or below. The
    // pending flag is set first so refreshPanel shows the panel in its hidden form.
    private void onScreenOff() {
        if (isPlayingState() && appSettings.getScreenOffMode() <= 0) {
            screenOffPending = true;
            showOopsDialog();
            pausePlayback();
            refreshPanel();
        }
    }


    // Listens for the app's own action strings plus screen on and off; all of them are handled in
    // actionReceiver.
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.float.usd.action.it.item.listview.clicked");
        filter.addAction("com.float.usd.action.it.media.ready");
        filter.addAction("com.float.usd.action.it.update.seekbar");
        filter.addAction("com.float.usd.action.it.media.buffering.updated");
        filter.addAction("com.float.usd.action.it.change.view");
        filter.addAction("com.float.usd.action.it.INTENT_FLOAT_SHOW");
        filter.addAction("com.float.usd.action.it.notification.close");
        filter.addAction("com.float.usd.action.it.media.buffering.updated");
        filter.addAction("com.float.usd.action.it.download.video.success");
        filter.addAction("com.float.usd.action.it.string.repond.null");
        filter.addAction("a.com.float.usd.action.it.sleep.end");
        filter.addAction("com.float.usd.action.it.change.statusbar.timer.start");
        filter.addAction("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registration goes through AppUtils; onDestroy unregisters the same receiver.
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    // The binder is created with the service so onBind can return it at once.
    public ServicePlayerFloating() {
        binder = new PlayerBinder();
    }

    // Sets up the service if onCreate has not already done so, then returns the member-less
    // binder.
    @Override
    public IBinder onBind(Intent intent) {
        if (!serviceStarted) {
            initService();
        }
        return binder;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }


    // Builds settings, stores, overlay and receivers as soon as the service is created.
    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    // Order matters: settings and stores come first, views next, and receivers last, so no
    // broadcast can reach actionReceiver before the views it touches exist.
    private void initService() {
        initManagers();
        initWindow();
        registerReceivers();
        serviceStarted = true;
    }

    // Creates the controls panel, settings and favorite store used throughout, then registers the
    // hardware listener.
    private void initManagers() {
        playerControls = new PlayerControls(this);
        appSettings = new AppSettings(this);
        favoriteStore = new FavoriteStore(this);
        initHardware();
    }

    // Registers the hardware listener once; onDestroy unregisters and nulls it.
    private void initHardware() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    // Adds the overlay window hidden; a list-click broadcast makes it visible.
    private void initWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // TYPE_PHONE draws over other apps. Not focusable and not touch-modal lets touches outside
        // the box reach the apps beneath, and show-when-locked keeps it over the lock screen.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        floatingLayout = (RelativeLayout) layoutInflater.inflate(R.layout.view_floating_activity, null);
        rootLayout = floatingLayout.findViewById(R.id.layout_root_player);
        // The layout is added while gone, so nothing shows until a video is chosen.
        floatingLayout.setVisibility(View.GONE);
        windowManager.addView(floatingLayout, layoutParams);
        initViews(floatingLayout);
    }

    // Finds every view and wires it to this service, then sets up the drag-sortable drawer list.
    private void initViews(View view) {
        blackView = view.findViewById(R.id.view_black);
        surfaceLayout = view.findViewById(R.id.layout_surface);
        spaceView = view.findViewById(R.id.view_space);
        titleText = view.findViewById(R.id.txtTitle);
        youtubeLogo = view.findViewById(R.id.img_youtube_logo);
        spaceView.setVisibility(View.GONE);
        surfaceView = view.findViewById(R.id.surfaceView);
        // The surface gets both listeners; dragging and tapping are handled in onTouch.
        surfaceView.setOnTouchListener(this);
        surfaceView.setOnClickListener(this);
        loadingBar = view.findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.GONE);
        seekBar = view.findViewById(R.id.sbPlayer);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setSecondaryProgress(0);
        currentTimeText = view.findViewById(R.id.tvCurrentTime);
        totalTimeText = view.findViewById(R.id.tvTotalTime);
        currentTimeText.setText("00:00");
        totalTimeText.setText("00:00");
        nextButton = view.findViewById(R.id.btNext);
        backButton = view.findViewById(R.id.btBack);
        playPauseButton = view.findViewById(R.id.btPlayPause);
        repeatButton = view.findViewById(R.id.btRepeat);
        randomButton = view.findViewById(R.id.btRandom);
        lockButton = view.findViewById(R.id.btn_lock);
        lockButton2 = view.findViewById(R.id.btn_lock2);
        sleepButton2 = view.findViewById(R.id.btn_sleep2);
        sleepButton = view.findViewById(R.id.btn_sleep);
        addPlaylistButton = view.findViewById(R.id.btn_add_playlist);
        listButton = view.findViewById(R.id.btListVideo);
        backMainButton = view.findViewById(R.id.btBackMain);
        topLayout2 = view.findViewById(R.id.layout_top2);
        backMainButton.setVisibility(View.VISIBLE);

        backMainButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        lockButton2.setOnClickListener(this);
        sleepButton2.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        addPlaylistButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        youtubeLogo.setOnClickListener(this);
        bottomLayout = view.findViewById(R.id.layout_bottom);
        topLayout = view.findViewById(R.id.layout_top);
        applyPlayerLayout(view);
        videoListView = view.findViewById(R.id.lvListVideos);
        // Rows are reordered by long press and drag; dropListener applies the new order.
        DragSortController floatViewManager = new DragSortController(videoListView);
        floatViewManager.setSortEnabled(true);
        floatViewManager.setDragInitMode(DragSortController.ON_LONG_PRESS);
        videoListView.setDragEnabled(true);
        videoListView.setFloatViewManager(floatViewManager);
        videoListView.setOnTouchListener(floatViewManager);
        videoListView.setDropListener(dropListener);

        videoListView.setDragScrollProfile(dragScrollProfile);

        videoListAdapter = new VideoListAdapter(getAppContext());
        videoListView.setAdapter(videoListAdapter);
        // Drawer rows are filled from videoList in toggleList, so a row position is also a
        // videoList index.
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playIndex(position);
            }
        });

        // The drawer starts hidden; toggleList opens it.
        videoListView.setVisibility(View.GONE);
    }


    // Hides the drawer with a 300 ms slide; nothing happens when it is already hidden.
    private void hideList() {
        if (videoListView.getVisibility() == View.VISIBLE) {
            listButton.setSelected(false);
            videoListView.setVisibility(View.GONE);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_to_right);
            slide.setDuration(300);
            videoListView.setAnimation(slide);
            videoListView.animate();
            slide.start();
        }
    }

    // Opening refreshes the drawer from the current list and highlights the playing video; if the
    // drawer is already open it is closed instead.
    private void toggleList() {
        if (videoListView.getVisibility() == View.GONE) {
            videoListView.setVisibility(View.VISIBLE);
            listButton.setSelected(true);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_to_left);
            slide.setDuration(300);
            videoListView.setAnimation(slide);
            videoListView.animate();
            slide.start();
            // An empty list leaves the adapter's previous items in place.
            if (getVideoList().size() > 0) {
                videoListAdapter.setItems(getVideoList());
                // update select position
                videoListAdapter.setSelectedId(getCurrentVideo().getVideoId());
            }
        } else {
            hideList();
        }
    }

    // Applies the current size and margin fields to the root view.
    private void applyPlayerLayout(View view) {
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();

        rootParams.height = playerHeight;
        rootParams.width = playerWidth;

        // marginLeft and marginTop are the display width and height after any updateLayoutMode
        // call, and 0 before.
        rootParams.setMargins(marginLeft, marginTop, 0, 0);

        rootLayout.setLayoutParams(rootParams);
    }



    // Tears everything down after the framework's own onDestroy.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // With hidden false, closePlayer also calls stopAndClose, releasing the player.
        closePlayer(false);
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Remove Floating View
        if (floatingLayout != null) {
            windowManager.removeView(floatingLayout);
        }
        //Kill Service
        stopService(new Intent(this, ServiceFloating.class));
        // Clears the showing flag and then releases the hardware listener and any pending
        // countdown ticks.
        appSettings.setFloatingShowing(false);
        //Cancel HardwareReceiver
        hardwareReceiver.unregister();
        // Nulling the field lets initHardware register a new listener if the service is set up
        // again.
        hardwareReceiver = null;
        sleepHandler.removeCallbacksAndMessages(null);
    }

    // Leaves full screen for the small box, marks the app inactive and asks for the status bar
    // color to be updated.
    @Override
    public void onHardwareDisconnected() {
        appSettings.setActive(false);
        appSettings.setPlayerMode(normalMode);
        appSettings.setFullScreen(false);
        sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
        fullScreen = false;
        updateLayoutMode();
    }

    @Override
    public void onHardwareConnected() {

    }


    // Cancels the pending task by flag; its thread keeps sleeping but sends nothing when it wakes.
    public void onSleepEnd() {
        if (timerTask != null) {
            timerTask.setCancelled(true);
            timerTask = null;
            sleepTimerRunning = false;
        }
    }

    // Cancels any earlier timer and restarts the countdown from the stored sleep time. The close
    // task starts only for more than 1000 ms, while the toast and countdown start in any case.
    private void startSleepTimer() {
        if (timerTask != null) {
            timerTask.setCancelled(true);
            timerTask = null;
        }
        sleepHandler.removeCallbacksAndMessages(null);
        sleepTimerRunning = true;
        showSleepToast();

        int sleepTime = appSettings.getSleepTime();
        // Example: a stored time of 600000 ms closes the player about ten minutes later if the
        // setting is still enabled.
        if (sleepTime > 1000) {
            timerTask = new SleepTimer(sleepTime);
            timerThread = new Thread(timerTask);
            timerThread.start();
        }
    }

    // Sleeps for the given time on its own thread and then, unless cancelled, ends playback.
    class SleepTimer implements Runnable {
        private long sleepMillis;
        private boolean cancelled = false;

        public SleepTimer(long millis) {
            this.sleepMillis = millis;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * An interrupt wakes it early and it then goes on to the same check.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Nothing happens if the task was cancelled or the sleep setting was turned off
            // meanwhile; otherwise the close broadcast goes to actionReceiver and the setting is
            // switched off.
            if (!cancelled) {
                if (appSettings.isSleepTimerEnabled()) {
                    sendBroadcast(new Intent("com.float.usd.action.it.notification.close"));
                    appSettings.setSleepTimerEnabled(false);
                }
            }
        }
    }

    // Integer division drops the remainder, e.g. 90000 ms gives 1.
    public int toMinutes(int millis) {
        return millis / 60000;
    }

    // Shows the rounded-down minutes and starts a 1000 ms countdown that broadcasts the remaining
    // time each second.
    private void showSleepToast() {
        remainingSleep = appSettings.getSleepTime();
        Toast.makeText(getApplicationContext(), "The app will auto close in about " + toMinutes(remainingSleep) + " minutes from now!", Toast.LENGTH_SHORT).show();
        // Each tick subtracts 1000 and posts itself again while the timer runs and time remains;
        // e.g. 180000 becomes 179000 after the first tick.
        sleepHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the timer is stopped or time reaches 0 the chain ends, and broadcastTimer
                // sends nothing for a value of 0.
                if (sleepTimerRunning && remainingSleep > 0) {
                    remainingSleep = remainingSleep - 1000;
                    broadcastTimer(remainingSleep);
                    sleepHandler.postDelayed(this, 1000);
                } else {
                    sleepHandler.removeCallbacks(this);
                    broadcastTimer(remainingSleep);
                }
            }
        }, 1000);
    }

    // Only positive values are saved to settings and broadcast.
    private void broadcastTimer(int remainingSleep) {
        if (remainingSleep > 0) {
            appSettings.setRemainingSleepTime(remainingSleep);
            Intent intent = new Intent("com.float.usd.action.it.timer.sender");
            intent.putExtra("timer", remainingSleep);
            sendBroadcast(intent);
        }
    }

    // Only sets the flag.
    public void setAutoClose(boolean enabled) {
        autoCloseEnabled = enabled;
    }

    // Hides the playback panel and turns the auto-close flag off.
    public void dismissPanel() {
        playerControls.dismiss();
        setAutoClose(false);
    }

    // Shows the panel with its second argument set to true, the form used after a screen-off
    // pause.
    public void showPanelHidden() {
        playerControls.show(getCurrentVideo(), true);
    }

    // Normally shows the panel for the current video and turns auto-close on; after a screen-off
    // pause it shows the hidden form instead.
    public void refreshPanel() {
        if (!screenOffPending) {
            setAutoClose(true);
            if (getPlayState() == PlayState.STARTED || getPlayState() == PlayState.LOADING_MORE) {
                playerControls.show(getCurrentVideo(), false);
            } else {
                playerControls.show(getCurrentVideo(), false);
            }
        }
        else
        {
            showPanelHidden();
        }
    }

    // Shows both bars at once without animation and cancels any pending hide, so they stay
    // visible.
    public void showControls() {
        controlsVisible = true;
        uiHandler.removeMessages(1);
        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }

    // Slides both bars in over 300 ms and hides them again after 5 s.
    public void showControlsAnimated() {
        controlsVisible = true;
        bottomLayout.setVisibility(View.VISIBLE);
        Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
        slide.setDuration(300);
        bottomLayout.setAnimation(slide);
        bottomLayout.animate();
        slide.start();
        topLayout.setVisibility(View.VISIBLE);
        Animation topSlide = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
        topSlide.setDuration(300);
        topLayout.setAnimation(topSlide);
        topLayout.animate();
        topSlide.start();
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 5000);

    }

    // Hides both bars with a 300 ms slide; message 1 from uiHandler calls this.
    public void hideControls() {
        controlsVisible = false;
        bottomLayout.setVisibility(View.GONE);
        Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
        slide.setDuration(300);
        bottomLayout.setAnimation(slide);
        bottomLayout.animate();
        topLayout.setVisibility(View.GONE);
        Animation topSlide = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
        topSlide.setDuration(300);
        topLayout.setAnimation(topSlide);
        topLayout.animate();
    }

    // Shows the logo for 4 s; message 2 then hides it and clears iconShowing.
    private void showIcon() {
        iconShowing = true;
        youtubeLogo.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 4000);
    }

    private void hideIcon() {
        youtubeLogo.setVisibility(View.GONE);
    }

    // Starts a prepared player and updates the bar, loading indicator and button; it does nothing
    // in other states.
    protected void startPlayback() {
        if (isPlayingState()) {
            play();
            // Setting the max to the duration in ms makes seek-bar progress equal the playback
            // position.
            seekBar.setMax(getDuration());
            duration = getDuration();
            loadingBar.setVisibility(View.GONE);
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_pause);
        }

    }

    // Pauses a prepared player and shows the play icon; it does nothing in other states.
    protected void pausePlayback() {
        if (isPlayingState()) {
            pause();
            loadingBar.setVisibility(View.VISIBLE);
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
        }
    }

    // Reached through the ready broadcast. A paused player stays paused with its UI refreshed, and
    // any other prepared state starts playing.
    private void resumeOrPlay() {
        if (isPlayingState()) {
            if (getPlayState() == PlayState.PAUSED) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    // Called by each progress tick while a prepared player exists.
    private void updateSeekDisplay() {
        if (mediaPlayer != null) {
            if (isPlayingState()) {
                int position = getCurrentPosition();

                updateProgress(position);
                // Progress is in ms because the max is the duration.
                seekBar.setProgress(getCurrentPosition());
            }
        }
    }

    // Converts a buffering percent into ms on the bar, e.g. a duration of 240000 and 25 percent
    // give 60000.
    private void updateSecondaryProgress(int percent) {
        int progressData = duration * percent / 100;
        seekBar.setSecondaryProgress(progressData);
    }
}
