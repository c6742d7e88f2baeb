/*
 * Start-up screen that fetches a remote JSON configuration, saves its fields into AppSettings,
 * then opens one of three main screens. onCreate starts two background threads: one clears the
 * download state of stored videos whose local file is gone, the other downloads the config behind
 * a non-cancelable progress dialog. The config thread ends by sending a message to uiHandler,
 * which closes the dialog, picks the main screen from the stored isEnablePlayer value and finishes
 * this activity. A failed or empty response still sends that message, so the choice then rests on
 * whatever value the settings already held.
 */
package com.video.floatingtube2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.video.floatingtube2.object.VideoObject;

import org.json.JSONObject;

import unnamed.ApiConfig;
import unnamed.AppSettings;
import unnamed.FavoriteStore;
import unnamed.HttpHelper;
import unnamed.YoutubeApi;

public class GoMainActivity extends Activity {

    ProgressDialog mProgressDialog;
    private AppSettings settings;
    private FavoriteStore videoDatabase;
    /**
     * Written by the config thread and read on the main thread in openMainScreen; it stays empty
     * when the response was empty or failed before its key was read.
     */
    private String versionApp = "";

    /**
     * Created with the activity, so it runs on the main thread's looper; a message whose
     * "message1" is 1 ends the splash.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().getInt("message1") == 1) {
                dismissProgressDialog();
                openMainScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.touch_main_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings = new AppSettings(getApplicationContext());
        videoDatabase = new FavoriteStore(getApplicationContext());
        // Runs in parallel with loadConfig and neither waits for the other, so the main screen may
        // open before this cleanup ends.
        resetMissingDownloads();
        loadConfig();
        // A new start begins with the floating player floating, not full screen.
        settings.setPlayerMode(0);
    }

    /**
     * Ignore the menu key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the menu key so it is consumed; every other key gets the default
        // handling.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Load the remote app configuration and store it in the settings
     */
    public void loadConfig() {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The config is requested by appending this app's package name to
                    // ApiConfig.CONFIG_URL.
                    String response = HttpHelper.get(String.valueOf(ApiConfig.CONFIG_URL) + getPackageName());
                    // An empty or null response skips parsing and leaves every stored setting
                    // unchanged.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // Every key up to publisherid is read before any setter runs, so a missing
                        // or mistyped one throws and no settings are written, though versionApp
                        // may already be set; developer is read last, after the other setters.
                        int admobEnable = jsonObject.getInt("admobEnable");
                        versionApp = jsonObject.getString("versionApp");
                        String youtubeApiKey = jsonObject.getString("youtube_api_key");
                        int enablePlayer = jsonObject.getInt("isEnablePlayer");
                        int parserOnline = jsonObject.getInt("isParserOnline");
                        int download = jsonObject.getInt("isDownload");
                        int hd = jsonObject.getInt("isHD");
                        String adSpaceId = jsonObject.getString("adspaceid");
                        String large = jsonObject.getString("large");
                        String separatorYT = jsonObject.getString("strSeparatorYT");
                        int small = jsonObject.getInt("small");
                        int publisherId = jsonObject.getInt("publisherid");
                        settings.setAdmobEnable(admobEnable);
                        settings.setYoutubeApiKey(youtubeApiKey);
                        settings.setEnablePlayer(enablePlayer);
                        settings.setParserOnline(parserOnline);
                        settings.setDownloadEnabled(download);
                        settings.setHdEnabled(hd);
                        settings.setAdSpaceId(adSpaceId);
                        settings.setSmall(small);
                        settings.setPublisherId(publisherId);
                        settings.setLarge(large);
                        settings.setSeparatorYT(separatorYT);
                        settings.setDeveloper(jsonObject.getInt("developer"));
                    }
                } catch (Exception e) {
                    // A failure is only logged; the message below is still sent, so the splash
                    // moves on after an error.
                    e.printStackTrace();
                }
                notifyConfigLoaded(1);
            }
        }).start();
    }

    /**
     * The type goes under "message1", the key uiHandler checks.
     */
    public void notifyConfigLoaded(int messageType) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("message1", messageType);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        // Not cancelable, so the user waits until uiHandler dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Skips a dialog that was never created or is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reset stored videos whose local file is missing
     */
    private void resetMissingDownloads() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each stored video whose local file check fails gets an empty path and download
                // state 0, and the change is written back; videos that pass are left alone.
                for (VideoObject video : videoDatabase.getAllVideos()) {
                    if (!YoutubeApi.checkLocalVideo(video)) {
                        video.setFilePath("");
                        video.setDownloadState(0);
                        videoDatabase.update(video);
                    }
                }
            }
        }).start();
    }

    /**
     * Open the main screen that the config's isEnablePlayer names
     */
    private void openMainScreen() {
        // 0 opens the standard screen, 1 the floating one, and any other value the web-view
        // floating one. Every screen gets the version string.
        if (settings.getEnablePlayer() == 0) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("strVersionApp", versionApp));
        } else if (settings.getEnablePlayer() == 1) {
            Intent intent = new Intent(getApplicationContext(), MainActivityFloating.class);
            intent.putExtra("strVersionApp", versionApp);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivityFloatingWebView.class);
            intent.putExtra("strVersionApp", versionApp);
            startActivity(intent);
        }
        // Finishing removes the splash, so back from the main screen does not return to it.
        finish();
    }
}
