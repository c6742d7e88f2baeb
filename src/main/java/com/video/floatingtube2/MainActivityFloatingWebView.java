/*
 * Runs the main screen of the floating video player: a side drawer of categories, a five-page
 * ViewPager tied to a bottom bar, and an options menu. On creation it stops ServicePlayerFloating
 * and gets the draw-over-other-apps permission. It then starts ServiceFloating and, after a 1.5 s
 * pause, ServicePlayerFloatingWebView. One BroadcastReceiver, live from onCreate to onDestroy,
 * lets other components drive this screen by action string: removing downloaded files, toasts,
 * full screen, orientation lock, the sleep timer, status bar color and shutdown. Non-premium users
 * see StartApp or Facebook interstitial ads, chosen by AppSettings.getAdNetwork(), plus an exit
 * dialog on back.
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
import unnamed.BackgroundTask;
import unnamed.AppSettings;
import unnamed.AppUtils;

@TargetApi(Build.VERSION_CODES.M)
public class MainActivityFloatingWebView extends AppCompatActivity implements View.OnClickListener{
    private ViewPager viewPager;
    private FragmentPageAdapter pagerAdapter;
    private StartAppAd startAppAd;
    /**
     * Set to this activity in onCreate and used for the drawer adapter, dialogs, toasts and store
     * links.
     */
    Context context;
    /**
     * Created first in onCreate; the receiver, back handling, toasts and all ad code read it, so
     * none of them may run before onCreate.
     */
    AppSettings settings;
    FavoriteStore database;
    /**
     * Replaced on every loadInterstitialAd call, which destroys the previous instance first.
     */
    InterstitialAd interstitialAd;

    private ImageView iconTop, iconGenres, iconMyMusic, iconFavorite, iconHistory;
    private TextView labelTop, labelGenres, labelMyMusic, labelFavorite, labelHistory;

    private TopFragment topFragment;
    private GenresFragment genresFragment;
    private MyPlaylistFragment myMusicFragment;
    private BookmarkFragment favoriteFragment;
    private HistoryFragment historyFragment;

    /**
     * The order of items in this list fixes the page positions that the tab constants and
     * sectionTitles rely on.
     */
    private List<BaseFragment> fragments;

    /**
     * Page indices for the bottom bar buttons; they must match the order in which initViewPager
     * adds the fragments: top, genres, my music, favorite, history.
     */
    int tabTop = 0;
    int tabGenres = 1;
    int tabMyMusic = 2;
    int tabFavorite = 3;
    int tabHistory = 4;

    // Titles shown for each tab
    private String[] sectionTitles = {
            "Popular on YouTube",
            "Explore",
            "Playlists",
            "Favorite",
            "History"
    };
    /**
     * Title of the category last picked in the drawer; page 0 shows this instead of
     * sectionTitles[0] each time it is selected.
     */
    private String currentTitle = "Popular on YouTube";


    /**
     * Dispatches on the action string, one branch for each of the eleven actions added in
     * registerActionReceiver.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.float.usd.action.it.remove.file".equals(action)) {
                VideoObject video = intent.getParcelableExtra("videoObject");
                // Looks the video up again by id, so removeVideo works on the record that
                // database.getVideo returns rather than on the copy carried in the intent.
                VideoObject storedVideo = database.getVideo(video.getVideoId());
                removeVideo(storedVideo);
            } else if ("com.float.usd.action.it.show.message".equals(action)) {
                String message = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                // Both extras are joined with a space; a missing extra shows as the text null.
                showToast(message + " " + name);
            } else if ("com.float.usd.action.it.send.feedback".equals(action)) {

            } else if ("com.float.usd.action.it.download.video.success".equals(action)) {

            }   else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // Saved in a field so onConfigurationChanged can reapply it after rotation;
                // applyFullScreen goes full screen only in landscape.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();
            } else if ("com.float.usd.action.it.change.view".equals(action))   {
                boolean change = intent.getBooleanExtra("change", false);
                if(change)  {
                    // After 2000 ms the same action is broadcast again with change=false. If this
                    // receiver gets it back, the false value schedules nothing, so the cycle ends.
                    scheduleViewChange(2000);
                }
            } else if ("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action))   {
                // Each lock-screen broadcast toggles between pinning the current orientation and
                // going back to sensor rotation.
                if(!locked) {
                    lockOrientation();
                } else  {
                    unlockOrientation();
                }
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action))   {
                showSleepDialog();
            } else if ("com.float.usd.action.it.notification.close".equals(action))   {
                try {
                    // Stops the WebView player before the activity closes; a failed stop is only
                    // logged, so finish still runs.
                    stopService(new Intent(MainActivityFloatingWebView.this, ServicePlayerFloatingWebView.class));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            } else if ("com.float.usd.action.it.change.statusbar.color".equals(action))   {
                setStatusBarDark(settings.isBlackStatusBar());
            } else if ("com.float.usd.action.it.ACTION_FORCE".equals(action)) {
                finish();
                // ACTION_FORCE finishes the activity and then ends the whole process.
                System.exit(0);
            }
        }
    };

    private boolean fullScreen = false;
    /**
     * True after lockOrientation pins the orientation; unlockOrientation sets it back to false.
     */
    private boolean locked = false;
    /**
     * True from onPause or onStop until the next onResume. showSleepDialog reads it and shows
     * nothing while it is true.
     */
    public boolean paused = false;
    /**
     * Semicolon-separated update info from the launching intent's strVersionApp extra. It stays
     * empty when there are no extras and is null when the extra is absent; checkUpdate skips both
     * cases.
     */
    private String appVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        settings = new AppSettings(MainActivityFloatingWebView.this);
        database = new FavoriteStore(MainActivityFloatingWebView.this);

        // The same call runs again whenever a change.statusbar.color broadcast arrives.
        setStatusBarDark(settings.isBlackStatusBar());

        // Premium users get no ads. Otherwise network 0 loads a StartApp ad and 1 loads a Facebook
        // interstitial; any other value loads nothing here.
        if(!settings.isPremium() )   {
            if(settings.getAdNetwork() == 0)   {
                loadStartAppAd();
            } else if(settings.getAdNetwork() == 1)    {
                loadInterstitialAd();
            }
        }

        try {
            // Stops ServicePlayerFloating so it is not running alongside the WebView player
            // started later; any error is logged and startup continues.
            stopService(new Intent(this, ServicePlayerFloating.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)  {
            appVersion = bundle.getString("strVersionApp");
        }

        setTitle(currentTitle);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final DrawerAdapter drawerAdapter = new DrawerAdapter(context);
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(drawerAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a drawer item sets the page-0 title, marks the item, loads its category
                // key into topFragment, then switches to page 0 and closes the drawer.
                currentTitle = drawerAdapter.getTitle(position);
                setTitle(currentTitle); // update title
                String key = drawerAdapter.getKey(position);
                drawerAdapter.markSelected(position, key);
                // topFragment is assigned only in initViewPager, which runs later in onCreate,
                // hence the null check.
                if (topFragment != null) {
                    topFragment.loadCategory(key);
                }
                // Select the top tab
                viewPager.setCurrentItem(0);

                // Close the drawer
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // Must run before initViewPager, because its selectTab(0) call uses the icon and label
        // views found here.
        initBottomBar();
        initViewPager();

        // The receiver is registered only after the pager and fragments exist. The running flag
        // set below is cleared again in onDestroy or by the exit dialog.
        registerActionReceiver();
        settings.setAppRunning(true);

        // On API 23 and above the floating windows need overlay permission. Without it, the
        // settings screen opens with request code 1234 and the services start from
        // onActivityResult. With it, or below API 23, they start now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
            } else {
                Intent intentService = new Intent(MainActivityFloatingWebView.this, ServiceFloating.class);
                startService(intentService);
                startPlayerDelayed();
            }
        } else {
            Intent intentService = new Intent(MainActivityFloatingWebView.this, ServiceFloating.class);
            startService(intentService);
            startPlayerDelayed();
        }

        // Runs last so the update dialog, if any, appears over the finished screen.
        checkUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps reopening the overlay settings screen until permission is granted. Only then are
        // ServiceFloating and the delayed player started, the same path that onCreate takes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 1234) {
                //Check if the permission is granted or not.
                if (!Settings.canDrawOverlays(this)) { //Permission is not available
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                } else {
                    Intent intentService = new Intent(this, ServiceFloating.class);
                    startService(intentService);
                    startPlayerDelayed();
                }
            }
        }
    }

    /**
     * Runs on a new thread. It clears the video's download state and file path in the database,
     * then announces the change with the remove.file.sus broadcast.
     */
    public void removeVideo(final VideoObject video) {
        Thread threadDeleteFile = new Thread(new Runnable() {
            @Override
            public void run() {
                // deleteFileAsync starts yet another thread and returns at once, so the database
                // update and broadcast below do not wait for the file to be gone.
                deleteFileAsync(video.getFilePath());
                video.setDownloadState(0);
                video.setFilePath("");
                // Saved with download state 0 and an empty path, so the record no longer points at
                // a file.
                database.update(video);

                Intent intentSus = new Intent("com.float.usd.action.it.remove.file.sus");
                sendBroadcast(intentSus);
            }
        });
        threadDeleteFile.start();
    }

    /**
     * Returns at once; a new thread deletes the file at path, and does nothing if no file exists
     * there.
     */
    public void deleteFileAsync(final String path) {
        Thread threadDeleteFile = new Thread(new Runnable() {
            @Override
            public void run() {
                File fileDelete = new File(path);
                if (fileDelete.exists()) {
                    fileDelete.delete();
                }
            }
        });
        threadDeleteFile.start();
    }

    /**
     * Only on API 21 and above, where setStatusBarColor exists; below that nothing changes. Both
     * branches let the window draw the bar opaque and differ only in the color: black or
     * colorPrimaryDark.
     */
    private void setStatusBarDark(boolean isDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isDark)  {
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
     * Called right after ServiceFloating starts, so the player service starts later.
     * doInBackground only sleeps 1500 ms, and onPostExecute starts ServicePlayerFloatingWebView.
     */
    private void startPlayerDelayed()   {
        BackgroundTask task = new BackgroundTask(MainActivityFloatingWebView.this)   {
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
                Intent intentPlayer = new Intent(MainActivityFloatingWebView.this, ServicePlayerFloatingWebView.class);
                startService(intentPlayer);
            }
        };
        task.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);


        // Both callbacks return false, which stops the search item from expanding or collapsing as
        // an action view. A tap instead reaches onOptionsItemSelected and opens SearchActivity.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        } else if(id == R.id.action_search)   {
            openSearch();
            return true;
        } else if(id == R.id.action_sleep)  {
            showSleepDialog();
            return true;
        } else if(id == R.id.action_share)  {
            // Shares this app's store listing URL, built from the package name; rate opens the
            // same URL.
            AppUtils.shareLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
            return true;
        } else if(id == R.id.action_rate)  {
            AppUtils.openLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
            return true;
        } else if(id == R.id.action_floating_size)  {
            AppUtils.showFloatingSizeDialog(context);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openSearch() {
        Intent intent = new Intent(MainActivityFloatingWebView.this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Every bottom-bar container sends its clicks to onClick; the icon and label views are kept
     * for selectTab to highlight.
     */
    private void initBottomBar() {
        findViewById(R.id.ll_bottom_top).setOnClickListener(this);
        findViewById(R.id.ll_bottom_genres).setOnClickListener(this);
        findViewById(R.id.ll_bottom_mymusic).setOnClickListener(this);
        findViewById(R.id.ll_bottom_favorite).setOnClickListener(this);
        findViewById(R.id.ll_bottom_history).setOnClickListener(this);

        iconTop = findViewById(R.id.ic_bottom_top);
        iconGenres = findViewById(R.id.ic_bottom_genres);
        iconMyMusic = findViewById(R.id.ic_bottom_mymusic);
        iconFavorite = findViewById(R.id.ic_bottom_favorite);
        iconHistory = findViewById(R.id.ic_bottom_history);

        labelTop = findViewById(R.id.txt_bottom_top);
        labelGenres = findViewById(R.id.txt_bottom_genres);
        labelMyMusic = findViewById(R.id.txt_bottom_mymusic);
        labelFavorite = findViewById(R.id.txt_bottom_favorite);
        labelHistory = findViewById(R.id.txt_bottom_history);
    }

    /**
     * Moves the pager and marks exactly one icon/label pair selected. For a position outside 0 to
     * 4 the pager still moves but the bar is left as it was. From a bar click, setCurrentItem
     * fires onPageSelected, which calls this again with the same page. That second setCurrentItem
     * targets the current page, so the chain stops there.
     */
    private void selectTab(int position) {
        viewPager.setCurrentItem(position);

        switch (position) {
            case 0:
                iconTop.setSelected(true);
                iconGenres.setSelected(false);
                iconMyMusic.setSelected(false);
                iconFavorite.setSelected(false);
                iconHistory.setSelected(false);
                labelTop.setSelected(true);
                labelGenres.setSelected(false);
                labelMyMusic.setSelected(false);
                labelFavorite.setSelected(false);
                labelHistory.setSelected(false);
                break;
            case 1:
                iconTop.setSelected(false);
                iconGenres.setSelected(true);
                iconMyMusic.setSelected(false);
                iconFavorite.setSelected(false);
                iconHistory.setSelected(false);
                labelTop.setSelected(false);
                labelGenres.setSelected(true);
                labelMyMusic.setSelected(false);
                labelFavorite.setSelected(false);
                labelHistory.setSelected(false);
                break;
            case 2:
                iconTop.setSelected(false);
                iconGenres.setSelected(false);
                iconMyMusic.setSelected(true);
                iconFavorite.setSelected(false);
                iconHistory.setSelected(false);
                labelTop.setSelected(false);
                labelGenres.setSelected(false);
                labelMyMusic.setSelected(true);
                labelFavorite.setSelected(false);
                labelHistory.setSelected(false);
                break;
            case 3:
                iconTop.setSelected(false);
                iconGenres.setSelected(false);
                iconMyMusic.setSelected(false);
                iconFavorite.setSelected(true);
                iconHistory.setSelected(false);
                labelTop.setSelected(false);
                labelGenres.setSelected(false);
                labelMyMusic.setSelected(false);
                labelFavorite.setSelected(true);
                labelHistory.setSelected(false);
                break;
            case 4:
                iconTop.setSelected(false);
                iconGenres.setSelected(false);
                iconMyMusic.setSelected(false);
                iconFavorite.setSelected(false);
                iconHistory.setSelected(true);
                labelTop.setSelected(false);
                labelGenres.setSelected(false);
                labelMyMusic.setSelected(false);
                labelFavorite.setSelected(false);
                labelHistory.setSelected(true);
                break;
        }
    }

    /**
     * Builds the five tab fragments in the same order as the tab constants and sectionTitles, then
     * hooks the pager to the bottom bar and the title.
     */
    private void initViewPager() {
        fragments = new ArrayList<>();

        // Add main tabs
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
        // A limit equal to the page count (5) keeps every page's fragment alive, so switching tabs
        // does not recreate them.
        viewPager.setOffscreenPageLimit(fragments.size());
        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, null);

        viewPager.setAdapter(pagerAdapter);
        // Page 0 and its highlight are set before the listener is attached, so this first
        // selection does not run the title logic; onCreate has already set the title.
        viewPager.setCurrentItem(0);
        selectTab(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);

                // Page 0 shows the drawer category title; other pages show their fixed entry. For
                // example, position 3 shows Favorite.
                if(position > 0)    {
                    setTitle(sectionTitles[position]);
                }   else   {
                    setTitle(currentTitle);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /** On Bottom Bar Button Click **/
    @Override
    public void onClick(View v) {
        // Maps each bottom-bar container id to its page index; other ids are ignored.
        switch (v.getId()) {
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
     * Waits delayMillis in doInBackground, then onPostExecute broadcasts change.view with
     * change=false.
     */
    private void scheduleViewChange(final int delayMillis)    {
        BackgroundTask task = new BackgroundTask(MainActivityFloatingWebView.this)   {

            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception ex)  {
                    ex.printStackTrace();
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
     * Posts to the UI thread so it can be called from any thread. The toast appears only when
     * getToastSetting() is above 0, and any exception while showing it is dropped.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(settings.getToastSetting() > 0) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Must list every action onReceive handles; an action left out here never reaches the
     * receiver.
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

        AppUtils.registerAppReceiver(this, actionReceiver, intentFilter);
    }

    /**
     * Clears the running flag and unregisters the receiver from onCreate; no services are stopped
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.setAppRunning(false);
        unregisterReceiver(actionReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullScreen();
    }

    /**
     * The full-screen flag is set only when fullScreen is true and the device is in landscape;
     * every other case clears it. So turning to portrait, which triggers onConfigurationChanged,
     * leaves full screen.
     */
    private void applyFullScreen()  {
        if(fullScreen)    {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Pins the current orientation only if not already locked.
     */
    private void lockOrientation() {
        if(!locked) {
            Configuration config = getResources().getConfiguration();

            // The display's rotation and the configuration's orientation together pick the pinned
            // mode. For example, ROTATION_270 in landscape gives REVERSE_LANDSCAPE, and
            // ROTATION_90 in landscape gives LANDSCAPE.
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            int orientation = config.orientation;

            switch (rotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
            }

            // Set even when the orientation was neither portrait nor landscape and nothing was
            // pinned, so the next toggle calls unlockOrientation.
            locked = true;
        }
    }

    private void unlockOrientation() {
        // SENSOR lets the screen follow the device again, reverse orientations included.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        locked = false;
    }

    /**
     * Back closes an open drawer first. With a player mode set, it sends INTENT_FLOAT_SHOW
     * carrying that mode instead of leaving. Otherwise premium users exit at once and others see
     * the exit dialog.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(settings.getPlayerMode() > 0)    {
            Intent intentShow = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
            intentShow.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intentShow);
        } else {
            if(settings.isPremium()) {
                finish();
            } else  {
                showExitDialog();
            }
        }
    }

    /**
     * The positive button clears the running flag, tries the exit ad and finishes. The negative
     * button only opens the store listing, so the app stays open.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate for us")
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        settings.setAppRunning(false);
                        showExitAd();
                        finish();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        AppUtils.openLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the date/time picker only while the activity is in the foreground; a sleep request
     * that arrives while paused shows nothing.
     */
    private void showSleepDialog() {
        if(!paused) {
            DateTimeDialogFragment dialog = new DateTimeDialogFragment();
            dialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Sets the running flag again each time the screen returns.
        settings.setAppRunning(true);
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
     * Creates a fresh interstitial with the id from AppSettings, trimmed of surrounding
     * whitespace.
     */
    public void loadInterstitialAd() {
        if(interstitialAd != null) {
            interstitialAd.destroy();
        }

        interstitialAd = new InterstitialAd(this, getInterstitialId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // When loading fails, the interstitial is destroyed and a StartApp ad is tried
                // instead.
                interstitialAd.destroy();
                loadStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shown as soon as it loads, so each successful call to this method ends with an
                // ad on screen.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    private String getInterstitialId()  {
        return settings.getInterstitialId();
    }

    /**
     * Sets up the StartApp SDK with this app's publisher and app ids and turns off its splash ad.
     * It then shows an ad at once if one is ready, or else when one arrives.
     */
    public void loadStartAppAd() {
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        StartAppAd.disableSplash();
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                    // After showing, loadAd fetches the next ad, which showExitAd can show once it
                    // reports ready.
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
                @Override
                public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    /**
     * Needs a non-premium user and getShowAdOnExit() equal to 1. Network 0 shows the preloaded
     * StartApp ad only if it is ready; network 1 loads a new interstitial, which shows itself when
     * loaded.
     */
    private void showExitAd()   {
        if(!settings.isPremium()) {
            if(settings.getAdNetwork() == 0 && settings.getShowAdOnExit() == 1)    {
                if(startAppAd != null && startAppAd.isReady())  {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
            } else if(settings.getAdNetwork() == 1 && settings.getShowAdOnExit() == 1)    {
                loadInterstitialAd();
            }
        }
    }


    /**
     * Reads appVersion off the UI thread. It expects at least five semicolon-separated fields with
     * an integer first: version, package name, app name, description and image URL.
     */
    private void checkUpdate()  {
        new Thread(new Runnable() {
            public void run() { // a potentially time consuming task
                if(!TextUtils.isEmpty(appVersion))  {
                    final String[] fields = appVersion.split(";");
                    int versionCheck = Integer.parseInt(fields[0]);
                    String packageName = fields[1];
                    String appName = fields[2];
                    String description = fields[3];
                    String imageUrl = fields[4];
                    // For example, "3;pkg;Name;Text;img" shows a NewAppDialog that cannot be
                    // cancelled, while a first field of 0 shows nothing.
                    if(versionCheck != 0) {
                        NewAppDialog dialog = new NewAppDialog(imageUrl, packageName, description, appName);
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dialogupdates");
                    }
                }
            }
        }).start();
    }

}
