/*
 * Runs a video search screen: a typed query or a tapped suggestion is sent to the loader on a
 * background task, and the results fill a scrolling list that fetches further pages as the user
 * nears its end. A broadcast receiver, registered at the end of onCreate and unregistered in
 * onDestroy, lets other parts of the app refresh the rows, recolour the status bar, open a
 * sleep-timer dialog, toggle full screen and lock, unlock or flip the orientation. The first-page
 * search and the page loader share searchTask and isLoadingMore. Only one fetch is held at a time,
 * and the flag keeps the scroll listener from queuing a second one. A search may also schedule an
 * ad two seconds later, and the Back key either broadcasts the player mode or closes the screen.
 */
package com.video.floatingtube2;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.video.floatingtube2.object.VideoObject;
import com.video.floatingtube2.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ApiKeys;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.DateTimeDialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import unnamed.SearchSuggestionsAdapter;
import unnamed.VideoListAdapter2;
import unnamed.YoutubeApi;

public class SearchActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {
    private RecyclerView recyclerView;
    /**
     * Holds the rows handed to the adapter. Each search replaces it, first with an empty list and
     * then with the loader's result. During paging a null entry at the end stands for the loading
     * row.
     */
    private ArrayList<VideoObject> videos;
    private VideoListAdapter2 adapter;
    private YoutubeApi videoLoader;
    private ProgressBar progressBar;
    Context context;
    /**
     * The single background fetch kept at a time. searchVideos and loadMoreVideos each cancel the
     * previous task before storing and starting a new one.
     */
    public BackgroundTask searchTask;
    /**
     * Set to true when a search or page load starts and back to false in its onPostExecute. The
     * scroll listener checks it, so at most one page request is pending.
     */
    private boolean isLoadingMore;
    /**
     * Number of rows from the end of the list at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private AppSettings settings;
    private SearchView searchView;
    private MenuItem searchItem;
    InputMethodManager inputMethodManager;
    /**
     * Index into sortOptions, passed as-is to the loader. It changes only when the sort dialog is
     * confirmed.
     */
    public int sortOrder = 0;
    /**
     * Labels shown by the sort dialog. A label's position is the value stored in sortOrder.
     */
    public CharSequence[] sortOptions = {"Relevance", "Publication date", "View Count"};
    MenuItem musicOnlyItem;

    private StartAppAd startAppAd;

    /**
     * Last query, reused when the music-only option or the sort order changes. It stays null
     * before any search, and searchVideos ignores null because TextUtils.isEmpty(null) is true.
     */
    private String currentQuery = null;
    HardwareReceiver hardwareReceiver;

