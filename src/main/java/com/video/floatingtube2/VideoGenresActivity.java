/*
 * Shows the videos of an online YouTube playlist, identified by a string id and a title from the
 * launching intent, and loads more as the user scrolls. onCreate reads the intent into a
 * PlaylistInfo, builds YoutubeApi and the adapter, attaches a scroll listener and calls
 * loadVideos. loadVideos fetches the first page on a BackgroundTask. Scrolling near the end calls
 * loadMoreVideos, which appends a null loading row, fetches the next page from the same YoutubeApi
 * instance and swaps the row for the results. The two loads share loadTask, and loadingMore gates
 * the scroll trigger. Broadcasts drive redraws, status bar color, the sleep dialog, full screen
 * flags and orientation locking.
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
import android.util.Log;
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
import unnamed.VideoListAdapter2;
import unnamed.DateTimeDialogFragment;
import unnamed.PlaylistInfo;
import unnamed.BackgroundTask;
import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.YoutubeApi;

/**
 * Activity dành cho xem các video của một playlist
 * Intent dành cho activity này:
 * data = Bundle: playlistId, playlistName
 */
public class VideoGenresActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {


    /**
     * Assigned after initHardwareReceiver, which passes this directly, and read by the listeners,
     * tasks and API key lookups.
     */
    Context context;                          // Context của Activity

    // VIEW, ADAPTER
    private RecyclerView recyclerView;        // RecyclerView hiện thị danh sách video tìm kiếm được
    /**
     * Receives the first page through setVideos and each later page through addVideos.
     */
    private VideoListAdapter2 videoAdapter;
    private ProgressBar progressBar;          // ProgressBar hiện thị load dữ liệu

    //  DATA
    private ArrayList<VideoObject> videos;    // Danh sách các video hiện thị
    /**
     * Never null after readPlaylistFromIntent, but its id and name can be unset when the intent
     * has no extras.
     */
    private PlaylistInfo playlistInfo;        // Key dành sách Playlist
    /**
     * loadNextPlaylistPage takes no playlist id, so the same instance that ran getPlaylistVideos
     * is reused for every page.
     */
    private YoutubeApi youtubeApi;            // Youtube Data Helper

    // Utils
    AppSettings settings;                     // Cấu hình của ứng dụng
    BackgroundTask loadTask;                  // Nhiệm vụ dành cho việc load video chạy ở background
    HardwareReceiver hardwareReceiver;        // Tạo va thực thi các phương thức liên quan đến thay đổi phần cứng
    /**
     * True from the moment a next-page request starts until its onPostExecute runs, which stops
     * the scroll listener from starting another one.
     */
    private boolean loadingMore;              // Biến true = đang load more video.
    /**
     * For example, with 25 items and index 20 as the last visible one, 25 <= 20 + 5 triggers a
     * load.
     */
    private int visibleThreshold = 5;         // Nếu video hiện tại còn 5 cái tới cuối list thì tiến hành load more.
    private int lastVisibleItem;              // Vị trí video cuối cùng hiện trên màn hình.
    private int totalItemCount;               // Bằng getItemCount của LayoutManager đang dùng.



