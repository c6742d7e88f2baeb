/*
 * Shows the videos saved in one local playlist and lets the user play them or clear the playlist.
 * The playlist's integer id and its title come from the launching intent. onCreate wires up the
 * toolbar, the hardware listener, the stores and the RecyclerView, registers actionReceiver, and
 * then calls loadVideos. loadVideos reads the playlist from FavoriteStore on a BackgroundTask and
 * hands the result to PlaylistVideoAdapter. App-wide broadcasts drive item redraws, status bar
 * color, the sleep timer dialog, full screen flags and orientation locking, through the shared
 * fields fullScreen, locked and paused. The menu clear action wipes the playlist's data in the
 * background and then blanks the list.
 */
package com.video.floatingtube2;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.utils.HardwareReceiver;

import java.util.ArrayList;

import android.support.v4.content.ContextCompat;
import unnamed.PlaylistVideoAdapter;
import unnamed.ItemTouchCallback;
import unnamed.PlaylistEntryStore;
import unnamed.FavoriteStore;
import unnamed.PlaylistTable;
import unnamed.DatabaseManager;
import unnamed.DateTimeDialogFragment;
import unnamed.Playlist2;
import unnamed.BackgroundTask;
import unnamed.AppSettings;
import unnamed.AppUtils;

/**
 * Activity dành cho xem các video thuộc playlist trong máy
 * Intent dành cho activity này:
 * data = Bundle: playlistId, playlistName
 */
public class VideoByPlaylistIdActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {
    /**
     * Set to this activity in onCreate before any store, adapter or listener is built, because the
     * anonymous listeners and tasks read it when they run.
     */
    Context context;        // Context của Activity

    // VIEW, ADAPTER
    private RecyclerView recyclerView;
    /**
     * Receives the loaded list together with playlistId through setVideos; the positions it
     * reports on click are used as indexes into videos.
     */
    private PlaylistVideoAdapter videoAdapter;
    private ProgressBar progressBar;

    //  DATA
    private ArrayList<VideoObject> videos;          // Các video
    /**
     * Queried by playlistId in loadVideos to get every video of the playlist.
     */
    private FavoriteStore videoStore;
    /**
     * Only written by clearPlaylist, which rewrites this playlist's record.
     */
    private PlaylistTable playlistStore;
    /**
     * Rows for this playlist id are deleted from it in clearPlaylist.
     */
    PlaylistEntryStore entryStore;
    /**
     * Stays 0 when the intent has no playlistId extra, and every store call then uses 0.
     */
    private int playlistId = 0;                     // id của Playlist


    // UTILS
    AppSettings settings;               // Cấu hình của ứng dụng
    /**
     * loadVideos cancels the previous task before replacing it, so this field refers to the newest
     * load.
     */
    BackgroundTask loadTask;            // Nhiệm vụ dành cho việc load video chạy ở background
    HardwareReceiver hardwareReceiver;  // Tạo va thực thi các phương thức liên quan đến thay đổi phần cứng