    /**
     * Dispatches on the intent action. Only actions added in registerActions reach it, so a new
     * branch here also needs its action added to that filter.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.float.usd.action.it.reload.bookmark")) {
                // The first three actions only redraw the rows from the adapter's current data.
                // The list itself is not reloaded.
                adapter.notifyDataSetChanged();
            } else if (action.equals("com.float.usd.action.it.download.video.success")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("com.float.usd.action.it.remove.file.sus")) {
                adapter.notifyDataSetChanged();
            } else if ("com.float.usd.action.it.change.statusbar.color".equals(action)) {
                setStatusBarColor(settings.isBlackStatusBar());
            } else if ("com.float.usd.action.it.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("com.float.usd.action.it.is.screen".equals(action)) {
                // A missing extra reads as false, which turns full screen off.
                isFullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();

            } else if ("com.float.usd.action.it.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                if (change) {
                    // Waits 2 * 1000 = 2000 ms, then resetViewAfterDelay broadcasts this same
                    // action with change=false. That second arrival skips the if, so the branch
                    // does not repeat itself.
                    resetViewAfterDelay(2 * 1000);
                }
            } else if ("com.float.usd.action.it.INTENT_LOCK_SCREEN".equals(action)) {
                // Each arrival of this action flips the lock: an unlocked screen is pinned to its
                // current orientation, and a locked one is handed back to the sensor.
                if (!isScreenLocked) {
                    lockScreenOrientation();
                } else {
                    unlockScreenOrientation();
                }
            } else if ("com.float.usd.action.it.notification.close".equals(action)) {
                // Nothing to do here when the notification is closed
            } else if ("com.float.usd.action.it.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Unlocks only while the system auto-rotate setting is on. Otherwise the current
                // requested orientation stays.
                if (AppUtils.isAutoRotateOn(ctx))
                    unlockScreenOrientation();
            } else if ("com.float.usd.action.it.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean full = intent.getBooleanExtra("full", false);
                // Flips between portrait and landscape unless the orientation is locked.
                toggleOrientation(full);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup order matters. Settings, loader and adapter must exist before registerActions runs
        // last, because the receiver calls into adapter and settings as soon as a broadcast
        // arrives.
        setContentView(R.layout.search_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Kept for hideKeyboard.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        context = this;
        initHardwareReceiver();
        settings = new AppSettings(context);
        // Marks the screen active. onResume sets it again after the activity returns to the
        // foreground.
        settings.setActive(true);
        videoLoader = new YoutubeApi(context);
        adapter = new VideoListAdapter2(context);
        // Starts empty. The adapter receives a list only after the first search completes.
        videos = new ArrayList<>();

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
                // Fetches the next page once the last visible row is within visibleThreshold of
                // the end, e.g. 20 items with row 15 visible gives 20 <= 15 + 5 and triggers a
                // load, while the loader reports more results than the rows shown.
                if (!isLoadingMore && videoLoader.getTotalResults() > totalItemCount
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Appends a null placeholder for the loading row before fetching, and
                    // loadMoreVideos removes the last entry when done. With 20 rows, the null goes
                    // to index 20 and notifyItemInserted(20) is sent.
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size() - 1);
                    isLoadingMore = true;
                    loadMoreVideos();
                }
            }
        });

        adapter.setItemClickListener(new VideoListAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Hands the whole current list and the tapped index to the player, so the player
                // can know the neighbouring videos.
                AppUtils.playVideo(context, videos, position);
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        registerActions();
    }

    /**
     * Guarded by the null check, so repeated calls register only one receiver. onDestroy
     * unregisters it and clears the field.
     */
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarColor(boolean black) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (black) {
                Window window = getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Builds the filter for every action the receiver handles and registers the receiver through
     * AppUtils. onDestroy removes it with unregisterReceiver.
     */
    private void registerActions() {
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
        AppUtils.registerAppReceiver(this, receiver, filter);
    }

    protected void toggleOrientation(boolean full) {
        // While locked, only a toast is shown and the orientation is left alone.
        if (!isScreenLocked) {
            int orientation = getResources().getConfiguration().orientation;
            // Portrait requests landscape. Landscape requests portrait and then falls through to
            // the next line. Any other reported value (for example undefined) changes nothing.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // UNSPECIFIED immediately replaces the portrait request, so portrait does not stay
                // as a standing request after the flip.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate: the action receiver and, if still present,
        // the hardware receiver.
        super.onDestroy();
        unregisterReceiver(receiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Wires the search action view. It ends by expanding the view, so the search box is open
        // as soon as the menu appears.
        getMenuInflater().inflate(R.menu.search_menu_main, menu);
        musicOnlyItem = menu.findItem(R.id.menu_music_only);
        // The checkbox mirrors the stored music-only setting each time the menu is built.
        musicOnlyItem.setChecked(settings.isMusicOnly());
        searchItem = menu.findItem(R.id.action_search);

        // searchView is assigned only here. hideKeyboard relies on it, so searches can run only
        // after the menu has been created.
        searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        AutoCompleteTextView searchPlate = searchView.findViewById(R.id.search_src_text);
        // Sets the text cursor drawable on the search field through reflection. Any exception is
        // only printed, and the rest of the menu setup still runs.
        try {
            java.lang.reflect.Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(searchPlate, R.drawable.cursor_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                currentQuery = query;
                searchVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling, such
                // as updating suggestions.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view is routed to the same Back handling. Returning false
                // stops the collapse, so the view stays expanded.
                onBackPressed();
                return false;
            }
        });

        final SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter(this);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestionsAdapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    // Reads the "name" column at the tapped row, with surrounding spaces trimmed.
                    // Passing false to setQuery fills the box without submitting it again, which
                    // avoids a second search.
                    String suggestion = cursor.getString(cursor.getColumnIndex("name")).trim();
                    searchVideos(suggestion);
                    searchView.setQuery(suggestion, false);
                    searchView.clearFocus();
                }
                // The click is consumed even when the cursor is null, in which case nothing
                // happens.
                return true;
            }
        });
        // Opens the search box straight away so the user can type.
        searchItem.expandActionView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled items return true. Unknown ids go to the superclass. action_settings is consumed
        // but does nothing.
        switch (id) {
            case R.id.action_settings:
                break;
            case R.id.menu_music_only:
                // Flips the setting and the checkbox together, then reruns the current query.
                // Before any search the query is null and searchVideos does nothing.
                if (musicOnlyItem.isChecked()) {
                    settings.setMusicOnly(false);
                    musicOnlyItem.setChecked(false);
                } else {
                    settings.setMusicOnly(true);
                    musicOnlyItem.setChecked(true);
                }
                searchVideos(currentQuery);
                break;
            case R.id.menu_sort_by:
                showSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list preselects the current sortOrder, and tapping a row only moves the check. OK reads
     * the checked position into sortOrder and reruns the query, while Cancel leaves sortOrder
     * unchanged.
     */
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sort by");
        builder.setSingleChoiceItems(sortOptions, sortOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Taken from the dialog's list at the moment OK is pressed. For example, checking
                // "View Count" stores 2.
                sortOrder = alertDialog.getListView().getCheckedItemPosition();
                searchVideos(currentQuery);
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAdAfterDelay() {
        // Sleeps 2000 ms off the main thread, then decides in onPostExecute. The ad is shown only
        // while the stored shown-state is 0. That state is set to 1 before showing, so later calls
        // skip.
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (settings.getAdShownState() == 0) {
                    settings.setAdShownState(1);
                    // Network 0 uses the first ad path and 1 uses the interstitial. Any other
                    // value shows nothing, although the shown-state has already been set to 1.
                    if (settings.getAdNetwork() == 0) {
                        showStartAppAd();
                    } else if (settings.getAdNetwork() == 1) {
                        showInterstitialAd();
                    }
                }
            }
        }.start();
    }

    InterstitialAd interstitialAd;

    public void showInterstitialAd() {
        // Destroys the previous interstitial, if any, before replacing it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The placement id comes from settings with surrounding spaces trimmed.
        interstitialAd = new InterstitialAd(this, getAdPlacementId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On a load error, the failed ad is destroyed and the other network's ad is tried
                // instead.
                interstitialAd.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown as soon as it loads, so each call loads and shows one
                // interstitial.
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

    private String getAdPlacementId() {
        return settings.getInterstitialId();
    }

    public void showStartAppAd() {
        // Initialises the ad SDK with ids from string resources and creates a fresh ad object on
        // every call.
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        StartAppAd.disableSplash();
        // If the ad is not ready, it is shown when it arrives. Either way, another load follows
        // the show.
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {

                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    private void searchVideos(final String query) {
        // A null or empty query still overwrites currentQuery but starts nothing.
        currentQuery = query;
        if (!TextUtils.isEmpty(query)) {
            // The ad is scheduled only when the stored search count is above zero.
            if (settings.getSearchCount() > 0) {
                showAdAfterDelay();
            }
            if (searchTask != null) {
                // Cancels the running search or page load so a single task stays in searchTask.
                searchTask.cancel();
            }
            hideKeyboard();
            // The list is replaced rather than cleared. The adapter keeps showing its old rows
            // until onPostExecute passes it the new list.
            videos = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            // No next page is asked for while the search runs; onPostExecute clears the flag.
            isLoadingMore = true;
            searchTask = new BackgroundTask(this) {
                @Override
                protected void doInBackground() {
                    // Runs off the main thread and replaces videos with the loader's first page,
                    // using the current sortOrder.
                    videos = videoLoader.searchVideos(query, ApiKeys.getApiKey(context), sortOrder);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    isLoadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    // Back on the main thread: clears the loading flag, hides the spinner and
                    // hands the new list to the adapter.
                    adapter.setVideos(videos);
                }
            };
            searchTask.start();
        }
    }

    private void loadMoreVideos() {
        // Page position is not passed in; loadNextSearchPage takes only the API key, so it
        // continues from the loader's last search.
        if (searchTask != null) searchTask.cancel();
        searchTask = new BackgroundTask(this) {
            // results starts as an empty list, so addVideos gets an empty list rather than null if
            // the background step never assigns it.
            ArrayList<VideoObject> results = new ArrayList<>();

            @Override
            protected void doInBackground() {
                results = videoLoader.loadNextSearchPage(ApiKeys.getApiKey(context));
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                isLoadingMore = false;
                // Removes the null placeholder added by the scroll listener. That placeholder is
                // expected to be the last entry.
                videos.remove(videos.size() - 1);
                // After the removal, size() equals the index of the removed row: 21 entries become
                // 20, and row 20 is reported removed.
                adapter.notifyItemRemoved(videos.size());
                adapter.addVideos(results);
            }
        };
        searchTask.start();
    }

    private void hideKeyboard() {
        // Uses searchView's window token, so this needs the options menu to have been created.
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed and consumed. Every other key gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When getPlayerMode is positive, Back broadcasts that same value for the floating player
        // and leaves this activity open; a value of 0 or less closes it.
        if (settings.getPlayerMode() > 0) {
            Intent showFloat = new Intent("com.float.usd.action.it.INTENT_FLOAT_SHOW");
            showFloat.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(showFloat);
        } else {
            finish();
        }
    }

    private void showSleepDialog() {
        // The dialog is shown only while the activity is in the foreground. Committing a dialog
        // fragment after the state is saved can throw IllegalStateException.
        if (!isPaused) {
            DateTimeDialogFragment datePickerDialog = new DateTimeDialogFragment();
            datePickerDialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    /**
     * Set true in onPause and onStop and cleared in onResume. Only showSleepDialog reads it.
     */
    public boolean isPaused;

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        settings.setActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isPaused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Full screen depends on orientation, so it is reapplied for the new configuration.
        super.onConfigurationChanged(newConfig);
        applyFullScreen();
    }

    /**
     * Updated only by the full-screen broadcast.
     */
    private boolean isFullScreen = false;
    /**
     * Set by lockScreenOrientation and cleared by unlockScreenOrientation. toggleOrientation and
     * the lock broadcast both read it.
     */
    private boolean isScreenLocked = false;

    private void applyFullScreen() {
        // The full-screen flag is set only when full screen is requested and the screen is
        // landscape. Portrait, or full screen off, clears it.
        if (isFullScreen) {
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

    private void lockScreenOrientation() {
        // Does nothing if already locked. Otherwise the lock flag is set even when no orientation
        // could be chosen.
        if (!isScreenLocked) {
            // Keep the current orientation, using the reverse variants on a rotated display
            int currentOrientation = getResources().getConfiguration().orientation;
            // Returns the display rotation as a Surface.ROTATION_ value. For example, ROTATION_270
            // in landscape gives REVERSE_LANDSCAPE.
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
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
            isScreenLocked = true;
        }
    }

    private void unlockScreenOrientation() {
        // Let the sensor decide the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        isScreenLocked = false;
    }

    private void resetViewAfterDelay(final int delay) {
        // Sleeps for delay milliseconds off the main thread, then broadcasts the change-view
        // action with change=false. The receiver ignores that broadcast, so it does not trigger
        // another delay.
        new BackgroundTask(this) {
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
                Intent reset = new Intent("com.float.usd.action.it.change.view");
                reset.putExtra("change", false);
                sendBroadcast(reset);
            }
        }.start();
    }

    @Override
    public void onHardwareConnected() {

    }

    @Override
    public void onHardwareDisconnected() {
        // A getPlayerMode value above 0 closes this screen on a hardware disconnect.
        if (settings.getPlayerMode() > 0){
            finish();
        }
    }
}
