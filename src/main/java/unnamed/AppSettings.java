package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file, one key per value. Values nobody sets are
 * read with their defaults.
 */
public class AppSettings {
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 0 the player floats, 1 it fills the screen.
     */
    public int getPlayerMode() {
        return preferences.getInt("playerMode", 0);
    }

    public void setPlayerMode(int value) {
        preferences.edit().putInt("playerMode", value).commit();
    }

    /**
     * The config's isEnablePlayer: the main screen the splash opens (0 MainActivity, 1
     * MainActivityFloating, else MainActivityFloatingWebView).
     */
    public int getEnablePlayer() {
        return preferences.getInt("enablePlayer", 0);
    }

    public void setEnablePlayer(int value) {
        preferences.edit().putInt("enablePlayer", value).commit();
    }

    /**
     * The floating player is full screen, so the screens show a black status bar.
     */
    public boolean isBlackStatusBar() {
        return preferences.getBoolean("fullScreen", false);
    }

    public void setFullScreen(boolean value) {
        preferences.edit().putBoolean("fullScreen", value).commit();
    }

    /**
     * A floating main screen (MainActivityFloating or its WebView twin) is running.
     */
    public boolean isMainActivityRunning() {
        return preferences.getBoolean("mainActivityRunning", false);
    }

    public void setAppRunning(boolean value) {
        preferences.edit().putBoolean("mainActivityRunning", value).commit();
    }

    /**
     * The floating player window is showing.
     */
    public boolean isFloatingShowing() {
        return preferences.getBoolean("floatingShowing", false);
    }

    public void setFloatingShowing(boolean value) {
        preferences.edit().putBoolean("floatingShowing", value).commit();
    }

    /**
     * The next history order; each played video takes it and raises it by one.
     */
    public int getHistoryCounter() {
        return preferences.getInt("historyCounter", 0);
    }

    public void setHistoryCounter(int value) {
        preferences.edit().putInt("historyCounter", value).commit();
    }

    /**
     * The id the next new playlist takes.
     */
    public int getNextPlaylistId() {
        return preferences.getInt("nextPlaylistId", 0);
    }

    public void setNextPlaylistId(int value) {
        preferences.edit().putInt("nextPlaylistId", value).commit();
    }

    /**
     * Searches are limited to the music category.
     */
    public boolean isMusicOnly() {
        return preferences.getBoolean("musicOnly", false);
    }

    public void setMusicOnly(boolean value) {
        preferences.edit().putBoolean("musicOnly", value).commit();
    }

    public boolean isShuffleEnabled() {
        return preferences.getBoolean("shuffle", false);
    }

    public void setShuffleEnabled(boolean value) {
        preferences.edit().putBoolean("shuffle", value).commit();
    }

    /**
     * 0 off, 1 repeat one, 2 repeat all.
     */
    public int getRepeatMode() {
        return preferences.getInt("repeatMode", 0);
    }

    public void setRepeatMode(int value) {
        preferences.edit().putInt("repeatMode", value).commit();
    }

    public boolean isSleepTimerEnabled() {
        return preferences.getBoolean("sleepTimer", false);
    }

    public void setSleepTimerEnabled(boolean value) {
        preferences.edit().putBoolean("sleepTimer", value).commit();
    }

    /**
     * The sleep-timer length in milliseconds.
     */
    public int getSleepTime() {
        return preferences.getInt("sleepTime", 0);
    }

    public void setSleepTime(int value) {
        preferences.edit().putInt("sleepTime", value).commit();
    }

    public void setRemainingSleepTime(int value) {
        preferences.edit().putInt("remainingSleepTime", value).commit();
    }

    /**
     * 0 or less: the player pauses and shows its dialog when the screen turns off.
     */
    public int getScreenOffMode() {
        return preferences.getInt("screenOffMode", 0);
    }

    public boolean isOopsDialogHidden() {
        return preferences.getBoolean("oopsDialogHidden", false);
    }

