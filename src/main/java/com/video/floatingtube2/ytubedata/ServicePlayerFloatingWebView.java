/*
 * Runs a floating video player as a background service: an overlay window holds a WebView that
 * loads a bundled HTML player page, and the service drives that page through javascript: URLs
 * while showing native controls, a reorderable playlist and a sleep timer around it. Playback
 * starts when the playlist-click broadcast delivers a video list and a position. playIndex then
 * picks the video and records it in the history store. Once the page has called onPlayerReady, the
 * video is loaded by its id. The page reports back through PlayerJsBridge, whose calls are handed
 * to messageHandler and uiHandler so the seek bar, play icon, spinner and timed hiding of controls
 * and logo change on the main thread. updateWindowMode switches the window between a draggable
 * floating size and full-screen layouts, driven by taps, broadcasts, configuration changes and the
 * hardware listener, while play mode, repeat, shuffle, full screen and sleep time are kept in
 * AppSettings for other components to share.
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
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.floatingtube2.MainActivityFloatingWebView;
import com.video.floatingtube2.R;
import com.mobeta.android.dslv.DragSortListView;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.utils.HardwareReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import unnamed.VideoListAdapter;
import unnamed.FavoriteStore;
import com.mobeta.android.dslv.DragSortController;
import unnamed.AppSettings;
import unnamed.DurationFormatter;
import unnamed.AppUtils;
import unnamed.PlaylistDialogs;
import unnamed.PlayerControls;
import unnamed.WeakHandler;

/**
 * The service is its own listener for control clicks, drags on the touch view, seek bar tracking
 * and hardware connect and disconnect events, so all of these callbacks work on the fields below
 * directly.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ServicePlayerFloatingWebView extends Service implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    // Window parameters of the overlay; resizePlayer, drags and closePlayer all modify this one
    // object and then push it with updateViewLayout.
    WindowManager.LayoutParams layoutParams;
    // Holds null at field initialisation because layoutParams is not yet assigned; onTouch points
    // it at layoutParams on every event, so a drag moves the same parameters that resizePlayer
    // uses.
    WindowManager.LayoutParams dragParams = layoutParams;
    // updateWindowMode lays the window out from this field; most places that change it also write
    // the same value to settings.setFullScreen.
    private boolean fullScreen = false;
    // Longest press, in milliseconds, that onTouch treats as a tap: a touch released 150 ms after
    // going down opens full screen, one released after 250 ms does not.
    private static int clickTimeout = 200;
    // Player and display sizes in pixels; updateWindowMode refreshes them, and applyLayoutParams
    // uses the display size as margins. All four stay 0 until updateWindowMode first runs.
    int playerWidth = 0;
    int playerHeight = 0;
    int screenHeight = 0;
    int screenWidth = 0;
    private RelativeLayout floatingRoot;
    private RelativeLayout playerRoot;
    private RelativeLayout bottomLayout;
    private LinearLayout topLayout;
    private LinearLayout topLayoutSecondary;
    private ImageView logoView;
    private View spaceView;

    private Button playPauseButton, nextButton, backButton, repeatButton, randomButton, listButton;
    private Button qualityButton;
    private ImageView backMainButton;
    private ImageView lockButton, lockButtonSecondary, addPlaylistButton, sleepButton, sleepButtonSecondary;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private RelativeLayout surfaceLayout;
    private View touchView;
    private WebView webView;

    private ProgressBar loadingProgress;
    private AppSettings settings;
    // Time of the last ACTION_DOWN, compared with clickTimeout when the finger lifts.
    private long touchDownTime;
    private PlayerControls playerController;
    private FavoriteStore historyStore;
    // Returned by every onBind; PlayerBinder declares no members of its own, so a bound client
    // gets no player calls through it.
    private PlayerBinder binder = new PlayerBinder();
    // Set at the end of init; onBind and onConfigurationChanged check it so the window is not
    // built twice and is not laid out before its views exist.
    private boolean initialized = false;
    // Mirrors the icon state set by updatePlayButton; togglePlayPause and handleScreenOff decide
    // from this flag instead of asking the page.
    private boolean playing = false;
    // Set from the JavaScript bridge once the page reports ready; before that, each playlist click
    // reloads the page and reloadVideoIfReady sends nothing.
    private boolean playerReady = false;

    private DragSortListView videoListView;
    private View blackView;

    // Backs the drag-sortable list; after a drop its reordered items are written back as
    // videoList.
    VideoListAdapter playlistAdapter;
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Acts only on a real move, then passes the adapter's list back with the new slot of
            // the playing video so currentIndex follows it: with the current video at 2 and item 0
            // dropped at 4, the current index becomes 1.
            if (from != to) {
                playlistAdapter.move(from, to);
                setVideoList(playlistAdapter.getItems(),
                        playlistAdapter.getPosition(currentVideo.getVideoId()));
            }
        }
    };
    private DragSortListView.DragScrollProfile dragScrollListener = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float frac, long elapsed) {
            // Drag scroll speed. Above 0.8 it jumps to item count / 0.001, e.g. 20 items give
            // 20000. Below that it grows as 10 * frac.
            if (frac > 0.8f) {
                return playlistAdapter.getCount() / 0.001f;
            } else {
                return 10.0f * frac;
            }
        }
    };

    // Created once in initReceiver; the null check there and the reset to null in onDestroy keep
    // it to one registration per service life.
    HardwareReceiver hardwareReceiver;
    // Limits the reorder hint toast to the first list-button press in this service instance.
    private boolean dragHintShown = false;

    public Context getAppContext() {
        return getApplicationContext();
    }

    public class PlayerWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested URL in this same WebView and returns true, so link and
            // redirect navigation stays inside the player instead of opening another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class CustomWebChromeClient extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Falls back to a 2 by 1 RGB_565 bitmap when the base class throws or returns null, so
            // the page's video element always gets a non-null poster.
            Bitmap poster = null;
            try {
                poster = super.getDefaultVideoPoster();
            } catch (Exception ignored) {

            }
            if (poster == null) {
                return Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
            }
            return poster;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

        }
    }

    public class PlayerBinder extends Binder {

    }

    private void init() {
        // Order matters: settings must exist before initWindow, because bindViews ends with
        // updateControls, which reads repeat and shuffle from settings; the action receiver is
        // registered only after the views it touches are bound.
        initManagers();
        initWindow();
        registerActions();
        initialized = true;
    }

    private void initManagers() {
        playerController = new PlayerControls(this);
        settings = new AppSettings(this);
        historyStore = new FavoriteStore(this);
        initReceiver();
    }

    private void initReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    private void resizePlayer(int width, int height) {
        // Sizes the whole overlay window rather than the inner player layout; values may be pixel
        // counts or WRAP_CONTENT, and they take effect only when updateViewLayout pushes the
        // shared layoutParams.
        layoutParams.width = width;
        layoutParams.height = height;
        windowManager.updateViewLayout(floatingRoot, layoutParams);
    }

    private void initWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // TYPE_PHONE draws the player over other apps; it takes touches but not key focus, and is
        // hardware accelerated for the page's video.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        floatingRoot = (RelativeLayout) layoutInflater.inflate(R.layout.view_floating_02, null);
        playerRoot = floatingRoot.findViewById(R.id.layout_root_player);
        // The window is added hidden; the playlist-click broadcast makes it visible when there is
        // something to play, and closePlayer can hide it again.
        floatingRoot.setVisibility(View.GONE);
        windowManager.addView(floatingRoot, layoutParams);
        bindViews(floatingRoot);
    }

    private void bindViews(View root) {
        surfaceLayout = root.findViewById(R.id.layout_surface);
        spaceView = root.findViewById(R.id.view_space);
        titleView = root.findViewById(R.id.txtTitle);
        logoView = root.findViewById(R.id.img_youtube_logo);
        spaceView.setVisibility(View.GONE);

        loadingProgress = root.findViewById(R.id.pbLoading);
        loadingProgress.setVisibility(View.VISIBLE);

        seekBar = root.findViewById(R.id.sbPlayer);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setSecondaryProgress(0);

        currentTimeView = root.findViewById(R.id.tvCurrentTime);
        totalTimeView = root.findViewById(R.id.tvTotalTime);
        currentTimeView.setText("00:00");
        totalTimeView.setText("00:00");

        setupWebView(root); // Setup webView

        nextButton = root.findViewById(R.id.btNext);
        backButton = root.findViewById(R.id.btBack);
        playPauseButton = root.findViewById(R.id.btPlayPause);
        repeatButton = root.findViewById(R.id.btRepeat);
        randomButton = root.findViewById(R.id.btRandom);
        lockButton = root.findViewById(R.id.btn_lock);
        lockButtonSecondary = root.findViewById(R.id.btn_lock2);
        sleepButtonSecondary = root.findViewById(R.id.btn_sleep2);
        sleepButton = root.findViewById(R.id.btn_sleep);
        addPlaylistButton = root.findViewById(R.id.btn_add_playlist);
        listButton = root.findViewById(R.id.btListVideo);
        backMainButton = root.findViewById(R.id.btBackMain);
        qualityButton = root.findViewById(R.id.btn_quality);
        topLayoutSecondary = root.findViewById(R.id.layout_top2);

        backMainButton.setVisibility(View.VISIBLE);
        backMainButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        lockButtonSecondary.setOnClickListener(this);
        sleepButtonSecondary.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        addPlaylistButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        logoView.setOnClickListener(this);

        bottomLayout = root.findViewById(R.id.layout_bottom);
        topLayout = root.findViewById(R.id.layout_top);
        // At this point playerWidth, playerHeight and both screen sizes are still 0, so the player
        // root gets zero size and no margins until updateWindowMode sets real values.
        applyLayoutParams(root);
        videoListView = root.findViewById(R.id.lvListVideos);
        // The controller both starts drags on long press and serves as the list's touch listener,
        // which it needs in order to see those gestures.
        DragSortController floatManager = new DragSortController(videoListView);
        floatManager.setSortEnabled(true);
        floatManager.setDragInitMode(DragSortController.ON_LONG_PRESS);
        videoListView.setDragEnabled(true);
        videoListView.setFloatViewManager(floatManager);
        videoListView.setOnTouchListener(floatManager);
        videoListView.setDropListener(dropListener);
        videoListView.setDragScrollProfile(dragScrollListener);

        playlistAdapter = new VideoListAdapter(getAppContext());
        videoListView.setAdapter(playlistAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped row is played by its index in videoList, which matches the adapter
                // order after a drop because the drop listener writes the adapter's items back.
                playIndex(position);
            }
        });

        videoListView.setVisibility(View.GONE);

        blackView = root.findViewById(R.id.viewBlack);
        // Sets the repeat and shuffle icons from settings, which initManagers has already created.
        updateControls();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebView(View root) {
        touchView = root.findViewById(R.id.viewTouch);
        webView = root.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the page start video from script calls such as loadVideo and playVideo without
            // a tap inside the page; the setting exists from API 17.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new PlayerWebViewClient());
        // Exposes PlayerJsBridge to the page as PlayerJavaInterface; only its @JavascriptInterface
        // methods are callable from script, and WebView calls them on its own thread, not the main
        // thread.
        webView.addJavascriptInterface(new PlayerJsBridge(this), "PlayerJavaInterface");
        webView.setWebChromeClient(new CustomWebChromeClient());
        // touchView gets both listeners; onTouch returns false, so a gesture already used for
        // dragging can still end in a click.
        touchView.setOnClickListener(this);
        touchView.setOnTouchListener(this);
    }

    private void loadPlayerPage() {
        // Loads the bundled page as data with a fixed base URL, so relative references and the
        // page origin resolve against that site instead of an empty origin.
        webView.loadDataWithBaseURL("https://www.youtube.com", readPlayerHtml(), "text/html", "utf-8", null);
    }

    private String readPlayerHtml() {
        String htmlString = "";
        // Reads the raw resource line by line and re-adds the newline that readLine strips; on any
        // failure it prints the trace and returns the initial empty text.
        try {
            InputStream input = getResources().openRawResource(R.raw.player);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append("\n");
            }
            input.close();
            htmlString = body.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return htmlString;
    }

    private void updatePlayButton(boolean isPlaying) {
        // Keeps the playing flag in step with the icon.
        if (!isPlaying) {
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
            playing = false;
        } else {
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_pause);
            playing = true;
        }
    }

    private void toggleList() {
        if (videoListView.getVisibility() == View.GONE) {
            videoListView.setVisibility(View.VISIBLE);
            listButton.setSelected(true);
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_right_to_left);
            animation.setDuration(300);
            videoListView.setAnimation(animation);
            videoListView.animate();
            animation.start();
            // Opening the list refreshes the adapter from videoList and highlights the current
            // video; with an empty list the adapter keeps what it already had.
            if (getVideoList().size() > 0) {
                playlistAdapter.setItems(getVideoList());
                playlistAdapter.setSelectedId(getCurrentVideo().getVideoId());
            }
        } else {
            hideList();
        }
    }

    private void hideList() {
        // Does nothing when the list is already hidden, so the logo, back and full-screen paths
        // can call it freely without replaying the slide-out animation.
        if (videoListView.getVisibility() == View.VISIBLE) {
            listButton.setSelected(false);
            videoListView.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_out_left_to_right);
            animation.setDuration(300);
            videoListView.setAnimation(animation);
            videoListView.animate();
            animation.start();
        }
    }

    private void applyLayoutParams(View root) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerRoot.getLayoutParams();
        params.height = playerHeight;
        params.width = playerWidth;
        params.setMargins(screenWidth, screenHeight, 0, 0);
        playerRoot.setLayoutParams(params);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init();
    }

    /**
     * Opens the main activity if it is not already open.
     */
    private void openMainActivity() {
        Log.e("ServicePlayerFloatingWebView", "intentActivity----> : " + settings.isMainActivityRunning());
        if (!settings.isMainActivityRunning()) {
            Intent intent = new Intent(getApplicationContext(), MainActivityFloatingWebView.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_youtube_logo: // open youtube app
                hideList();
                // Returns to the floating window before handing the current video to an external
                // app.
                settings.setPlayerMode(modeFloat);
                settings.setFullScreen(false);
                fullScreen = false;
                updateWindowMode();
                openYoutubeApp();
                break;
            case R.id.btBackMain:
                hideList();
                settings.setPlayerMode(modeFloat);
                settings.setFullScreen(false);
                // Each switch between full screen and floating in this service sends this
                // status-bar-color broadcast.
                sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
                fullScreen = false;
                updateWindowMode();
                break;
            case R.id.btListVideo:
                toggleList();
                // Cancels the pending controls auto-hide, uiHandler message 1, so the controls
                // stay up while the list is in use.
                uiHandler.removeMessages(1);
                if (!dragHintShown) {
                    AppUtils.showToast(getAppContext(), "Drag item to Change Order");
                    dragHintShown = true;
                }
                break;
            case R.id.btn_lock:
            case R.id.btn_lock2:
                // The lock broadcast goes out on every press; the local locked flag only chooses
                // which icon both lock buttons show.
                sendBroadcast(new Intent("com.float.usd.action.it.INTENT_LOCK_SCREEN"));
                if (!locked) {
                    locked = true;
                    lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
                    lockButtonSecondary.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
                } else {
                    locked = false;
                    lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
                    lockButtonSecondary.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
                }
                break;
            case R.id.btn_add_playlist:
                hideList();
                PlaylistDialogs.showAddToPlaylistDialog(getApplicationContext(), currentVideo);
                break;
            case R.id.btn_sleep:
            case R.id.btn_sleep2:
                sendBroadcast(new Intent("com.float.usd.action.it.timer.showdialog.sleep"));
                break;
            case R.id.btn_quality:
                // Flips between HD and SD, updates the label, and asks the page to apply the
                // choice together with the current screen width.
                if (hdQuality) {
                    qualityButton.setText("SD");
                    hdQuality = false;
                } else {
                    qualityButton.setText("HD");
                    hdQuality = true;
                }
                setQuality(hdQuality);
                break;
            case R.id.btRandom:
                toggleRandom();
                break;
            case R.id.btBack:
                goPrevious();
                break;
            case R.id.btPlayPause:
                togglePlayPause();
                break;
            case R.id.btNext:
                goNext();
                break;
            case R.id.btRepeat:
                toggleRepeat();
                break;
        }
    }

    private void openYoutubeApp() {
        // Does nothing with an empty list; otherwise it opens the current id through the video URI
        // scheme, with NEW_TASK, which a service needs to start an activity.
        if (videoList.size() > 0) {
            String videoId = getCurrentVideo().getVideoId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+videoId));
            intent.putExtra("VIDEO_ID", videoId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void updateQualityText() {
        if (hdQuality) {
            qualityButton.setText("HD");
        } else {
            qualityButton.setText("SD");
        }
    }

    private void toggleRepeat() {
        // Cycles the repeat mode 0 to 1 to 2 and back to 0; playNext replays the same index in
        // mode 1, and playIndex wraps past either end only in mode 2.
        if (settings.getRepeatMode() == 2) {
            settings.setRepeatMode(0);
        } else if (settings.getRepeatMode() == 1) {
            settings.setRepeatMode(2);
        } else {
            settings.setRepeatMode(1);
        }
        updateControls();
    }

    private void toggleRandom() {
        if (settings.isShuffleEnabled()) {
            settings.setShuffleEnabled(false);
        } else {
            settings.setShuffleEnabled(true);
        }
        updateControls();
    }

    private void updateControls() {
        if (settings.isShuffleEnabled()) {
            randomButton.setSelected(true);
        } else {
            randomButton.setSelected(false);
        }
        // Any repeat mode other than 1 or 2 shows the normal icon.
        if (settings.getRepeatMode() == 2) {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
        } else if (settings.getRepeatMode() == 1) {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
        } else {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
        }
    }

    private void goPrevious() {
        playPrevious();
    }

    private void goNext() {
        playNext();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the labels and progress follow the thumb while the user drags; the page is not
        // sought until the finger lifts.
        if (seeking) {
            updateProgressUi(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks in whole seconds: 65500 ms from the bar becomes seekTo(65).
        updateProgressUi(seekBar.getProgress());
        seekToMillis(seekBar.getProgress());
        this.seekBar.setProgress(seekBar.getProgress());
    }

    private void updateProgressUi(int currentTime) {
        currentTimeView.setText(DurationFormatter.format(currentTime));
        // The right-hand label shows the time left: with totalTime 200000 and currentTime 50000 it
        // is "- " followed by the formatted 150000; at or past the end the minus prefix is
        // dropped.
        int remaining = totalTime - currentTime;
        String remainingString = remaining > 0 ?
                "- " + DurationFormatter.format(remaining) :
                DurationFormatter.format(remaining);
        totalTimeView.setText(remainingString);
        seekBar.setProgress(currentTime);
    }

    int touchStartX;
    int touchStartY;
    float touchRawX;
    float touchRawY;
    // Set by updateWindowMode and setQuality; onTouch reads heightPixels from it during drags.
    DisplayMetrics displayMetrics;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Makes dragParams the window's own layoutParams, so every drag offset is written into the
        // parameters the window actually uses.
        dragParams = layoutParams;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                if (!fullScreen) {
                    sendBroadcast(new Intent("com.float.usd.action.it.show.delete.fl"));
                }
                // Records where the window and the finger started; each move is applied as the
                // finger's total offset from here, not as a delta from the previous event.
                touchStartX = dragParams.x;
                touchStartY = dragParams.y;
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragParams.x = touchStartX + (int) (event.getRawX() - touchRawX);
                dragParams.y = touchStartY + (int) (event.getRawY() - touchRawY);
                windowManager.updateViewLayout(floatingRoot, dragParams);
                // The lower limit is half the screen height minus half the view height: a 1920
                // pixel screen and a 300 pixel view give 810. Reaching it clamps y and, when
                // floating, arms pendingHide.
                int max = displayMetrics.heightPixels / 2 - v.getHeight() / 2;
                if (dragParams.y >= max) {
                    dragParams.y = max;
                    if (!fullScreen) {
                        sendBroadcast(new Intent("com.float.usd.action.it.move.to.fl"));
                        pendingHide = true;
                    }
                } else if (dragParams.y < max - 5 && !fullScreen) {
                    sendBroadcast(new Intent("com.float.usd.action.it.remove.to.fl"));
                    pendingHide = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!fullScreen) {
                    sendBroadcast(new Intent("com.float.usd.action.it.hidden.delete.fl"));
                    // Releasing while armed closes the player: only the window is hidden if the
                    // main activity is running, otherwise the service stops.
                    if (pendingHide) {
                        closePlayer(settings.isMainActivityRunning());
                        pendingHide = false;
                    }
                }
                // A quick touch in floating mode switches to full screen and brings up the main
                // activity.
                if (!fullScreen && (System.currentTimeMillis() - touchDownTime) < clickTimeout) {
                    fullScreen = true;
                    settings.setFullScreen(true);
                    sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
                    updateWindowMode();
                    openMainActivity();
                }
                // In landscape each release toggles the controls; showControls also schedules
                // their auto-hide after 5 seconds.
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!controlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
                break;
        }
        // Returning false leaves the event to the view's own handling, so its click listener still
        // runs.
        return false;
    }

    // Armed while a floating drag holds the window at its lower limit; read and cleared when the
    // finger lifts.
    boolean pendingHide = false;

    private void closePlayer(boolean isFloating) {
        // Stops the page video and dismisses the controller, then recentres the window at 0,0 for
        // its next showing; isFloating true only hides the window, false stops the whole service.
        releasePlayback();
        releaseController();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.updateViewLayout(floatingRoot, layoutParams);
        settings.setFullScreen(false);
        if (isFloating) {
            floatingRoot.setVisibility(View.GONE);
        } else {
            stopPlayer();
        }
        settings.setFloatingShowing(false);
    }

    /**
     * region-> HardwareListener implementation
     */
    @Override
    public void onHardwareConnected() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (initialized) {
            // Lays the window out again for the new orientation, since landscape and portrait full
            // screen use different layouts.
            updateWindowMode();
        }
    }

    private void sendScreenState(boolean isScreen) {
        Intent intent = new Intent("com.float.usd.action.it.is.screen");
        intent.putExtra("isScreen", isScreen);
        sendBroadcast(intent);
    }

    private void updateWindowMode() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerRoot.getLayoutParams();
        // Defaults the floating size to the standard dimensions; updateSizeFromMode may replace
        // them in the floating case.
        playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
        playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // Listeners learn the full-screen state before the layout changes.
        sendScreenState(fullScreen);
        if (fullScreen) {
        /* full screen changed */
            try {
                // These change the player root's current params object in place; the values apply
                // at the next layout, which resizePlayer below triggers.
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.setMargins(0, 0, 0, 0);

                hideList();
                settings.setPlayerMode(modeFull);
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    /* full landscape mode*/
                    resizePlayer(screenWidth, this.screenHeight);
                    bottomLayout.setVisibility(View.VISIBLE);
                    sleepButtonSecondary.setVisibility(View.VISIBLE);
                    lockButtonSecondary.setVisibility(View.VISIBLE);
                    listButton.setVisibility(View.GONE);
                    uiHandler.removeMessages(1);
                    // Landscape full screen hides the controls after 5 seconds through uiHandler
                    // message 1, replacing any earlier pending hide.
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    spaceView.setVisibility(View.GONE);
                    topLayoutSecondary.setVisibility(View.GONE);
                    ViewGroup.LayoutParams surfaceParams = surfaceLayout.getLayoutParams();
                    surfaceParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    surfaceParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    surfaceLayout.setLayoutParams(surfaceParams);
                } else {
                    /* full portrait mode*/
                    sleepButtonSecondary.setVisibility(View.GONE);
                    listButton.setVisibility(View.VISIBLE);
                    lockButtonSecondary.setVisibility(View.GONE);
                    showControlsInstant();
                    // Portrait full screen leaves room for the status bar, and the video surface
                    // gets a height derived from the screen width, with the rest of the window
                    // below it.
                    resizePlayer(screenWidth, this.screenHeight
                            - AppUtils.getStatusBarHeight(getAppContext()));
                    topLayoutSecondary.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams surfaceParams = surfaceLayout.getLayoutParams();
                    surfaceParams.height = AppUtils.getVideoHeight(screenWidth);
                    surfaceParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    surfaceLayout.setLayoutParams(surfaceParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            /* windows mode */
            settings.setPlayerMode(modeFloat);

            // Floating mode wraps the window to its content and fixes that content at the size
            // chosen in settings.
            resizePlayer(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            spaceView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams surfaceParams = surfaceLayout.getLayoutParams();
            surfaceParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            surfaceParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            surfaceLayout.setLayoutParams(surfaceParams);

            updateSizeFromMode();
            // A fresh params object replaces whatever full screen set on the player root, which
            // also drops its zero margins and MATCH_PARENT sizes.
            RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                    playerWidth, playerHeight);
            playerRoot.setLayoutParams(parentParams);
        }
    }

    private void updateSizeFromMode() {
        // Sizes 0 to 3 select the small, standard, medium and large dimensions; any other value
        // keeps what the caller already set, which in updateWindowMode is the standard size.
        if (settings.getPlayerSize() == 0) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
        } else if (settings.getPlayerSize() == 1) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        } else if (settings.getPlayerSize() == 2) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
        } else if (settings.getPlayerSize() == 3) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
        }
    }

    private void showOopsDialog() {
        if (!settings.isOopsDialogHidden()) {
            AlertDialog.Builder dialogBuilder
                    = new AlertDialog.Builder(ServicePlayerFloatingWebView.this,
                    R.style.AppTheme_MaterialDialogTheme);
            dialogBuilder.setTitle("Oops");
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(getResources().getString(R.string.oops_message));
            // The negative button stores the opt-out, so later screen-off events skip the dialog
            // entirely.
            dialogBuilder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setOopsDialogHidden(true);
                }
            });
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            // A service has no activity window to attach a dialog to, so the dialog is given an
            // overlay window type of its own.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            dialog.show();
        }
    }

    private void handleScreenOff() {
        // Acts only while playing and when the screen-off mode setting is 0 or less: it sets
        // screenOffPending, shows the notice, pauses the page and calls startPlayback, which with
        // the flag set takes the reloadCurrent path.
        if (playing) {
            if (settings.getScreenOffMode() <= 0) {
                screenOffPending = true;
                showOopsDialog();
                pauseVideo();
                startPlayback();
            }
        }
    }

    public void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.float.usd.action.it.item.listview.clicked");
        filter.addAction("com.float.usd.action.it.update.seekbar");
        filter.addAction("com.float.usd.action.it.media.buffering.updated");
        filter.addAction("com.float.usd.action.it.change.view");
        filter.addAction("com.float.usd.action.it.INTENT_FLOAT_SHOW");
        filter.addAction("com.float.usd.action.it.notification.close");
        // The sleep-end action carries an extra "a." prefix; the receiver compares against the
        // same joined string.
        filter.addAction("a." + "com.float.usd.action.it.sleep.end");
        filter.addAction("com.float.usd.action.it.change.statusbar.timer.start");

        filter.addAction("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED");
        // Screen on and off are system broadcasts that reach only receivers registered at run
        // time, as this one is.
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");

        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing false makes closePlayer stop the service rather than only hide the window.
        closePlayer(false);
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (floatingRoot != null) {
            // The overlay was added to the window manager in initWindow and must be removed here,
            // or it would stay on screen after the service ends.
            windowManager.removeView(floatingRoot);
        }
        stopService(new Intent(this, ServiceFloating.class));
        settings.setFloatingShowing(false);
        hardwareReceiver.unregister();
        hardwareReceiver = null;
        // Removes the sleep countdown runnable so it stops ticking once the service is destroyed.
        timerHandler.removeCallbacksAndMessages(null);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.float.usd.action.it.item.listview.clicked"
                    .equals(action)) {
                if (settings.isMainActivityRunning()) {
                    settings.setFloatingShowing(true);
                }
                // Until the page has reported ready, every playlist click reloads the bundled
                // page; the video chosen here is then loaded by uiHandler message 5 when
                // onPlayerReady fires, because reloadVideoIfReady sends nothing before that.
                if (!playerReady) {
                    loadPlayerPage();
                }
                if (getAppContext() != null) {
                    floatingRoot.setVisibility(View.VISIBLE);

                    loadingProgress.setVisibility(View.VISIBLE);
                    // The clicked list replaces videoList as a whole, and the position picks where
                    // to start; a missing position falls back to 0.
                    videoList = intent.getParcelableArrayListExtra("videoLists");
                    int position = intent.getIntExtra("videoPosition", 0);
                    playIndex(position);
                    updateWindowMode();
                }
            } else if ("com.float.usd.action.it.media.buffering.updated".equals(action)) {
                // Buffer progress arrives in the "percen" extra as a percentage of totalTime.
                int percent = intent.getIntExtra("percen", 0);
                updateBuffer(percent);
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                // A close from the notification hides only the window while the main activity
                // runs; otherwise it stops the service.
                boolean isFloating = settings.isMainActivityRunning();
                closePlayer(isFloating);
            } else if ("com.float.usd.action.it.INTENT_FLOAT_SHOW".equals(action)) {
                // Switches back only from full screen, a mode above modeFloat; in floating mode
                // the broadcast changes nothing.
                if (settings.getPlayerMode() > modeFloat) {
                    hideList();
                    settings.setPlayerMode(modeFloat);
                    ServicePlayerFloatingWebView.this.fullScreen = false;
                    settings.setFullScreen(false);
                    sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
                    updateWindowMode();
                }
            } else if (action.equals("a.com.float.usd.action.it.sleep.end")) {
                cancelSleepTimer();
            } else if (action.equals("com.float.usd.action.it.change.statusbar.timer.start")) {
                startSleepTimer();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do when the screen turns on
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                handleScreenOff();
            } else if ("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                updateWindowMode();
            }
        }
    };

    // Player mode values stored in settings; INTENT_FLOAT_SHOW and the mode switches compare
    // against them.
    private int modeFloat = 0;
    private int modeFull = 1;
    // Playlist being played; replaced as a whole by the playlist-click broadcast and by drops in
    // the list.
    private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
    private int currentIndex = 0;
    private Random random = new Random();
    // The video playIndex chose, possibly swapped for its stored history copy; getCurrentVideo
    // reads videoList instead.
    private VideoObject currentVideo = new VideoObject();
    // Id last sent to the page by loadVideo; onCurrentTimeChanged compares currentVideo with it to
    // drop stale time updates.
    private String currentVideoId = null;
    private boolean hdQuality = false;
    public boolean enabled = false;
    // Duration behind the seek bar max and the buffer math; stays 1000 until the page reports its
    // first time.
    private int totalTime = 1000;

    public void stopPlayer() {
        stopVideo();
        stopSelf();
    }

    public void releasePlayback() {
        stopVideo();
    }

    private void reloadVideoIfReady() {
        // Before the page is ready nothing is sent; the message 5 path loads the current video
        // later instead.
        if (playerReady) {
            stopVideo();
            if (currentVideo != null) {
                loadVideo(currentVideo.getVideoId());
            }
        }
    }

    public void loadVideo(String videoId) {
        currentVideoId = videoId;
        // The id is escaped into a quoted JavaScript string before it is placed in the javascript:
        // URL.
        webView.loadUrl(String.format(Locale.US, "javascript:loadVideo(%s);", toJsStringLiteral(videoId)));
    }

    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public void playVideo() {
        webView.loadUrl("javascript:playVideo();");
    }

    public void pauseVideo() {
        webView.loadUrl("javascript:pauseVideo();");
    }

    public void stopVideo() {
        webView.loadUrl("javascript:stopVideo();");
    }

    public void seekToSeconds(int seconds) {
        webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", seconds));
    }

    public void setQuality(boolean hd) {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Passes the current screen width and the HD flag to the page's setQuality function.
        webView.loadUrl(String.format(Locale.US, "javascript:setQuality(\"%s\", %b);", width, hd));
    }

    public void togglePlayPause() {
        if (playing) {
            pauseVideo();
            // While the 4-second logo display from showLogo is running, the logo is left alone;
            // otherwise it shows when pausing and hides when playing.
            if (!logoShowing) {
                logoView.setVisibility(View.VISIBLE);
            }
        } else {
            playVideo();
            if (!logoShowing) {
                logoView.setVisibility(View.GONE);
            }
        }
    }

    public void stopPlayback() {
        stopVideo();
    }

    public void seekToMillis(int millis) {
        seekToSeconds(millis / 1000);
    }

    public void playIndex(int index) {
        // Indices one past either end wrap only in repeat mode 2: with 5 videos, -1 plays index 4
        // and 5 plays index 0; in the other modes nothing plays.
        if (index < 0) {
            if (settings.getRepeatMode() == 2) {
                currentIndex = videoList.size() - 1;
                playIndex(currentIndex);
            }
        } else if (index == videoList.size()) {
            if (settings.getRepeatMode() == 2) {
                currentIndex = 0;
                playIndex(currentIndex);
            }
        } else {
            currentVideo = videoList.get(index);
            currentIndex = index;
            // A video already in history is replaced by its stored copy, so the stored fields are
            // used from here on.
            if (historyStore.exists(currentVideo.getVideoId())) {
                currentVideo = historyStore.getVideo(currentVideo.getVideoId());
            }
            // Reloads in the page only when it is ready, then refreshes the UI and starts the
            // controller.
            reloadVideoIfReady();
            showVideo(currentVideo);
            startPlayback();
        }
    }

    private void showVideo(VideoObject video) {
        // Landscape restarts the 5-second controls auto-hide; portrait cancels it so the controls
        // stay.
        if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, 5000);
        } else {
            uiHandler.removeMessages(1);
        }
        showLogo();
        updateControls();
        updateQualityText();
        seekBar.setSecondaryProgress(0);
        totalTimeView.setText("00:00");
        currentTimeView.setText("00:00");
        titleView.setText(video.getTitle());
        seekBar.setProgress(0);
        recordHistory();
        // The icon starts as play; updatePlayButton switches it once the page reports a playing
        // state.
        playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
        if (playlistAdapter != null) {
            playlistAdapter.setSelectedId(currentVideo.getVideoId());
            scrollToCurrent();
        }
    }

    private void scrollToCurrent() {
        // Posted so the selection is applied after the list has laid out its new items.
        videoListView.post(new Runnable() {
            @Override
            public void run() {
                videoListView.setSelection(currentIndex);
            }
        });
    }

    public void recordHistory() {
        // Each played video takes the next counter value: with counter 7 the video gets order 7
        // and the counter becomes 8.
        currentVideo.setHistoryOrder(settings.getHistoryCounter());
        settings.setHistoryCounter(settings.getHistoryCounter() + 1);
        if (historyStore.exists(currentVideo.getVideoId())) {
            historyStore.update(currentVideo);
        } else {
            historyStore.insert(currentVideo);
        }
        sendBroadcast(new Intent("com.float.usd.action.it.refresh.history"));
    }

    public void playNext() {
        if (videoList != null && videoList.size() > 0) {
            // Repeat mode 1 replays the current index; shuffle picks any index, which can be the
            // current one; otherwise index plus one goes to playIndex, which wraps or ignores it
            // at the end.
            if (settings.getRepeatMode() == 1) {
                playIndex(currentIndex);
            } else {
                if (settings.isShuffleEnabled()) {
                    currentIndex = random.nextInt(videoList.size());
                    playIndex(currentIndex);
                } else {
                    playIndex(currentIndex + 1);
                }
            }
        }
    }

    public void playPrevious() {
        if (videoList != null && videoList.size() > 0) {
            // Repeat mode 1 is not checked here; shuffle picks a random index, and otherwise the
            // previous index goes to playIndex, which wraps from 0 to the end only in repeat mode
            // 2.
            if (settings.isShuffleEnabled()) {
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

    public void setVideoList(ArrayList<VideoObject> list, int index) {
        videoList = list;
        currentIndex = index;
    }

    public VideoObject getCurrentVideo() {
        // Returns a blank VideoObject rather than null when the list is empty or the index is out
        // of range, so callers can read its id without a null check.
        return (videoList != null && videoList.size() > 0 && currentIndex < videoList.size()) ?
                videoList.get(currentIndex) : new VideoObject();
    }

    private void updateBuffer(int percent) {
        // Secondary progress uses the same milliseconds as the bar: totalTime 200000 at 25 percent
        // gives 50000.
        int buffer = (totalTime * percent) / 100;
        seekBar.setSecondaryProgress(buffer);
    }

    // Tracks whether the top and bottom bars are shown; landscape taps in onTouch toggle on it.
    private boolean controlsVisible = true;

    public void hideControls() {
        controlsVisible = false;
        bottomLayout.setVisibility(View.GONE);

        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_top_to_bottom);
        animation.setDuration(300);
        bottomLayout.setAnimation(animation);
        bottomLayout.animate();

        topLayout.setVisibility(View.GONE);

        Animation animation2 = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_bottom_to_top);
        animation2.setDuration(300);
        topLayout.setAnimation(animation2);
        topLayout.animate();
    }

    public void showControlsInstant() {
        // Shows the bars without animation and cancels any pending auto-hide, for portrait full
        // screen where they stay up.
        controlsVisible = true;
        uiHandler.removeMessages(1);
        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }

    public void showControls() {
        controlsVisible = true;
        bottomLayout.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_bottom_to_top);
        animation.setDuration(300);
        bottomLayout.setAnimation(animation);
        bottomLayout.animate();
        animation.start();

        topLayout.setVisibility(View.VISIBLE);
        Animation animation2 = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_top_to_bottom);
        animation2.setDuration(300);
        topLayout.setAnimation(animation2);
        topLayout.animate();
        animation2.start();
        // Each animated show restarts the 5-second auto-hide.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 5000);
    }

    private void showLogo() {
        // logoShowing stays true for 4 seconds, until uiHandler message 2 hides the logo and
        // clears it.
        logoShowing = true;
        logoView.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 4000);
    }

    private void hideLogo() {
        logoView.setVisibility(View.GONE);
    }

    private void loadCurrentVideo() {
        // Skips the blank video that getCurrentVideo returns when no list has arrived or the index
        // is out of range.
        if (getCurrentVideo() != null && !TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
            loadVideo(getCurrentVideo().getVideoId());
        }
    }

    class PlayerJsBridge {

        private ServicePlayerFloatingWebView player;

        public PlayerJsBridge(ServicePlayerFloatingWebView player) {
            this.player = player;
        }

        @JavascriptInterface
        public boolean isPreKitKat() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        }

        @JavascriptInterface
        public void onCurrentTimeChanged(long currentTime, long totalTime) {
            // Drops time updates that belong to an earlier load: only when the shown video's id
            // equals the id last sent to loadVideo do they reach the UI.
            if (currentVideo.getVideoId().equals(currentVideoId)) {
                // Non-positive times are ignored; both values are multiplied by 1000 before
                // reaching message flag 4, matching seekToMillis, which divides by 1000.
                if (currentTime > 0) {
                    player.sendPlayerMessage(4, (int) currentTime * 1000,
                            (int) totalTime * 1000);
                }
            }
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // Runs on the bridge thread, so the UI work goes to uiHandler as message 5, which
            // removes the black cover and loads the current video.
            playerReady = true;
            uiHandler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void onPlayerError(String error) {

        }

        @JavascriptInterface
        public void onPlayerStateChanged(int playerState) {
            // Forwarded as flag 3; messageHandler maps each state code to the play icon, the
            // spinner and auto-advance.
            player.sendPlayerMessage(3, playerState, 0);
        }

        @JavascriptInterface
        public void onSizeScreen(int width, int height) {
        }
    }

    static class PlayerHandler extends WeakHandler<ServicePlayerFloatingWebView> {

        public PlayerHandler(ServicePlayerFloatingWebView service) {
            super(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ServicePlayerFloatingWebView service = getOwner();
            // The owner can be gone by the time a delayed message runs; such messages are dropped.
            if (service == null) {
                return;
            }
            // What 1 hides the controls, 2 ends the logo display and 5 follows onPlayerReady;
            // uiHandler is the only sender of these in this class.
            switch (msg.what) {
                case 1:
                    service.hideControls();
                    break;
                case 2:
                    service.hideLogo();
                    service.logoShowing = false;
                    break;
                case 5:
                    service.blackView.setVisibility(View.GONE);
                    service.loadCurrentVideo();
                    break;
            }
        }
    }

    private boolean logoShowing = false;
    private final Handler uiHandler = new PlayerHandler(this);
    // Created while the service is constructed on the main thread, so its messages, including
    // those posted from the JavaScript bridge, are handled on the main thread.
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int flag = bd.getInt("message1");
            switch (flag) {
                case 3:
                    int playerState = bd.getInt("state");
                    // Page state codes: -1, 2 and 3 show the spinner, 1 hides it and sets the
                    // pause icon, 0 advances with goNext, 5 sets the play icon; any other code is
                    // ignored.
                    switch (playerState) {
                        case -1:
                            updatePlayButton(false);
                            loadingProgress.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            updatePlayButton(false);
                            goNext();
                            break;
                        case 1:
                            updatePlayButton(true);
                            loadingProgress.setVisibility(View.GONE);
                            break;
                        case 2:
                            updatePlayButton(false);
                            loadingProgress.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            loadingProgress.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            updatePlayButton(false);
                            break;
                    }
                    break;
                case 4:
                    // Flag 4 reuses the "state" key for the position; the total becomes the bar
                    // max before the position is applied.
                    int position = bd.getInt("state");
                    totalTime = bd.getInt("totaltime");
                    seekBar.setMax(totalTime);
                    updateProgressUi(position);
                    break;
            }
        }
    };

    // Set when the user grabs the thumb; while it is true onProgressChanged updates the labels.
    private boolean seeking = false;
    final Handler timerHandler = new Handler();
    private boolean timerRunning = false;
    int timerRemaining = 0;
    private boolean locked = false;
    // Set when startPlayback shows the controller and cleared by releaseController.
    private boolean loadPending = false;
    // Set by handleScreenOff; while set, startPlayback goes through reloadCurrent.
    private boolean screenOffPending = false;

    /**
     * region -> sleep time management
     */
    public void cancelSleepTimer() {
        // Only flags the task as cancelled, so its thread keeps sleeping but skips the close
        // broadcast; the countdown runnable stops on its next tick because timerRunning is false.
        if (sleepTask != null) {
            sleepTask.cancel(true);
            sleepTask = null;
            timerRunning = false;
        }
    }

    class SleepTimerTask implements Runnable {
        private long delayMs;
        private boolean cancelled = false;

        public void cancel(boolean value) {
            cancelled = value;
        }

        public SleepTimerTask(long delayMs) {
            this.delayMs = delayMs;
        }

        @Override
        public void run() {
            try {
                // Blocks its own thread for the whole delay; the close broadcast goes out only if
                // the task was not cancelled and the sleep setting is still on, and the setting is
                // then turned off.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled && settings.isSleepTimerEnabled()) {
                sendBroadcast(new Intent("com.float.usd.action.it.notification.close"));
                settings.setSleepTimerEnabled(false);
            }
        }
    }

    private void startSleepTimer() {
        // Any earlier task and countdown are discarded first, so starting again resets the timer
        // instead of stacking a second one.
        if (sleepTask != null) {
            sleepTask.cancel(true);
            sleepTask = null;
        }
        timerHandler.removeCallbacksAndMessages(null);
        timerRunning = true;
        runSleepCountdown();
        int sleepTime = settings.getSleepTime();
        // Only delays over one second start the closing thread; the countdown and its toast run in
        // every case.
        if (sleepTime > 1000) {
            sleepTask = new SleepTimerTask(sleepTime);
            sleepThread = new Thread(sleepTask);
            sleepThread.start();
        }
    }

    public int toMinutes(int millis) {
        // Truncates: 300000 ms gives 5 and 119999 gives 1.
        return (millis / 60000);
    }

    private void runSleepCountdown() {
        // Starts from the full sleep time; the first tick comes one second after this call.
        timerRemaining = settings.getSleepTime();
        Toast.makeText(getApplicationContext(),
                "The app will auto close in about " + toMinutes(timerRemaining) + " minutes from now!",
                Toast.LENGTH_SHORT).show();
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timerRunning && timerRemaining > 0) {
                    // Counts down 1000 per second on the main thread until it runs out.
                    // broadcastSleepTimer skips values of 0 or less.
                    timerRemaining = timerRemaining - 1000;
                    broadcastSleepTimer(timerRemaining);
                    timerHandler.postDelayed(this, 1000);
                } else {
                    // At zero, or once the timer is cancelled, the runnable stops rescheduling
                    // itself.
                    timerHandler.removeCallbacks(this);
                    broadcastSleepTimer(timerRemaining);
                }
            }
        }, 1000);
    }

    private void broadcastSleepTimer(int remainingMillis) {
        if (remainingMillis > 0) {
            // The remaining time is also saved in settings, so it can be read there as well as
            // from the broadcast.
            settings.setRemainingSleepTime(remainingMillis);
            Intent intent = new Intent("com.float.usd.action.it.timer.sender");
            intent.putExtra("timer", remainingMillis);
            sendBroadcast(intent);
        }
    }

    private Thread sleepThread;
    SleepTimerTask sleepTask;

    /**
     * endregion <- end Sleep time management
     */

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has run init already, so a bind adds no second window or registration.
        if (!initialized) {
            init();
        }
        return binder;
    }

    public void sendPlayerMessage(int msg1, int state, int totaltime) {
        // Packs the values into a Bundle under "message1", "state" and "totaltime" for
        // messageHandler; this is how bridge calls reach the main thread.
        Message msg = new Message();
        Bundle bd = new Bundle();
        bd.putInt("message1", msg1);
        bd.putInt("state", state);
        bd.putInt("totaltime", totaltime);
        msg.setData(bd);
        messageHandler.sendMessage(msg);
    }

    public void setLoadPending(boolean isPending) {
        loadPending = isPending;
    }

    public void releaseController() {
        playerController.dismiss();
        setLoadPending(false);
    }

    public void reloadCurrent() {
        playerController.show(getCurrentVideo(), true);
    }

    public void startPlayback() {
        if (!screenOffPending) {
            setLoadPending(true);
            playerController.show(getCurrentVideo(), false);
        } else {
            reloadCurrent();
        }
    }

    @Override
    public void onHardwareDisconnected() {
        // Marks the player inactive and forces floating mode, with the same status-bar broadcast
        // as the other exits from full screen.
        settings.setActive(false);
        settings.setPlayerMode(modeFloat);
        settings.setFullScreen(false);
        sendBroadcast(new Intent("com.float.usd.action.it.change.statusbar.color"));
        fullScreen = false;
        updateWindowMode();
    }
}
