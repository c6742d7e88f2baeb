/*
 * Lists the playlists of one channel, whose id and name come from the launching intent, and opens
 * VideoGenresActivity for the tapped playlist. loadItems fetches a first batch in a
 * BackgroundTask, and a scroll listener calls loadMoreItems for further pages as the end of the
 * list nears. The two share the items list, the loadingMore flag and dataTask, and each cancels
 * whatever task dataTask still holds. A single receiver handles app-wide broadcasts for status bar
 * color, the sleep timer dialog, fullscreen window flags, orientation locking and closing the
 * screen. The paused, fullScreen and locked fields carry state between those broadcasts and
 * lifecycle callbacks.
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
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.video.floatingtube2.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ChannelInfo;
import android.support.v4.content.ContextCompat;
import unnamed.DateTimeDialogFragment;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistInfo;
import unnamed.YoutubeApi;

public class PlaylistOfChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    Context context;

    private RecyclerView recyclerView;
    private ArrayList<PlaylistInfo> items;
    private PlaylistAdapter adapter;

    private int lastVisible;
    private int totalItems;
    /**
     * True while a next-page request is in flight, so scrolling does not start another.
     */
    private boolean loadingMore;
    /**
     * Number of rows from the end at which scrolling asks for more.
     */
    private int loadThreshold = 5;

    private ProgressBar progressBar;

    private ChannelInfo channelInfo;

    private YoutubeApi channelRepo;

    BackgroundTask dataTask;

    AppSettings prefs;

    HardwareReceiver hardwareReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        context = this;

        initHardwareReceiver();
        channelInfo = loadChannelInfo();

        // Without intent extras the name is null and the default title stays.
        if(channelInfo.getName() != null) {
            setTitle(channelInfo.getName());
        }

        prefs = new AppSettings(context);
        prefs.setActive(true);

        channelRepo = new YoutubeApi(context);
        adapter = new PlaylistAdapter(context);
        items = new ArrayList<>();

        recyclerView = findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItems = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // More rows are requested once the last visible row is within loadThreshold of the
                // end. With 24 rows and row 19 visible, 24 <= 19 + 5 triggers a request.
                if (!loadingMore && totalItems <= (lastVisible + loadThreshold)) {
                    loadMoreItems();
                }
            }
        });

        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // The playlist is taken from the adapter's list at the tapped position.
                openPlaylist(adapter.getItems().get(position));
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Receivers are registered before the first load starts.
        registerActionFilters();
        loadItems();
    }


    /**
     * The null check keeps a single registration; onDestroy unregisters it and clears the field.
     */
    private void initHardwareReceiver(){
        if(hardwareReceiver == null){
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Does nothing before Lollipop. On newer releases the status bar color only shows once the
     * window draws system bar backgrounds and translucent status is off, so both flags are set
     * before the color.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean black) {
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

    private ChannelInfo loadChannelInfo() {
        channelInfo = new ChannelInfo();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing keys give a null id and name.
            String channelId = bundle.getString("channelId");
            String channelName = bundle.getString("channelName");

            channelInfo.setId(channelId);
            channelInfo.setName(channelName);
        }
        return channelInfo;
    }

    protected void openPlaylist(PlaylistInfo playlist) {
        Intent intent = new Intent(this, VideoGenresActivity.class);
        intent.putExtra("playlistId", playlist.getId());
        intent.putExtra("playlistName", playlist.getTitle());
        startActivity(intent);
    }

    private void loadItems() {

        // Any task still held, a first load or a page request, is cancelled before a new first
        // load starts.
        if (dataTask != null) {
            dataTask.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);
        items = new ArrayList<PlaylistInfo>();
        // Reset so scrolling may page again after this load.
        loadingMore = false;

        dataTask = new BackgroundTask(this) {

            @Override protected void doInBackground() {

                items = channelRepo.searchChannelPlaylists(channelInfo.getId(), ApiKeys.getApiKey(PlaylistOfChannelActivity.this.context));

                // The first page is enough when it already holds 20 items or every result the
                // channel reports.
                if (items.size() >= 20 || items.size() >= channelRepo.getTotalResults()) {
                    return;
                }

                // Otherwise up to 10 further pages are appended until at least 20 items are held.
                // For example, pages of 8 give 8, 16 and then 24, stopping after two extra
                // requests.
                for(int page = 0; page < 10; page++) {
                    if (items.size() >= 20) {
                        break;
                    }
                    ArrayList<PlaylistInfo> nextPage = channelRepo.loadNextChannelPlaylistPage(ApiKeys.getApiKey(PlaylistOfChannelActivity.this.context));
                    items.addAll(nextPage);
                }
            }

            @Override protected void onPostExecute() {
                super.onPostExecute();

                progressBar.setVisibility(View.GONE);
                // The progress bar hides and the adapter receives the whole first batch at once.
                adapter.setItems(items);
            }
        };
        dataTask.start();
    }

    private void loadMoreItems() {
        // No page is requested when the adapter already shows every reported result or fewer than
        // 20 rows, the size loadItems aims for. With 24 rows of 50, loading goes on; with 50 of 50
        // it stops.
        if (channelRepo == null
                || channelRepo.getTotalResults() <= adapter.getItemCount()
                || 20 > adapter.getItemCount()) {
            return;
        }
        if (dataTask != null) {
            dataTask.cancel();
        }

        // Adds a null row at the end as a placeholder while the next page loads; onPostExecute
        // removes it by position, so nothing may be appended in between.
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);
        loadingMore = true;

        dataTask = new BackgroundTask(this) {
            ArrayList<PlaylistInfo> moreItems = new ArrayList<PlaylistInfo>();

            @Override protected void doInBackground() {
                moreItems = channelRepo.loadNextChannelPlaylistPage(ApiKeys.getApiKey(PlaylistOfChannelActivity.this.context));
            }

            @Override protected void onPostExecute() {
                super.onPostExecute();

                loadingMore = false;
                // The placeholder is the last element, so once it is removed the list size equals
                // its old position. With 24 items plus the placeholder, it sits at 24, and
                // notifyItemRemoved(24) follows the removal.
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
                // New rows are appended after the placeholder is gone.
                adapter.addItems(moreItems);
            }
        };
        dataTask.start();
    }

    @Override public void onBackPressed() {
        // When getPlayerMode is positive, Back only broadcasts that same value to show the
        // floating view and the activity stays open; only a value of 0 or less finishes it.
        if (prefs.getPlayerMode() > 0) {
            Intent intent = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
        }
    }

    private void registerActionFilters(){
        // All eight actions go to the same receiver, which tells them apart by action string.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.float.usd.action.it.change.statusbar.color");
        localFilter.addAction("com.float.usd.action.it.timer.showdialog.sleep");
        localFilter.addAction("com.float.usd.action.it.is.screen");
        localFilter.addAction("com.float.usd.action.it.change.view");
        localFilter.addAction("com.float.usd.action.it.INTENT_LOCK_SCREEN");
        localFilter.addAction("com.float.usd.action.it.notification.close");
        localFilter.addAction("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN");
        localFilter.addAction("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN");

        AppUtils.registerAppReceiver(this, receiver, localFilter);
    }

    protected void toggleOrientation(boolean full) {
        // Rotation requests are refused while locked; the full argument is not read.
        if(!locked){
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Portrait is requested and then replaced by unspecified, handing the choice back
                // to the system.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            // While locked, a request only shows a toast.
            Toast.makeText(context, "In lock screen mode",Toast.LENGTH_SHORT).show();
        }

    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with registerActionFilters; the hardware receiver is released as well.
        unregisterReceiver(receiver);
        if(hardwareReceiver != null){
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.float.usd.action.it.change.statusbar.color".equals(action)) {
                applyStatusBarColor(prefs.isBlackStatusBar());
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // The flag is kept so applyFullscreenFlags can reapply it after later
                // configuration changes.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullscreenFlags();

            } else if("com.float.usd.action.it.change.view".equals(action)){
                boolean change = intent.getBooleanExtra("change", false);
                if(change){
                    // The reset broadcast sent 2000 ms later comes back to this receiver with
                    // change false, which does nothing here.
                    scheduleChangeViewReset(2000);
                }

            } else if("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action)){
                if(!locked){
                    // Each lock-screen broadcast toggles between a pinned orientation and
                    // sensor-driven rotation.
                    lockOrientation();
                } else {
                    unlockOrientation();
                }

            } else if("com.float.usd.action.it.notification.close".equals(action)){
                finish();

            } else if("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN".equals(action)){
                // Only tablets are unlocked by this action; on other devices it is ignored.
                if(AppUtils.isTablet(context))
                    unlockOrientation();

            } else if("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN".equals(action)){
                boolean fullscreen = intent.getBooleanExtra("full", false);
                // toggleOrientation flips between portrait and landscape unless the screen is
                // locked.
                toggleOrientation(fullscreen);
            }
        }
    };

    /**
     * Set by onPause and onStop and cleared by onResume, so the sleep dialog opens only while the
     * activity is in the foreground.
     */
    public boolean paused = false;
    private boolean fullScreen = false;

    // Broadcasts "change" = false once the given delay has passed.
    private void scheduleChangeViewReset(final int delay) {
        new BackgroundTask(this){
            @Override protected void doInBackground() {
                try {
                    // The wait runs inside doInBackground; an interrupt is only logged, and
                    // doInBackground still returns normally.
                    Thread.sleep(delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("com.float.usd.action.it.change.view");
                intent.putExtra("change", false);
                PlaylistOfChannelActivity.this.sendBroadcast(intent);
            }
        }.start();
    }

    @Override public void onHardwareConnected() {
    }

    @Override public void onHardwareDisconnected() {
        // A getPlayerMode value above 0 closes this screen on a hardware disconnect.
        if(prefs.getPlayerMode() > 0){
            finish();
        }
    }

    private void showSleepDialog(){
        if (!paused) {
            new DateTimeDialogFragment().show(getSupportFragmentManager(), "datetimes");
        }
    }


    @Override protected void onResume() {
        super.onResume();
        paused = false;

        // The active flag is set again on each return to the foreground, as in onCreate.
        prefs.setActive(true);
    }

    @Override protected void onPause() {
        super.onPause();
        paused = true;
    }


    @Override protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-run after rotation so that fullscreen applies only in landscape.
        applyFullscreenFlags();
    }

    /**
     * Window fullscreen is set only when fullScreen is true and the screen is in landscape;
     * portrait or a false flag clears it. For example, fullScreen true in portrait clears the
     * flag, and turning to landscape sets it.
     */
    private void applyFullscreenFlags() {
        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private boolean locked = false;
    /**
     * Pins the current orientation, choosing the reverse variant when the display is rotated 180
     * or 270 degrees. For example, portrait held upside down gives rotation 180 and
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT.
     */
    private void lockOrientation(){
        if(!locked){
            int orientation = getResources().getConfiguration().orientation; //1 port, 2 landsc
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0){
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            } else if(rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270){
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            // locked becomes true even if neither orientation matched and nothing was requested.
            locked = true;
        }

    }

    private void unlockOrientation(){
        // Hands orientation to the sensor whether or not the screen was locked, and clears the
        // lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        locked = false;
    }
}
