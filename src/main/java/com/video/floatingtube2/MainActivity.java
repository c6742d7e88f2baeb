/*
 * Runs the app's main screen: a toolbar with a navigation drawer, a five-page ViewPager driven by
 * a bottom bar, and an options menu for search, sleep timer, sharing and rating. onCreate picks an
 * ad path from AppSettings.getAdNetwork, builds the drawer, bottom bar and pager in that order,
 * stops both floating player services, registers the broadcast receiver and starts the update
 * check. Drawer picks reload the first page's category; bottom taps and swipes both end in
 * selectTab. A timer-start broadcast launches a per-second countdown on the main Handler and a
 * background SleepTimerTask that ends the process when its delay runs out, if the sleep setting is
 * still on.
 */
package com.video.floatingtube2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.video.floatingtube2.ytubedata.ServicePlayerFloating;
import com.video.floatingtube2.ytubedata.ServicePlayerFloatingWebView;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.view.MenuItemCompat;
import unnamed.DrawerAdapter;
import unnamed.DateTimeDialogFragment;
import unnamed.NewAppDialog;
import unnamed.BookmarkFragment;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.BaseFragment;
import unnamed.TopFragment;
import unnamed.FragmentPageAdapter;
import unnamed.AppSettings;
import unnamed.AppUtils;

