/*
 * Runs the app's main screen: a toolbar with a category drawer, a five-page ViewPager of fragments
 * driven by a bottom bar, and the startup of the floating player services. onCreate wires the
 * views and, unless the user is premium, loads an interstitial from the ad network chosen in
 * AppSettings. It then registers actionReceiver and either asks for overlay permission or starts
 * ServiceFloating, followed by ServicePlayerFloating after a 1.5 s pause. Other components reach
 * the activity through action broadcasts, which actionReceiver dispatches to file removal, toasts,
 * fullscreen flags, the orientation lock, the sleep dialog or finishing. The fields fullScreen,
 * orientationLocked and paused carry state between those broadcasts and the lifecycle callbacks.
 */
package com.video.floatingtube2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.ytubedata.ServiceFloating;
import com.video.floatingtube2.ytubedata.ServicePlayerFloating;
import com.video.floatingtube2.ytubedata.ServicePlayerFloatingWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.BaseFragment;
import unnamed.BookmarkFragment;
import android.support.v4.content.ContextCompat;
import unnamed.DateTimeDialogFragment;
import unnamed.DrawerAdapter;
import unnamed.FavoriteStore;
import unnamed.FragmentPageAdapter;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import android.support.v4.view.MenuItemCompat;
import unnamed.MyPlaylistFragment;
import unnamed.NewAppDialog;
import unnamed.TopFragment;