    /**
     * Order matters here. The playlist id is read before loadVideos uses it, settings exist before
     * the receiver can consult them, and the adapter and progress bar are built before
     * registerActionReceiver, so the handlers find them set.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.video_of_playlistid_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar; the navigation click below simply finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        context = this;
        initHardwareReceiver();

        readPlaylistIdFromIntent();
        settings = new AppSettings(context);
        // Marks the activity as showing in the app settings; onResume sets it again whenever the
        // screen returns.
        settings.setActive(true);

        videoStore = new FavoriteStore(context);
        playlistStore = new PlaylistTable(DatabaseManager.getDatabase(context));
        entryStore = new PlaylistEntryStore(DatabaseManager.getDatabase(context));

        videoAdapter = new PlaylistVideoAdapter(context);
        videos = new ArrayList<VideoObject>();
        recyclerView = findViewById(R.id.card_recycler_view);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        videoAdapter.setItemClickListener(new PlaylistVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the whole current list plus the tapped index. The field is read at click
                // time, so it is the list from the latest load.
                AppUtils.playVideo(context, videos, position);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        new ItemTouchHelper(new ItemTouchCallback(videoAdapter)).attachToRecyclerView(recyclerView);
        progressBar = findViewById(R.id.progressBar);
        // Hidden until loadVideos shows it for the fetch.
        progressBar.setVisibility(View.GONE);

        // Registered before the first load starts, so refresh broadcasts that arrive during
        // loading are already handled.
        registerActionReceiver();
        loadVideos();
    }
    //------------------------------------------------------------------------------------------

    /**
     * Tạo và thực thi các phương thức của hardwareReceiver
     * Nếu hardwareReceiver đã tồn tại rồi thì thì hiện tại không làm gì hết
     */
    private void initHardwareReceiver() {
        // The null check means repeated calls register only one receiver. onDestroy nulls the
        // field after unregistering, so a later call would create a fresh one.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Thay đổi màu của statusbar ở Android21 trở lên
     *
     * @param black Nếu bằng true thì sẽ đổi thành màu đen
     *          Nếu không thì đổi thành màu mặc định của ứng dụng
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean black) {
        // setStatusBarColor exists only from API 21, so older devices keep their current color.
        // Drawing system bar backgrounds must be on and the translucent status flag off for the
        // chosen color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (black) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Returns playlistId, which stays 0 when there are no extras or no playlistId key. The title
     * changes only when that key is present; if playlistName is absent, getString yields null and
     * null is passed to setTitle.
     */
    private int readPlaylistIdFromIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("playlistId")) {
                playlistId = extras.getInt("playlistId");
                String playlistName = extras.getString("playlistName");
                setTitle(playlistName);
            }
        }
        return playlistId;
    }

    /**
     * Subscribes actionReceiver to the app-wide actions it handles; called from onCreate, and
     * onDestroy unregisters it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.float.usd.action.it.reload.bookmark");
        filter.addAction("com.float.usd.action.it.download.video.success");
        filter.addAction("com.float.usd.action.it.remove.file.sus");
        filter.addAction("com.float.usd.action.it.change.statusbar.color");
        filter.addAction("com.float.usd.action.it.timer.showdialog.sleep");
        filter.addAction("com.float.usd.action.it.is.screen");
        filter.addAction("com.float.usd.action.it.change.view");
        filter.addAction("com.float.usd.action.it.INTENT_LOCK_SCREEN");
        filter.addAction("com.float.usd.action.it.notification.close");
        filter.addAction("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN");
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    /**
     * Flips the requested orientation rather than touching window flags. A portrait screen
     * requests landscape; a landscape screen requests portrait and then unspecified. While locked
     * is true, only a toast is shown.
     */
    protected void toggleOrientation(boolean full) {
        if (!locked) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // This second request replaces the portrait one just made, handing the orientation
                // choice back to the system.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both receivers are released before super.onDestroy, so no broadcast or hardware callback
     * reaches a destroyed activity.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Load các Video cần hiện thị rồi show lên màn hình
     */
    private void loadVideos() {
        // Any earlier task is cancelled before loadTask is replaced, keeping a single tracked
        // load.
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        // The field is reset to an empty list at once; doInBackground later replaces it with the
        // list returned by the store.
        videos = new ArrayList<VideoObject>();
        loadTask = new BackgroundTask(this) {

            // Runs off the main thread, so only the store query happens here, and views are
            // touched in onPostExecute.
            @Override
            protected void doInBackground() {
                // Lấy toàn bộ các video bên trong Playlist
                videos = videoStore.getVideosByPlaylistId(playlistId);
            }

            // Back on the main thread: hides the spinner and gives the adapter the loaded list and
            // the playlist id.
            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                videoAdapter.setVideos(videos, playlistId);
            }
        };
        loadTask.start();
    }

    /**
     * Khi back lại: nếu cấu hình cho phép thì phát tín hiệu hiện FLOAT VIEW,
     * nếu không thì đóng Activity.
     */
    @Override
    public void onBackPressed() {
        // When getPlayerMode is positive, the activity stays open and that same value is broadcast
        // so the floating view can be shown. Only a value of 0 or less finishes the activity.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
        }
    }

    /**
     * Shows the sleep timer dialog only while not paused. A fragment transaction committed after
     * the activity's state is saved can throw, and paused is set in onPause and onStop.
     */
    private void showSleepDialog() {
        if (!paused) {
            DateTimeDialogFragment dialog = new DateTimeDialogFragment();
            dialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    /**
     * Cleared in onResume, set in onPause and onStop, and read by showSleepDialog.
     */
    public boolean paused = false;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Re-marks the activity as showing on every return to the foreground.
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

    /**
     * When a configuration change such as rotation is delivered here, the full screen flag is
     * re-evaluated for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWindowFlags();
    }

    /**
     * FLAG_FULLSCREEN is set only when fullScreen is true and the orientation is landscape; every
     * other case clears it. For example, an is.screen broadcast with isScreen=true while in
     * portrait leaves the status bar visible until the device turns to landscape.
     */
    private void updateWindowFlags() {

        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * fullScreen comes from the isScreen extra. locked records whether lockOrientation pinned the
     * orientation, and it makes toggleOrientation show a toast instead of rotating.
     */
    private boolean fullScreen = false;
    private boolean locked = false;

    /**
     * Pins the current orientation by combining the configuration orientation with the display
     * rotation. Rotation 0 or 90 maps to plain portrait or landscape; 180 or 270 maps to the
     * reverse variants. For example, a landscape configuration at ROTATION_270 requests
     * REVERSE_LANDSCAPE. An orientation that is neither value requests nothing but still sets
     * locked, and calling this while already locked does nothing.
     */
    private void lockOrientation() {
        if (!this.locked) {
            int orientation = getResources().getConfiguration().orientation;
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();

            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_90) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (rotation == Surface.ROTATION_180
                    || rotation == Surface.ROTATION_270) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            locked = true;
        }
    }

    /**
     * Returns orientation control to the sensor and clears locked, whatever the previous state
     * was.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        locked = false;
    }

    /**
     * Sleeps delayMillis on a background thread, then broadcasts change.view with change=false.
     * This activity's receiver ignores a false change, so its own reply never starts another
     * delay. An interrupted sleep is only printed, and the broadcast is still sent.
     */
    private void delayChangeView(final int delayMillis) {
        BackgroundTask task = new BackgroundTask(this) {
            @Override
            protected void doInBackground() {

                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("com.float.usd.action.it.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);

            }
        };
        task.start();
    }

    /**
     * Runs on the main thread for every registered action. The bookmark, download and remove
     * actions only redraw the items already held by the adapter; they do not query the store
     * again.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.float.usd.action.it.reload.bookmark")) {

                // Một sự thay đổi đối với dữ liệu trong Playlist này (có thể
                // là xóa 1 item, thêm item, reload lại tùy mục đích)
                videoAdapter.notifyDataSetChanged();
            } else if (action.equals("com.float.usd.action.it.download.video.success")) {
                videoAdapter.notifyDataSetChanged();

            } else if (action.equals("com.float.usd.action.it.remove.file.sus")) {
                videoAdapter.notifyDataSetChanged();
            } else if ("com.float.usd.action.it.change.statusbar.color".equals(action)) {
                // Takes the color choice from the current settings at the time of the broadcast,
                // not from an intent extra.
                applyStatusBarColor(settings.isBlackStatusBar());
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // Stored before updateWindowFlags so that later configuration changes reuse the
                // same choice.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateWindowFlags();
            } else if ("com.float.usd.action.it.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                // Only a true change schedules the 2000 ms delay; the false reply sent by
                // delayChangeView stops here.
                if (change)
                    delayChangeView(2000);
            } else if ("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action)) {
                // Each broadcast toggles the state: the first locks the current orientation, and
                // the next one unlocks it.
                if (!locked)
                    lockOrientation();
                else
                    unlockOrientation();
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                finish();
            } else if ("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Unlocks only when system auto-rotate is on; otherwise the requested orientation
                // stays as it is.
                if (AppUtils.isAutoRotateOn(context)) {
                    unlockOrientation();
                }
            } else if ("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean full = intent.getBooleanExtra("full", false);
                toggleOrientation(full);
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // MENU Option
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_watched, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Overwritten on both branches below, so its initial value is never returned.
        boolean consumed = true;

        int id = item.getItemId();

        // The clear item is always reported as handled; other items go to the superclass.
        if (id == R.id.action_clear) {
            clearWatched();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Gọi clearPlaylist ở background, xong thì làm trống danh sách video
     */
    private void clearWatched() {

        // The store writes run in doInBackground. The list is emptied in onPostExecute only after
        // clearPlaylist returns, so the screen blanks after the data is gone.
        BackgroundTask task = new BackgroundTask(this) {

            @Override
            protected void doInBackground() {
                clearPlaylist();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // A fresh empty list replaces the field, and the adapter receives it with the same
                // playlistId.
                videos = new ArrayList<VideoObject>();
                videoAdapter.setVideos(videos, playlistId);
            }
        };
        task.start();

    }

    /**
     * Xóa dữ liệu của Playlist có id là playlistId, xong đó
     * phát 1 bản tin refesh my playlist
     */
    public void clearPlaylist() {

        // Runs on the BackgroundTask thread when reached from clearWatched. It deletes the entry
        // rows for this id, resets the playlist record's image to an empty string and its count to
        // 0, then sends the refesh.my.playlist broadcast through context.
        entryStore.deleteByPlaylistId(playlistId);

        playlistStore.updateImageAndCount(new Playlist2(playlistId, "", "", 0));

        // Phát tín hiệu để My playlists refesh
        Intent intent = new Intent("com.float.usd.action.it.refesh.my.playlist");
        context.sendBroadcast(intent);
    }

    @Override
    public void onHardwareConnected() {

    }

    @Override
    public void onHardwareDisconnected() {
        // A getPlayerMode value above 0 closes the screen when the hardware receiver
        // reports a disconnect; 0 or less keeps it open.
        if (settings.getPlayerMode() > 0) {
            finish();
        }
    }



}