/**
 * Acts as the click listener only for the five bottom-bar containers registered in
 * bindBottomViews; onClick maps their ids to tab indices.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Context context;
    AppSettings prefs;
    /**
     * Set only on the network-1 path (launch or exit); destroyed and replaced on each
     * loadInterstitialAd call.
     */
    InterstitialAd interstitialAd;
    /**
     * Created by initStartAppAd, so it stays null unless network 0 was chosen or an interstitial
     * failed; showExitAd checks for null.
     */
    private StartAppAd startAppAd;
    private ViewPager viewPager;
    private FragmentPageAdapter pagerAdapter;
    private List<BaseFragment> pages;

    //bottom navigation
    private ImageView topIcon, genresIcon, myMusicIcon, favoriteIcon, historyIcon;
    private TextView topText, genresText, myMusicText, favoriteText, historyText;

    private TopFragment topPage;
    private GenresFragment genresPage;
    private MyPlaylistFragment myMusicPage;
    private BookmarkFragment favoritePage;
    private HistoryFragment historyPage;

    /**
     * These indices must match the order pages are added in setupViewPager and the cases in
     * selectTab.
     */
    int topTab = 0;
    int genresTab = 1;
    int myMusicTab = 2;
    int favoriteTab = 3;
    int historyTab = 4;

    //check for update new version of app
    private String appVersion = "";

    /**
     * Indexed by page position. onPageSelected never shows entry 0; it uses defaultTitle for page
     * 0 so a title picked in the drawer survives swiping away and back.
     */
    private String[] sectionTitles = {"Popular on YouTube", "Explore", "Playlists", "Favorite", "History"};

    private String defaultTitle = "Popular on YouTube";
    /**
     * Non-null only while a background exit delay is pending; replaced on each timer start and
     * cleared by cancelTimer.
     */
    SleepTimerTask sleepTask;
    private Thread timerThread;
    /**
     * Built as a field on the main thread, so the countdown runnables it posts run on the UI
     * thread.
     */
    final Handler handler = new Handler();
    /**
     * Read by the countdown runnable on each tick; startSleepTimer sets it and cancelTimer clears
     * it.
     */
    private boolean timerRunning = false;
    /**
     * Reset from prefs.getSleepTime at each countdown start and lowered by 1000 on each tick.
     */
    int remainingMillis = 0;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        prefs = new AppSettings(context);

        // 0 selects StartAppAd, 1 the com.facebook.ads interstitial; any other value shows no ad
        // at launch.
        if (prefs.getAdNetwork() == 0) {
            initStartAppAd();
        } else if (prefs.getAdNetwork() == 1) {
            loadInterstitialAd();
        }

        //check for update new version
        Bundle extras = getIntent().getExtras();
        // Extras are absent on a plain launch, leaving appVersion empty so checkForUpdates does
        // nothing.
        if (extras != null) {
            appVersion = extras.getString("strVersionApp");
        }

        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final DrawerAdapter drawerAdapter = new DrawerAdapter(context);
        ListView drawerListView = this.findViewById(R.id.listview);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The drawer title becomes defaultTitle, which onPageSelected restores for page 0;
                // the item's key reloads topPage and the pager returns to page 0, where that
                // content is shown.
                defaultTitle = drawerAdapter.getTitle(position);
                setTitle(defaultTitle);
                String key = drawerAdapter.getKey(position);
                drawerAdapter.markSelected(position, key);
                // topPage is set in setupViewPager, which runs before the drawer can be opened;
                // the check guards the case where it is still missing.
                if (topPage != null) {
                    topPage.loadCategory(key);
                }
                viewPager.setCurrentItem(0);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
            }
        });

        // Must run before setupViewPager, because setupViewPager calls selectTab(0), which uses
        // the icon and text views bound here.
        bindBottomViews();
        setupViewPager();

        // Each floating player service is stopped in its own try, so a failure stopping the first
        // still lets the second be stopped.
        try {
            Intent service = new Intent(this, ServicePlayerFloating.class);
            stopService(service);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent service = new Intent(this, ServicePlayerFloatingWebView.class);
            stopService(service);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The receiver must exist before any timer broadcast can arrive; onDestroy unregisters it.
        registerActionReceiver();
        checkForUpdates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        MenuItem floatingSize = menu.findItem(R.id.action_floating_size);

        // Both callbacks return false, which keeps the search action view from expanding or
        // collapsing; choosing the item goes to onOptionsItemSelected, which opens SearchActivity
        // instead.
        MenuItemCompat.setOnActionExpandListener(searchMenu, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return false;
            }
        });
        // Hidden here, so the floating-size entry does not show in this menu.
        floatingSize.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == R.id.action_search) {
            openSearch();
            return true;
        }
        if (id == R.id.action_sleep) {
            showSleepDialog();
            return true;
        }
        if (id == R.id.action_share) {
            // Share and rate both use the app's store listing URL built from getPackageName().
            AppUtils.shareLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
            return true;
        }
        if (id == R.id.action_rate) {
            AppUtils.openLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
            return true;
        }
        if (id == R.id.action_floating_size) {
            AppUtils.showFloatingSizeDialog(context);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSleepDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DateTimeDialogFragment dialogFragment = new DateTimeDialogFragment();
        // The "datetimes" tag identifies the dialog in the support FragmentManager; the dialog
        // itself is defined elsewhere.
        dialogFragment.show(fm, "datetimes");
    }

    private void openSearch() {
        Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
        startActivity(searchIntent);
    }

    private void bindBottomViews() {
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

        topText = findViewById(R.id.txt_bottom_top);
        genresText = findViewById(R.id.txt_bottom_genres);
        myMusicText = findViewById(R.id.txt_bottom_mymusic);
        favoriteText = findViewById(R.id.txt_bottom_favorite);
        historyText = findViewById(R.id.txt_bottom_history);
    }

    /**
     * Moves the pager and marks one icon and its label as selected; an index outside 0 to 4 still
     * moves the pager but leaves the bottom bar unchanged. A tap that changes page can reach here
     * twice, once directly and once through onPageSelected, and both passes set the same flags.
     */
    private void selectTab(int tabIndex) {

        viewPager.setCurrentItem(tabIndex);

        switch (tabIndex) {
            case 0: {
                topIcon.setSelected(true);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topText.setSelected(true);
                genresText.setSelected(false);
                myMusicText.setSelected(false);
                favoriteText.setSelected(false);
                historyText.setSelected(false);
            }
            break;
            case 1: {
                topIcon.setSelected(false);
                genresIcon.setSelected(true);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topText.setSelected(false);
                genresText.setSelected(true);
                myMusicText.setSelected(false);
                favoriteText.setSelected(false);
                historyText.setSelected(false);
            }
            break;
            case 2: {
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(true);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topText.setSelected(false);
                genresText.setSelected(false);
                myMusicText.setSelected(true);
                favoriteText.setSelected(false);
                historyText.setSelected(false);
            }
            break;
            case 3: {
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(true);
                historyIcon.setSelected(false);

                topText.setSelected(false);
                genresText.setSelected(false);
                myMusicText.setSelected(false);
                favoriteText.setSelected(true);
                historyText.setSelected(false);
            }
            break;
            case 4: {
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(true);

                topText.setSelected(false);
                genresText.setSelected(false);
                myMusicText.setSelected(false);
                favoriteText.setSelected(false);
                historyText.setSelected(true);
            }
            break;
            default:
                break;
        }
    }

    private void setupViewPager() {
        //Creating our tab pages
        pages = new ArrayList<BaseFragment>();
        // Each page gets one fragment instance for the life of the activity; the fields keep
        // direct references so the drawer can reach topPage.
        topPage = new TopFragment();
        genresPage = new GenresFragment();
        myMusicPage = new MyPlaylistFragment();
        favoritePage = new BookmarkFragment();
        historyPage = new HistoryFragment();

        pages.add(topPage);
        pages.add(genresPage);
        pages.add(myMusicPage);
        pages.add(favoritePage);
        pages.add(historyPage);

        viewPager = this.findViewById(R.id.viewpager);
        // A limit equal to the page count keeps all five fragments alive, so the drawer handler
        // can call topPage.loadCategory even when another tab is showing.
        viewPager.setOffscreenPageLimit(pages.size());

        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager(), pages, null);
        viewPager.setAdapter(pagerAdapter);
        // Page 0 is set before the listener is attached, so onPageSelected does not fire for it
        // and selectTab(0) is called directly to mark the first tab.
        viewPager.setCurrentItem(0);
        selectTab(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);

                //update title
                if (position > 0) {
                    setTitle(sectionTitles[position]);
                } else {
                    setTitle(defaultTitle);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Only the five containers registered in bindBottomViews reach this method; other ids fall
        // to default and do nothing.
        switch (v.getId()) {
            case R.id.ll_bottom_top:
                selectTab(topTab);
                break;
            case R.id.ll_bottom_genres:
                selectTab(genresTab);
                break;
            case R.id.ll_bottom_mymusic:
                selectTab(myMusicTab);
                break;
            case R.id.ll_bottom_favorite:
                selectTab(favoriteTab);
                break;
            case R.id.ll_bottom_history:
                selectTab(historyTab);
                break;
            default:
                break;
        }
    }

    /**
     * The sleep-end action stops the countdown, the timer-start action restarts it from the stored
     * sleep time, notification close finishes this activity, and ACTION_FORCE also ends the whole
     * process with System.exit(0).
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.float.usd.action.it.remove.file".equals(action)) {

            } else if (action.equals("a.com.float.usd.action.it.sleep.end")) {
                cancelTimer();
            } else if (action.equals("com.float.usd.action.it.change.statusbar.timer.start")) {
                startSleepTimer();
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                finish();
            } else if ("com.float.usd.action.it.ACTION_FORCE".equals(action)) {
                finish();
                System.exit(0);
            }
        }
    };

    /**
     * Does nothing when no background task is pending. Otherwise the task is flagged so its thread
     * returns without exiting, and timerRunning is cleared; the countdown sees that on its next
     * tick, broadcasts the last value once and stops.
     */
    public void cancelTimer() {
        if (sleepTask != null) {
            sleepTask.setCancelled(true);
            sleepTask = null;
            timerRunning = false;
        }
    }

    /**
     * Safe to call again while a timer runs: the old task is cancelled and every queued Handler
     * callback is dropped first, so only one countdown is active. Example: with a sleep time of
     * 1,800,000 the toast says 30 minutes, the first broadcast after one second carries 1,799,000,
     * and the thread sleeps 30 minutes before checking its flags.
     */
    private void startSleepTimer() {
        if (sleepTask != null) {
            sleepTask.setCancelled(true);
            sleepTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        timerRunning = true;
        startCountdown();
        int duration = prefs.getSleepTime();
        // A sleep time of 1000 ms or less still starts the countdown but creates no exit thread,
        // so there is no task for cancelTimer to cancel.
        if (duration > 1000) {
            sleepTask = new SleepTimerTask(duration);
            timerThread = new Thread(sleepTask);
            timerThread.start();
        }
    }

    /**
     * The cancelled flag is volatile so a value set on the main thread is seen by the sleeping
     * thread. Setting it does not wake the thread: a cancelled task sleeps out its full delay and
     * then returns. If the thread is interrupted, the catch falls through and the flag checks run
     * early.
     */
    class SleepTimerTask implements Runnable {

        private long delayMillis;
        private volatile boolean cancelled = false;

        public SleepTimerTask(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!cancelled) {
                // The process ends only if the sleep setting is still on, and the setting is
                // turned off first so it is stored as off.
                if (prefs.isSleepTimerEnabled()) {
                    prefs.setSleepTimerEnabled(false);
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Integer division truncates: 90,000 gives 1 and anything under 60,000 gives 0.
     */
    public int toMinutes(int millis) {
        return millis / 60000;
    }

    /**
     * Posts a runnable that lowers remainingMillis by 1000 each second and broadcasts the new
     * value. It keeps reposting itself while timerRunning is true, until onDestroy drops it. Once
     * timerRunning is false, it sends one last value and stops.
     */
    private void startCountdown() {
        remainingMillis = prefs.getSleepTime();
        Toast.makeText(getApplicationContext(), "The app will auto close in about " + toMinutes(remainingMillis) + " minutes from now!", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timerRunning) {
                    remainingMillis -= 1000;
                    broadcastTimer(remainingMillis);
                    handler.postDelayed(this, 1000);
                } else {
                    handler.removeCallbacks(this);
                    broadcastTimer(remainingMillis);
                }
            }
        }, 1000);
    }

    private void broadcastTimer(int time) {
        // The value is stored before it is broadcast, so a reader of AppSettings and a listener on
        // the "timer" extra see the same number.
        prefs.setRemainingSleepTime(time);
        Intent intent = new Intent("com.float.usd.action.it.timer.sender");
        intent.putExtra("timer", time);
        sendBroadcast(intent);
    }

    /**
     * Only these four actions reach actionReceiver. It must stay paired with the unregister call
     * in onDestroy.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("a.com.float.usd.action.it.sleep.end");
        intentFilter.addAction("com.float.usd.action.it.change.statusbar.timer.start");
        intentFilter.addAction("com.float.usd.action.it.ACTION_FORCE");
        intentFilter.addAction("com.float.usd.action.it.notification.close");
        // Only the app can send these actions (see AppUtils.registerAppReceiver).
        AppUtils.registerAppReceiver(this, actionReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the countdown runnable so it stops posting after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(actionReceiver);
    }

    /**
     * Destroys any earlier interstitial, then loads a new one that shows as soon as it loads; on a
     * load error it falls back to StartAppAd. Used at launch for network 1 and again from
     * showExitAd.
     */
    public void loadInterstitialAd() {
        if (interstitialAd != null) {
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
                interstitialAd.destroy();
                initStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad.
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

    private String getInterstitialId() {
        return prefs.getInterstitialId();
    }

    /**
     * Shows an ad at once if one is ready, otherwise when it loads; after each show the next ad is
     * loaded so showExitAd can find one ready.
     */
    public void initStartAppAd() {
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);

        StartAppAd.disableSplash();

        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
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

    private void showExitAd() {
        // Both paths need getShowAdOnExit() == 1. For network 0 only an ad that is already loaded
        // is shown, so nothing appears if none is ready; for network 1 a new interstitial is
        // requested and shows whenever it finishes loading.
        if (prefs.getAdNetwork() == 0 && prefs.getShowAdOnExit() == 1) {
            if (startAppAd != null && startAppAd.isReady()) {
                startAppAd.showAd();
                startAppAd.loadAd();
            }
        } else if (prefs.getAdNetwork() == 1 && prefs.getShowAdOnExit() == 1) {
            loadInterstitialAd();
        }
    }

    private void checkForUpdates() {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // Example: "2;pkg;Name;Text;img" gives versionCheck 2, so the dialog is built with
                // those four strings; a first field of 0 shows nothing. Fewer than five fields or
                // a non-integer first field throws inside this thread, and no dialog appears.
                if (!TextUtils.isEmpty(appVersion)) {
                    // format: versionCheck;package;name;description;icon
                    String[] fields = appVersion.split(";");
                    int versionCheck = Integer.parseInt(fields[0]);
                    String packageName = fields[1];
                    String appName = fields[2];
                    String description = fields[3];
                    String imageUrl = fields[4];

                    if (versionCheck != 0) {
                        NewAppDialog newAppDialog = new NewAppDialog(imageUrl, packageName, description, appName);
                        newAppDialog.setCancelable(false);
                        newAppDialog.show(getSupportFragmentManager(), "dialogupdates");
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only a back press with the drawer closed reaches the
        // exit dialog.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            showExitDialog();
        }
    }

    /**
     * "Exit" shows the exit ad and then finishes; "Ok" opens the store listing without finishing;
     * the dialog is cancelable, so back or an outside tap just dismisses it.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate for us")
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showExitAd();
                        finish();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        AppUtils.openLink(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
