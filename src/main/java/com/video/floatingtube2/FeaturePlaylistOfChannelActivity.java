/*
 * Shows the playlists of one channel as groups of videos, and reacts to app-wide player broadcasts
 * while it is open. onCreate reads the channel id and name from the intent, wires the RecyclerView
 * to a PlaylistGroupAdapter, registers the hardware and action receivers, then calls
 * loadPlaylists. That loader fetches the channel's playlists and then each playlist's videos
 * through YoutubeApi, and passes each non-empty group to uiHandler as a type-1 message, which
 * appends it to the adapter. The paused, fullScreen and locked flags are shared between the
 * broadcast handlers and the lifecycle methods, and onDestroy unregisters both receivers and
 * cancels the loader.
 */
package com.video.floatingtube2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.video.floatingtube2.object.PlaylistArrayVideoObject;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ChannelInfo;
import android.support.v4.content.ContextCompat;
import unnamed.DateTimeDialogFragment;
import unnamed.PlaylistGroupAdapter;
import unnamed.PlaylistInfo;
import unnamed.YoutubeApi;

/**
 * Implements HardwareListener so the hardware receiver registered in onCreate can call back
 * onHardwareConnected and onHardwareDisconnected.
 */
public class FeaturePlaylistOfChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    /**
     * Created in onCreate and used from the loader's doInBackground for both the playlist and the
     * video requests.
     */
    private YoutubeApi repository;
    /**
     * Current playlist loader, kept so loadPlaylists and onDestroy can cancel it.
     */
    BackgroundTask loader;
    Context context;

    /**
     * Declare widgets on cardlayout
     */
    private RecyclerView recyclerView;
    /**
     * Grows by one group for each type-1 message the handler receives; its click listener is set
     * in onCreate.
     */
    private PlaylistGroupAdapter adapter;

    private AppSettings settings;
    private ProgressBar progressBar;
    /**
     * Reset to an empty list on each load, then replaced in doInBackground by the list that
     * getChannelPlaylists returns.
     */
    private ArrayList<PlaylistInfo> playlists;
    private ArrayList<PlaylistArrayVideoObject> playlistVideos;

    private ChannelInfo channelInfo;
    private LinearLayout loadingLayout;


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the activity, the main thread; the loader posts here so the adapter and views
     * change only on that thread. Only message type 1 is acted on, any other type is ignored.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int messageType = data.getInt("message");
            if (messageType == 1) {
                // The group arrives as a Parcelable in the Bundle, under the key that
                // sendPlaylistMessage uses.
                PlaylistArrayVideoObject arrayPlaylist = data.getParcelable("arrayVideo");
                adapter.addPlaylist(arrayPlaylist);
                // The loading row is made visible once the first playlist arrives and stays until
                // the loader finishes and onPostExecute hides it again.
                if (loadingLayout.getVisibility() == View.GONE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                // The progress bar shown at load start is hidden when the first group is added;
                // later groups find it already gone.
                if (progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Handle when receive some actions
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.float.usd.action.it.change.statusbar.color".equals(action)) {
                applyStatusBarColor(settings.isBlackStatusBar());
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // The flag is stored before it is applied, so onConfigurationChanged reapplies the
                // same choice after a rotation.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreenFlags();
            } else if ("com.float.usd.action.it.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                // A true extra starts a 2-second wait that ends in a change=false broadcast of
                // this same action.
                if (change) sleepThenResetView(2000);
            } else if ("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action)) {
                // The lock action toggles: the first one pins the current orientation, the next
                // one releases it to the sensor.
                if (!locked) {
                    lockOrientation();
                } else {
                    unlockOrientation();
                }
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                finish();
            } else if ("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // The lock is released only while the system auto-rotate setting is on; otherwise
                // the pinned orientation stays.
                if (AppUtils.isAutoRotateOn(context))  unlockOrientation();
            } else if ("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean full = intent.getBooleanExtra("full", false);
                // The "full" extra is read but toggleOrientation does not use it; the current
                // orientation alone picks the new one.
                toggleOrientation(full);
            }
        }
    };

    /**
     * True from onPause or onStop until onResume; showSleepDialog checks it so the dialog fragment
     * is not shown while the activity is in the background.
     */
    public boolean paused = false;
    /**
     * Set only by the is.screen broadcast; applyFullScreenFlags hides the status bar only when
     * this is true and the screen is landscape.
     */
    private boolean fullScreen = false;
    /**
     * True after lockOrientation has run; it blocks toggleOrientation and makes the next lock
     * action unlock instead.
     */
    private boolean locked = false;

    /**
     * A broadcast receiver that receives hardware events
     */
    HardwareReceiver hardwareReceiver;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_playlist_activity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = this;

        /**
         *  Register the receiver for hardware events
         */
        initHardwareReceiver();


        initChannelInfo();
        // The title is replaced only when the intent carried a channel name; otherwise the default
        // title stays.
        if (channelInfo.getName() != null) setTitle(channelInfo.getName());

        settings = new AppSettings(context);

        settings.setActive(true);
        repository = new YoutubeApi(context);

        /**
         * Implement recycleview in card view
         */
        adapter = new PlaylistGroupAdapter(context);

        recyclerView = findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.setNestedScrollingEnabled(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.progressBar);
        loadingLayout = findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        // Handle to event when click on item
        adapter.setOnItemClickListener(new PlaylistGroupAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position, ArrayList<VideoObject> arrVideo) {
                // The adapter hands back the clicked group's video list and the position it
                // reports, which AppUtils.playVideo receives unchanged.
                AppUtils.playVideo(FeaturePlaylistOfChannelActivity.this.context, arrVideo, position);
            }
        });

        /**
         * Handle when receive request from notification
         */
        registerActionReceiver();

        /**
         * Load the playlists of the channel
         */
        loadPlaylists();
    }

    /**
     * Init hardware receiver
     */
    private void initHardwareReceiver() {
        // Guarded so a second call does not register a second receiver; onDestroy sets the field
        // back to null after unregistering.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Apply the status bar color
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean black) {
        // Window.setStatusBarColor exists only from API 21; older devices keep their colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both branches set the same window flags and differ only in the colour: black, or the
            // theme's colorPrimaryDark.
            if (black) {
                Window window = getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Retrieving channel information from intent
     */
    private ChannelInfo initChannelInfo() {
        // A ChannelInfo is always created, so channelInfo is not null after onCreate; with no
        // extras the setters are skipped, and a missing key passes null to its setter.
        channelInfo = new ChannelInfo();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String channelId = extras.getString("channelId");
            String channelName = extras.getString("channelName");
            channelInfo.setId(channelId);
            channelInfo.setName(channelName);
        }

        return channelInfo;
    }

    /**
     * Load all playlist from youtube channel
     */
    private void loadPlaylists() {

        // cancel old task
        if (loader != null) {
            loader.cancel();
        }

        // Both lists are reset before the new task starts.
        playlistVideos = new ArrayList<>();
        playlists = new ArrayList<>();
        // Stays visible until the first group is handled or the task finishes.
        progressBar.setVisibility(View.VISIBLE);

        loader = new BackgroundTask(this) {

            // Holds the most recent playlist's videos; reassigned on every iteration, and each
            // group is built from that iteration's list.
            ArrayList<VideoObject> videos = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // One request for the channel's playlists, then one getPlaylistVideos request per
                // playlist, made one after another in the loop.
                playlists = repository.getChannelPlaylists(channelInfo.getId());

                for (int index = 0; index < playlists.size(); index++) {
                    PlaylistInfo playlist = playlists.get(index);
                    // The video request passes a key from ApiKeys on each call, while the channel
                    // request above passes none.
                    videos = repository.getPlaylistVideos(playlist.getId(), ApiKeys.getApiKey(context));

                    // Empty playlists are skipped, so the adapter can end with fewer groups than
                    // the channel has playlists; a channel with no playlists posts nothing and
                    // only onPostExecute's hiding runs.
                    if (videos.size() > 0) {
                        sendPlaylistMessage(1, new PlaylistArrayVideoObject(playlist.getTitle(), playlist.getId(), videos));
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Both indicators are hidden whether zero, some or all groups were posted.
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        };

        loader.start();
    }

    /**
     * Packs the type under "message" and the group under "arrayVideo", the keys uiHandler reads
     * back; messages are queued, so groups are added in the order the loop posts them.
     */
    public void sendPlaylistMessage(int messageType, PlaylistArrayVideoObject playlistVideos) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("message", messageType);
        data.putParcelable("arrayVideo", playlistVideos);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }
    /**
     * Show floating dialog or not
     */
    @Override
    public void onBackPressed() {
        // With a player mode above 0, back does not close the screen: it broadcasts the mode so
        // the floating player can be shown, and the activity stays open.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
        }
    }

    /**
     * Handle when receive request from notification
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.float.usd.action.it.change.statusbar.color");
        filter.addAction("com.float.usd.action.it.timer.showdialog.sleep");
        filter.addAction("com.float.usd.action.it.is.screen");
        filter.addAction("com.float.usd.action.it.change.view");
        filter.addAction("com.float.usd.action.it.INTENT_LOCK_SCREEN");
        filter.addAction("com.float.usd.action.it.notification.close");
        filter.addAction("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN");

        // onDestroy undoes this registration with unregisterReceiver on the same receiver object.
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    /**
     * Toggle viewport between landscape and portrait
     */
    protected void toggleOrientation(boolean full) {
        // While the orientation is locked, the request is refused with a short toast.
        if (!locked) {
            int orientation = getResources().getConfiguration().orientation;
            // Portrait requests landscape; an orientation that is neither portrait nor landscape
            // changes nothing.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * check to unregister receiver
     */
    @Override
    public void onDestroy() {
        // Cancels the loader before the activity goes away so its onPostExecute does not touch views
        // that are gone.
        unregisterReceiver(actionReceiver);

        // cancel old task
        if (loader != null) {
            loader.cancel();
        }

        /**
         * Dispose the hardware receiver
         */
        if (hardwareReceiver != null) {
            // Unregistered and cleared so that initHardwareReceiver would build a fresh one.
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Show sleep dialog for timing options
     */
    private void showSleepDialog() {
        if (!paused) {
            // Create an instance of the dialog fragment and show it
            DateTimeDialogFragment dialog = new DateTimeDialogFragment();
            dialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set by onPause and onStop and marks the settings active again, as
        // onCreate did.
        paused = false;
        settings.setActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied after a rotation because whether the status bar is hidden depends on the new
        // orientation.
        applyFullScreenFlags();
    }

    /**
     * Apply the changes in display appearance on full screen mode
     */
    private void applyFullScreenFlags() {
        // Example: fullScreen true in landscape sets FLAG_FULLSCREEN; fullScreen true in portrait,
        // or fullScreen false, clears it.
        if (fullScreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Perform screen orientation locking
     */
    private void lockOrientation() {
        if (!locked) {
            Configuration config = getResources().getConfiguration();
            int orientation = config.orientation;
            // Display rotation picks between plain and reversed orientations; for example,
            // landscape at ROTATION_90 is pinned as SCREEN_ORIENTATION_LANDSCAPE, and landscape at
            // ROTATION_270 as SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            // if rotation is 180 or 270 then the reverse orientations are used
            else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            // Set even when no branch matched and nothing was requested.
            locked = true;
        }
    }

    /**
     * Remove screen orientation locking
     */
    private void unlockOrientation() {
        // Hands orientation back to the sensor rather than restoring an earlier request; it does
        // not check locked, so repeating it just requests the sensor orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        locked = false;
    }

    /**
     * Perform a pause before changing view
     */
    private void sleepThenResetView(final int delayMillis) {
        // The wait runs in the task's doInBackground and the broadcast is sent from onPostExecute
        // after it.
        BackgroundTask task = new BackgroundTask(this) {

            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception ex) {
                    // An interrupted sleep is only logged; the broadcast still goes out, possibly
                    // early.
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("com.float.usd.action.it.change.view");
                // change=false makes this activity's own change.view branch ignore the broadcast,
                // so the wait does not start again.
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        };

        task.start();
    }

    @Override
    public void onHardwareConnected() {
    }

    @Override
    public void onHardwareDisconnected() {

        // On disconnect the screen closes only while a player mode above 0 is set; at mode 0 it
        // stays open.
        if (settings.getPlayerMode() > 0) {
            this.finish();
        }
    }
}