    /**
     * The intent is read before the title is set and before loadVideos uses the id. The adapter
     * and progress bar exist before registerActionReceiver, so the handlers find them set.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.video_of_playlistid_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initHardwareReceiver();
        context = this;
        readPlaylistFromIntent();
        // The title keeps its default when no playlistName extra was given.
        if (playlistInfo.getTitle() != null) {
            setTitle(playlistInfo.getTitle());
        }
        settings = new AppSettings(context);
        settings.setActive(true);
        // Created once and kept for the activity's lifetime, because later pages depend on the
        // same instance.
        youtubeApi = new YoutubeApi(context);
        videoAdapter = new VideoListAdapter2(context);
        videos = new ArrayList<VideoObject>();
        recyclerView = findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // For example, 22 items with index 17 last visible gives 22 <= 22, so
                // loadMoreVideos is called; it then applies its own total-results and minimum-size
                // checks.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    loadMoreVideos();
                }
            }
        });

        videoAdapter.setItemClickListener(new VideoListAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the whole current list plus the tapped index; the field is read at click
                // time.
                AppUtils.playVideo(context, videos, position);
            }

        });

        recyclerView.setAdapter(videoAdapter);

        progressBar = findViewById(R.id.progressBar);
        // Hidden until loadVideos shows it for the first fetch.
        progressBar.setVisibility(View.GONE);
        // Registered before the first load starts, so refresh broadcasts during loading are
        // handled.
        registerActionReceiver();
        loadVideos();
    }
    //------------------------------------------------------------------------------------------

    /**
     * Tạo và thực thi các phương thức của hardwareReceiver
     * Nếu hardwareReceiver đã tồn tại rồi thì thì hiện tại không làm gì hết
     */
    private void initHardwareReceiver() {
        // The null check means repeated calls register only one receiver; onDestroy nulls the
        // field after unregistering.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }


    /**
     * Always builds a new PlaylistInfo. With no extras, id and name are left unset; an absent key
     * yields null from getString.
     */
    private PlaylistInfo readPlaylistFromIntent() {

        playlistInfo = new PlaylistInfo();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String playlistId = extras.getString("playlistId");
            String playlistName = extras.getString("playlistName");
            playlistInfo.setId(playlistId);
            playlistInfo.setTitle(playlistName);
        }
        return playlistInfo;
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
     * Flips the requested orientation: portrait requests landscape, and landscape requests
     * portrait, which the following unspecified request then replaces. While locked is true, only
     * a toast is shown.
     */
    protected void toggleOrientation(boolean full) {
        if (!locked) {
            int orientation = getResources().getConfiguration().orientation;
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
     * Both receivers are released before super.onDestroy, so no callback reaches a destroyed
     * activity.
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
        // Any earlier task, including a next-page load, is cancelled before loadTask is replaced.
        if (loadTask != null) {
            loadTask.cancel();
        }
        Log.e("VideoGenresActivity", "search----> : " + playlistInfo.getId());
        progressBar.setVisibility(View.VISIBLE);
        // The field is reset at once; doInBackground replaces it with the first page of results.
        videos = new ArrayList<VideoObject>();
        loadTask = new BackgroundTask(this) {

            // Network call off the main thread, using the key from ApiKeys.getApiKey; its result
            // replaces videos wholesale.
            @Override
            protected void doInBackground() {
                // Lấy toàn bộ các video bên trong Playlist theo key (PlaylistInfo) truyen vào
                videos = youtubeApi.getPlaylistVideos(playlistInfo.getId(), ApiKeys.getApiKey(context));
            }

            // Back on the main thread: hides the spinner and hands the first page to the adapter.
            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                videoAdapter.setVideos(videos);
            }
        };
        loadTask.start();
    }

    /**
     * Load more video
     */
    private void loadMoreVideos() {
        // Loads only when youtubeApi reports more results than the adapter holds and the adapter
        // already holds at least 20 items. For example, a total of 57 with 40 shown passes. A
        // total of 40 with 40 shown, or only 15 shown, does nothing and leaves loadingMore false.
        if (youtubeApi != null && youtubeApi.getTotalResults() > videoAdapter.getItemCount() && 20 <= videoAdapter.getItemCount()) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            // Phần tử null là dòng loading ở cuối danh sách
            videos.add(null);
            // Reports the insertion at the new last index: 20 videos become 21 entries, and
            // position 20 is inserted.
            videoAdapter.notifyItemInserted(videos.size() - 1);
            // Set before the task starts, so scroll events during the fetch do not start a second
            // request.
            loadingMore = true;
            loadTask = new BackgroundTask(this) {
                // Starts empty and is replaced by the fetch result in doInBackground.
                ArrayList<VideoObject> nextVideos = new ArrayList<VideoObject>();

                @Override
                protected void doInBackground() {
                    // No playlist id is passed; the next page comes from the paging the same
                    // youtubeApi instance began in loadVideos.
                    nextVideos = youtubeApi.loadNextPlaylistPage(ApiKeys.getApiKey(context));
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    // Removes the loading row, which is always the last element, and reports its
                    // old index. With 21 entries the size drops to 20 and position 20 is removed;
                    // the new page is then appended after the existing videos.
                    videos.remove(videos.size() - 1);
                    videoAdapter.notifyItemRemoved(videos.size());
                    videoAdapter.addVideos(nextVideos);
                }
            };
            loadTask.start();
        }
    }

    /**
     * Khi back lại: nếu cấu hình cho phép thì phát tín hiệu hiện FLOAT VIEW,
     * nếu không thì đóng Activity.
     */
    @Override
    public void onBackPressed() {
        // When getPlayerMode is positive, the activity stays open and that same value is broadcast
        // for the floating view. Only a value of 0 or less finishes the activity.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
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
        // setStatusBarColor exists only from API 21. Drawing system bar backgrounds must be on and
        // the translucent status flag off for the chosen color to show.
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
     * Shows the sleep timer dialog only while not paused. Committing a fragment transaction after
     * state is saved can throw, and paused is set in onPause and onStop.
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
        // Re-marks the activity as showing on each return to the foreground.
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
     * FLAG_FULLSCREEN is set only when fullScreen is true and the orientation is landscape;
     * portrait, or fullScreen false, clears it.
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
     * Rotation 0 or 90 maps to plain portrait or landscape; 180 or 270 maps to the reverse
     * variants. For example, portrait at ROTATION_180 requests REVERSE_PORTRAIT. locked is set
     * even if no orientation was requested, and a second call while locked does nothing.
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
     * Returns orientation control to the sensor and clears locked unconditionally.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        locked = false;
    }

    /**
     * Sleeps delayMillis in the background, then broadcasts change.view with change=false. Because
     * a false change is ignored by this receiver, its own reply never schedules another delay.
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
     * Runs on the main thread. The bookmark, download and remove actions only redraw the items the
     * adapter already holds, without fetching again.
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
                // Reads the color choice from the current settings rather than from an extra.
                applyStatusBarColor(settings.isBlackStatusBar());
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // Stored before updateWindowFlags so later configuration changes reuse it.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateWindowFlags();
            } else if ("com.float.usd.action.it.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                // Only a true change schedules the 2000 ms delay.
                if (change)
                    delayChangeView(2000);
            } else if ("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action)) {
                // Each broadcast toggles between locking the current orientation and unlocking it.
                if (!locked)
                    lockOrientation();
                else
                    unlockOrientation();
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                finish();
            } else if ("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Unlocks only when system auto-rotate is on.
                if (AppUtils.isAutoRotateOn(context)) {
                    unlockOrientation();
                }
            } else if ("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean full = intent.getBooleanExtra("full", false);
                toggleOrientation(full);
            }
        }
    };

    @Override
    public void onHardwareConnected() {}

    @Override
    public void onHardwareDisconnected() {
        // A getPlayerMode value above 0 closes the screen on a hardware disconnect; 0 or
        // less keeps it open.
        if (settings.getPlayerMode() > 0) {
            finish();
        }
    }
}