    public void setOopsDialogHidden(boolean value) {
        preferences.edit().putBoolean("oopsDialogHidden", value).commit();
    }

    /**
     * 0 small, 1 default, 2 medium, 3 large.
     */
    public int getPlayerSize() {
        return preferences.getInt("playerSize", 1);
    }

    public void setPlayerSize(int value) {
        preferences.edit().putInt("playerSize", value).commit();
    }

    /**
     * 1 caches a video while it streams; above 0 a cached file is played.
     */
    public int getCacheMode() {
        return preferences.getInt("cacheMode", 1);
    }

    /**
     * Cached copies are shown and offered for deleting only while both limits are above 0.
     */
    public int getCacheSizeLimit() {
        return preferences.getInt("cacheSizeLimit", 500);
    }

    public int getCacheCountLimit() {
        return preferences.getInt("cacheCountLimit", 50);
    }

    /**
     * The next favorite order.
     */
    public int getFavoriteCount() {
        return preferences.getInt("favoriteCount", 0);
    }

    public void setFavoriteCount(int value) {
        preferences.edit().putInt("favoriteCount", value).commit();
    }

    /**
     * 0 StartApp, 1 Facebook, anything else no ads.
     */
    public int getAdNetwork() {
        return preferences.getInt("adNetwork", 0);
    }

    public int getShowAdOnExit() {
        return preferences.getInt("showAdOnExit", 0);
    }

    public boolean isPremium() {
        return preferences.getBoolean("premium", false);
    }

    public String getInterstitialId() {
        return preferences.getString("interstitialId", "");
    }

    public int getAdShownState() {
        return preferences.getInt("adShownState", 0);
    }

    public void setAdShownState(int value) {
        preferences.edit().putInt("adShownState", value).commit();
    }

    /**
     * Above 0 an ad is shown after each search.
     */
    public int getSearchCount() {
        return preferences.getInt("searchCount", 0);
    }

    public int getToastSetting() {
        return preferences.getInt("toastSetting", 1);
    }

    /**
     * The page the stream keyword is cut from; the video id is appended.
     */
    public String getVideoPageUrl() {
        return preferences.getString("videoPageUrl", ApiConfig.videoPageUrl);
    }

    /**
     * The key from the remote config.
     */
    public String getYoutubeApiKey() {
        return preferences.getString("youtubeApiKey", "");
    }

    public void setYoutubeApiKey(String value) {
        preferences.edit().putString("youtubeApiKey", value).commit();
    }

    /**
     * Config values that are stored but read nowhere.
     */
    public void setAdmobEnable(int value) {
        preferences.edit().putInt("admobEnable", value).commit();
    }

    public void setParserOnline(int value) {
        preferences.edit().putInt("parserOnline", value).commit();
    }

    public void setDownloadEnabled(int value) {
        preferences.edit().putInt("downloadEnabled", value).commit();
    }

    public void setHdEnabled(int value) {
        preferences.edit().putInt("hdEnabled", value).commit();
    }

    public void setAdSpaceId(String value) {
        preferences.edit().putString("adSpaceId", value).commit();
    }

    public void setSmall(int value) {
        preferences.edit().putInt("small", value).commit();
    }

    public void setPublisherId(int value) {
        preferences.edit().putInt("publisherId", value).commit();
    }

    public void setLarge(String value) {
        preferences.edit().putString("large", value).commit();
    }

    public void setDeveloper(int value) {
        preferences.edit().putInt("developer", value).commit();
    }

    /**
     * A screen of the app is in front.
     */
    public void setActive(boolean value) {
        preferences.edit().putBoolean("active", value).commit();
    }

    /**
     * The keyword the stream content follows on the video page (config strSeparatorYT).
     */
    public String getSeparatorYT() {
        return preferences.getString("separatorYT", "");
    }

    public void setSeparatorYT(String value) {
        preferences.edit().putString("separatorYT", value).commit();
    }
}