/**
 * The annotation only tells lint to treat API 23 calls as allowed; the Build.VERSION.SDK_INT
 * checks below are what guard them at runtime.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MainActivityFloating extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private FragmentPageAdapter pagerAdapter;
    private StartAppAd startAppAd;

    Context context;
    AppSettings preferences;
    FavoriteStore videoDatabase;

    /**
     * These indices must match the order in which setupViewPager adds fragments and the cases in
     * selectTab; changing one of the three means changing all of them.
     */
    int tabTop = 0;
    int tabGenres = 1;
    int tabMyMusic = 2;
    int tabFavorite = 3;
    int tabHistory = 4;

    /**
     * Titles are indexed by page position, except page 0, which shows currentTitle instead; the
     * drawer replaces currentTitle with the chosen category's title.
     */
    private String[] tabTitles = {"Popular on YouTube", "Explore", "Playlists","Favorite" , "History"};
    private String currentTitle = tabTitles[0];

    private ImageView topIcon, genresIcon, myMusicIcon, favoriteIcon, historyIcon;
    private TextView topLabel, genresLabel, myMusicLabel, favoriteLabel, historyLabel;
    private TopFragment topFragment;
    private GenresFragment genresFragment;
    private MyPlaylistFragment myMusicFragment;
    private BookmarkFragment favoriteFragment;
    private HistoryFragment historyFragment;
    private List<BaseFragment> fragments;

    /**
     * Registered in onCreate through registerActionReceiver and unregistered in onDestroy, so it
     * only receives actions while the activity exists, and only the actions listed in that filter.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.float.usd.action.it.remove.file".equals(action)) {
                // The broadcast carries a VideoObject, but the stored copy is looked up by its id,
                // so removeVideo updates and writes back the database row rather than the object
                // that was sent.
                VideoObject video = intent.getParcelableExtra("videoObject");
                VideoObject storedVideo = videoDatabase.getVideo(video.getVideoId());          
                removeVideo(storedVideo);
            } else if ("com.float.usd.action.it.show.message".equals(action)) {
                String message = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                showToast(message + " " + name);
            } else if ("com.float.usd.action.it.send.feedback".equals(action) ||
                    "com.float.usd.action.it.download.video.success".equals(action)) {
                // nothing to do for these actions here
            } else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // Only records the flag; updateWindowFlags then applies fullscreen only in
                // landscape, so in portrait the status bar stays visible even when the flag is
                // true.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateWindowFlags();
            } else if ("com.float.usd.action.it.change.view".equals(action)) {
                // A true "change" schedules a rebroadcast of this same action with change=false
                // after 2000 ms; this receiver gets that reply too, but false does nothing, so the
                // exchange stops after one round.
                boolean change = intent.getBooleanExtra("change", false);
                if (change){
                    showChangeViewDelayed(2000);
                }
            } else if ("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action)) {
                // Each lock broadcast toggles the state, switching between the orientation pinned
                // at that moment and sensor-driven rotation.
                if (!orientationLocked) {
                    lockOrientation();
                } else {
                    unlockOrientation();
                }
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action)){
                showSleepDialog();
            }else if ("com.float.usd.action.it.notification.close".equals(action)){
                // Stops the player service before closing; an exception from stopService is only
                // logged, so finish still runs.
                try {
                    stopService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }else if ("com.float.usd.action.it.change.statusbar.color".equals(action)){
                // Re-reads the preference, so the bar color follows a change made elsewhere while
                // this activity is open.
                applyStatusBarColor(preferences.isBlackStatusBar());
            } else if ("com.float.usd.action.it.ACTION_FORCE".equals(action)){
                // After finish, System.exit(0) ends the whole process, so services and threads in
                // the same process stop with it.
                finish();
                System.exit(0);
            }
        }
    };

    /**
     * fullScreen changes only through the is.screen broadcast; orientationLocked records whether
     * lockOrientation has pinned the orientation, which lets the lock broadcast toggle it.
     */
    private boolean fullScreen = false, orientationLocked = false ;
    /**
     * True from onPause or onStop until the next onResume; showSleepDialog shows nothing while it
     * is set.
     */
    public boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        preferences = new AppSettings(this);
        videoDatabase = new FavoriteStore(this);

        // Applied right after the layout is set, so the status bar takes its color before the rest
        // of the setup runs.
        applyStatusBarColor(preferences.isBlackStatusBar());

        // inter ad
        if (!preferences.isPremium()) {
            // Network 0 loads a StartApp ad and network 1 a Facebook interstitial; any other value
            // loads no ad at startup.
            if (preferences.getAdNetwork() == 0) {
                loadStartAppAd();
            } else if (preferences.getAdNetwork() == 1) {
                loadInterstitialAd();
            }
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // appVersion holds a semicolon-separated record that checkUpdate parses; with no
            // extras it stays empty and checkUpdate does nothing.
            appVersion = bundle.getString("strVersionApp");
        }
        setTitle(currentTitle);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar,R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        final DrawerAdapter drawerAdapter = new DrawerAdapter(context);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(drawerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A drawer pick changes the category shown on page 0: the adapter supplies the
                // title and key, the top fragment reloads with that key, and the pager returns to
                // page 0 so the result is visible. topFragment is null only before setupViewPager,
                // which runs later in this same onCreate.
                currentTitle = drawerAdapter.getTitle(position);
                setTitle(currentTitle);
                String key = drawerAdapter.getKey(position);
                drawerAdapter.markSelected(position, key);
                if (topFragment != null) {
                    topFragment.loadCategory(key);
                }
                // If the pager was on another page, onPageSelected fires and sets the title to
                // currentTitle again; if it was already on page 0, the setTitle above has already
                // done this.
                viewPager.setCurrentItem(0);
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        // setupBottomNav must run before setupViewPager, because setupViewPager calls selectTab,
        // which dereferences the icon and label fields assigned here.
        setupBottomNav();
        setupViewPager();
        registerActionReceiver();
        // start float window
        try {
            // Any running WebView-based player service is stopped before the floating services
            // start; an exception here is only logged.
            stopService(new Intent(this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set here and again in every onResume; onDestroy and the exit dialog's Exit button clear
        // it.
        preferences.setAppRunning(true);
        // From API 23 the overlay permission has to be granted at runtime before the floating
        // services start. Without it, the settings screen opens under request code 1234 and
        // onActivityResult carries on from there. Below API 23 the services start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
            } else {
                startService(new Intent(this, ServiceFloating.class));
                startPlayerServiceDelayed();
            }
        } else {
            startService(new Intent(this, ServiceFloating.class));
            startPlayerServiceDelayed();
        }

        // Runs after appVersion has been read from the intent extras above.
        checkUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks the permission again when the user returns from settings; if it is still denied,
        // the settings screen opens again, so the services start only once the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 1234) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                } else {
                    startService(new Intent(this, ServiceFloating.class));
                    startPlayerServiceDelayed();
                }
            }
        }
    }

    /**
     * Runs on a new thread: it starts the file deletion, clears the download state and path, saves
     * the row, then broadcasts remove.file.sus. Because the deletion runs on yet another thread,
     * the broadcast can go out before the file is actually gone.
     */
    public void removeVideo(final VideoObject video) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFileAsync(video.getFilePath());
                video.setDownloadState(0);
                video.setFilePath("");
                videoDatabase.update(video);
                MainActivityFloating.this.sendBroadcast(new Intent("com.float.usd.action.it.remove.file.sus"));
            }
        }).start();
    }

    /**
     * Returns at once and deletes on a new thread; a path that does not exist is skipped and the
     * result of delete is ignored.
     */
    public void deleteFileAsync(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Both branches set the same window flags, which setStatusBarColor needs in order to take
     * effect, and differ only in color: black when true, colorPrimaryDark otherwise. Below API 21
     * nothing changes.
     */
    private void applyStatusBarColor(boolean isDarkThem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isDarkThem){
                Window window = MainActivityFloating.this.getWindow();
                // draw the system bar background and clear FLAG_TRANSLUCENT_STATUS
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                window.setStatusBarColor(ContextCompat.getColor(MainActivityFloating.this, R.color.black));
            }else {
                Window window = MainActivityFloating.this.getWindow();
                // draw the system bar background and clear FLAG_TRANSLUCENT_STATUS
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                window.setStatusBarColor(ContextCompat.getColor(MainActivityFloating.this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * The task sleeps 1500 ms in doInBackground, then onPostExecute starts ServicePlayerFloating,
     * so it always starts after the ServiceFloating start request made just before this call.
     */
    private void startPlayerServiceDelayed() {
        new BackgroundTask(MainActivityFloating.this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Both callbacks return false, which MenuItemCompat treats as refusing to expand or
        // collapse the action view; search instead opens SearchActivity through
        // onOptionsItemSelected.
        MenuItem menuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(menuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return false;
                    }
                });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every recognised id returns true, including action_settings, which does nothing;
        // unrecognised ids take the superclass result.
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // the settings item is consumed without any action
        } else if (id == R.id.action_search) {
            openSearch();
        } else if (id == R.id.action_sleep) {
            showSleepDialog();
        } else if (id == R.id.action_share) {
            // The share and rate items both build the store listing URL from the running package
            // name, so the link follows the applicationId.
            AppUtils.shareLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
        } else if (id == R.id.action_rate) {
            AppUtils.openLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
        } else if (id == R.id.action_floating_size) {
            AppUtils.showFloatingSizeDialog(context);
        } else {            
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void openSearch() {
        startActivity(new Intent(this, SearchActivity.class));
    }

    /**
     * Every bottom container sends its clicks to onClick; the icon and label views are kept in
     * fields so selectTab can switch their selected state.
     */
    private void setupBottomNav() {
        findViewById(R.id.ll_bottom_top).setOnClickListener(this);
        findViewById(R.id.ll_bottom_genres).setOnClickListener(this);
        findViewById(R.id.ll_bottom_mymusic).setOnClickListener(this);
        findViewById(R.id.ll_bottom_favorite).setOnClickListener(this);
        findViewById(R.id.ll_bottom_history).setOnClickListener(this);

        topIcon = findViewById(R.id.ic_bottom_top);
        genresIcon = findViewById(R.id.ic_bottom_genres);
        myMusicIcon = findViewById(R.id.ic_bottom_mymusic);
        favoriteIcon = findViewById(R.id.ic_bottom_favorite);
        historyIcon = findViewById(R.id.ic_bottom_history);

        topLabel = findViewById(R.id.txt_bottom_top);
        genresLabel = findViewById(R.id.txt_bottom_genres);
        myMusicLabel = findViewById(R.id.txt_bottom_mymusic);
        favoriteLabel = findViewById(R.id.txt_bottom_favorite);
        historyLabel = findViewById(R.id.txt_bottom_history);
    }

    /**
     * Moves the pager, then marks exactly one icon and one label as selected for indices 0 to 4;
     * any other index moves the pager but leaves the highlight as it was. When the page actually
     * changes, onPageSelected calls this again with the same index, which sets the same state
     * twice.
     */
    private void selectTab(int tabIndex) {
        viewPager.setCurrentItem(tabIndex);
        switch (tabIndex) {
            case 0:
                topIcon.setSelected(true);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topLabel.setSelected(true);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(false);
                break;
            case 1:
                topIcon.setSelected(false);
                genresIcon.setSelected(true);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topLabel.setSelected(false);
                genresLabel.setSelected(true);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(false);
                break;
            case 2:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(true);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topLabel.setSelected(false);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(true);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(false);
                break;
            case 3:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(true);
                historyIcon.setSelected(false);

                topLabel.setSelected(false);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(true);
                historyLabel.setSelected(false);
                break;
            case 4:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(true);

                topLabel.setSelected(false);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(true);
                break;
        }
    }

    /**
     * Builds the five fragments in the order the tab indices assume; FragmentPageAdapter receives
     * this list together with the support fragment manager.
     */
    private void setupViewPager() {
        fragments = new ArrayList<BaseFragment>();
        topFragment = new TopFragment();
        genresFragment = new GenresFragment();
        myMusicFragment = new MyPlaylistFragment();
        favoriteFragment = new BookmarkFragment();
        historyFragment = new HistoryFragment();

        fragments.add(topFragment);
        fragments.add(genresFragment);
        fragments.add(myMusicFragment);
        fragments.add(favoriteFragment);
        fragments.add(historyFragment);

        viewPager = findViewById(R.id.viewpager);
        // With a limit equal to the page count, every page stays within range of any other, so
        // moving between tabs keeps all five fragments alive.
        viewPager.setOffscreenPageLimit(fragments.size());
        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The page-change listener is attached only below, so the first highlight has to be set
        // here directly.
        selectTab(tabTop);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int tabIndex) {
                selectTab(tabIndex);
                // For example, swiping to page 3 shows "Favorite", and swiping back to page 0
                // shows currentTitle, which is either the last drawer category or "Popular on
                // YouTube".
                if (tabIndex > 0) {
                    setTitle(tabTitles[tabIndex]);	
                } else {
                    setTitle(currentTitle);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Clicks go through selectTab, which moves the pager; the listener then updates the title.
        switch (view.getId()) {
            case R.id.ll_bottom_top:
                selectTab(tabTop);
                break;
            case R.id.ll_bottom_genres:
                selectTab(tabGenres);
                break;
            case R.id.ll_bottom_mymusic:
                selectTab(tabMyMusic);
                break;
            case R.id.ll_bottom_favorite:
                selectTab(tabFavorite);
                break;
            case R.id.ll_bottom_history:
                selectTab(tabHistory);
                break;
        }
    }

    /**
     * Waits delay ms in a background task, then broadcasts change.view with change=false; this
     * activity's own receiver also gets that broadcast and ignores it because the value is false.
     */
    private void showChangeViewDelayed(final int delay){
        new BackgroundTask(MainActivityFloating.this){
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delay);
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
        }.start();
    }

    /**
     * Posts to the UI thread, so receivers and worker threads can call it; a toast appears only
     * when getToastSetting is above 0, and any exception from the setting or the toast is
     * swallowed.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivityFloating.this.preferences.getToastSetting() > 0) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Eleven actions; an action that onReceive handles has to be listed here too, or the receiver
     * never sees it.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.float.usd.action.it.send.feedback");
        intentFilter.addAction("com.float.usd.action.it.show.message");
        intentFilter.addAction("com.float.usd.action.it.remove.file");
        intentFilter.addAction("com.float.usd.action.it.download.video.success");
        intentFilter.addAction("com.float.usd.action.it.is.screen");
        intentFilter.addAction("com.float.usd.action.it.change.view");
        intentFilter.addAction("com.float.usd.action.it.INTENT_LOCK_SCREEN");
        intentFilter.addAction("com.float.usd.action.it.change.statusbar.color");
        intentFilter.addAction("com.float.usd.action.it.timer.showdialog.sleep");
        intentFilter.addAction("com.float.usd.action.it.ACTION_FORCE");
        intentFilter.addAction("com.float.usd.action.it.notification.close");
        // Registration goes through AppUtils.registerAppReceiver, but onDestroy removes the
        // receiver with the activity's own unregisterReceiver.
        AppUtils.registerAppReceiver(this, actionReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with setAppRunning(true) in onCreate and onResume; unregisterReceiver pairs with
        // registerActionReceiver.
        preferences.setAppRunning(false);
        unregisterReceiver(actionReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen is re-evaluated on every configuration change this activity receives, so
        // while fullScreen is true, rotating to landscape hides the status bar and rotating to
        // portrait shows it again.
        updateWindowFlags();
    }

    /**
     * FLAG_FULLSCREEN is set only when fullScreen is true and the device is in landscape; every
     * other combination clears it.
     */
    private void updateWindowFlags() {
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
     * Pins the orientation the screen has right now: rotations 0 and 90 map to normal portrait or
     * landscape, 180 and 270 to the reversed ones. For example, landscape at rotation 270 requests
     * REVERSE_LANDSCAPE. The flag is set even when the orientation is neither portrait nor
     * landscape, so the next toggle still unlocks; the guard makes repeated calls do nothing.
     */
    private void lockOrientation(){
        if(!orientationLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            orientationLocked = true;
        }
    }
    
    /**
     * SENSOR lets the sensor drive all four orientations again, whichever one had been pinned
     * before.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        orientationLocked = false;
    }

    /**
     * Back first closes an open drawer. Otherwise, with a player mode above 0, it broadcasts
     * INTENT_FLOAT_SHOW carrying that mode and the activity stays open. With mode 0, premium users
     * finish directly and all others see the exit dialog.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            int playerMode = preferences.getPlayerMode();
            if (playerMode > 0) {
                Intent intent = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
                intent.putExtra("showFloat", preferences.getPlayerMode());
                sendBroadcast(intent);
            }else {
                if (preferences.isPremium()) {
                    finish();
                }else {
                    showExitDialog();
                }
            }
        }
    }

    /**
     * Exit clears the running flag, calls showExitAd and finishes; Ok closes the dialog and opens
     * the store listing, leaving the activity open. The dialog is cancelable, so back dismisses it
     * without running either button.
     */
    public void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Rate for us");
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        preferences.setAppRunning(false);
                        showExitAd();
                        finish();
                    }
                })

                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        AppUtils.openLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * Does nothing while paused; otherwise it shows a new DateTimeDialogFragment under the tag
     * "datetimes".
     */
    private void showSleepDialog(){
        if(!paused){
            DateTimeDialogFragment dialog = new DateTimeDialogFragment();
            dialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is cleared only here and set again in onPause and onStop.
        paused = false;
        preferences.setAppRunning(true);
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
     * Kept in a field so a later load can destroy the previous instance and the listener callbacks
     * can reach the current one.
     */
    InterstitialAd interstitialAd;

    /**
     * Destroys any earlier instance, creates a new one with the trimmed placement id from
     * preferences and loads it; the ad shows as soon as it loads. On error it falls back to
     * loadStartAppAd, so a failure on this network still tries an ad from the other.
     */
    public void loadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, getInterstitialId().trim());
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
                loadStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    private String getInterstitialId() {
        return preferences.getInterstitialId();
    }

    /**
     * Initialises the StartApp SDK with the publisher and app ids from resources, turns off its
     * splash and creates a new StartAppAd on each call. If that ad is not ready, it loads one and
     * shows it when it arrives; if it is ready, it shows it at once.
     */
    public void loadStartAppAd() {
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id),
                getResources().getString(R.string.startapp_app_id));

        startAppAd = new StartAppAd(this);
        StartAppAd.disableSplash();
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                    // Loading again straight after showing keeps a next ad prepared, which
                    // showExitAd depends on when it checks isReady.
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                    // do not show, the ad wasn't delivered
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    /**
     * Exit ads apply only to non-premium users with getShowAdOnExit equal to 1. On network 0, a
     * StartApp ad is shown only if one is already loaded; otherwise nothing shows. On network 1, a
     * new interstitial load starts, and it shows itself once loaded.
     */
    private void showExitAd() {
        if (!preferences.isPremium()) {
            if (preferences.getAdNetwork() == 0 && preferences.getShowAdOnExit() == 1) {
                if (startAppAd != null && startAppAd.isReady()) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
            } else if (preferences.getAdNetwork() == 1 && preferences.getShowAdOnExit() == 1) {
                loadInterstitialAd();
            }
        }
    }

    private String appVersion = "";
    /**
     * On a new thread, parses appVersion as "check;package;name;description;imageUrl". For
     * example, "1;pkg;Name;Text;img" builds a non-cancelable NewAppDialog from those fields, while
     * a first field of 0 shows nothing. An empty appVersion skips everything.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(appVersion)) {
                    String[] fields = appVersion.split(";");
                    int versionCheck = Integer.parseInt(fields[0]);
                    String packageName = fields[1];
                    String appName = fields[2];
                    String description = fields[3];
                    String imageUrl = fields[4];
                    if (versionCheck != 0) {
                        NewAppDialog newApp = new NewAppDialog(imageUrl, packageName, description, appName);
                        newApp.setCancelable(false);
                        newApp.show(getSupportFragmentManager(), "dialogupdates");
                    }
                }
            }
        }).start();
    }
}
