/*
 * Groups stateless helpers for handing a video list to a player, registering app-only receivers,
 * sharing and opening links, screen and number formatting, cache files and stream URLs. Helpers
 * that need settings build a new AppSettings on each call. Player handoff, size changes and cache
 * deletion reach other components through broadcasts, so the action strings and extra keys here
 * must match their receivers.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.video.floatingtube2.PlayerActivity;
import com.video.floatingtube2.object.VideoObject;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the adapters and the floating players.
 */
public class AppUtils {

    /**
     * From PlayerActivity, or while a floating main screen runs, the list goes to the running
     * player as a broadcast; otherwise PlayerActivity is started with it.
     */
    public static void playVideo(Context context, ArrayList<VideoObject> videos, int position) {
        // A PlayerActivity caller already hosts the player, so it also gets the broadcast; the
        // receiver reads the list and position under these extra keys.
        if (context instanceof PlayerActivity || new AppSettings(context).isMainActivityRunning()) {
            Intent intent = new Intent("com.float.usd.action.it.item.listview.clicked");
            intent.putParcelableArrayListExtra("videoLists", videos);
            intent.putExtra("videoPosition", position);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putParcelableArrayListExtra("videoLists", videos);
            intent.putExtra("videoPosition", position);
            if (!(context instanceof Activity)) {
                // A non-Activity Context such as a Service has no task to start into, so
                // startActivity needs NEW_TASK there.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Registers a receiver of the app's own actions so that other apps cannot send them: not
     * exported from API 33, before that behind the app's signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33. Older devices fall back to a permission
        // that the sender must hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, "com.video.floatingtube2.permission.APP_ACTIONS", null);
        }
    }

    public static void shareLink(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void openLink(Context context, String url) {
        try {
            // A URL that no app can open is logged and ignored, so callers get no failure signal.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick the floating player size; the players resize on the broadcast.
     */
    public static void showFloatingSizeDialog(final Context context) {
        final AppSettings settings = new AppSettings(context);
        String[] sizes = {"Small", "Default", "Medium", "Large"};
        new AlertDialog.Builder(context)
                .setTitle("Floating size")
                .setSingleChoiceItems(sizes, settings.getPlayerSize(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setPlayerSize(which);
                        // Sent after commit has written the value, so a player that reads
                        // AppSettings when it receives the broadcast sees the new size.
                        context.sendBroadcast(new Intent("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED"));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static boolean isAutoRotateOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits; LARGE and XLARGE both count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The 16:9 height for the given width.
     */
    public static int getVideoHeight(int width) {
        // Integer division truncates: a width of 1080 gives 9720 / 16 = 607.5, returned as 607.
        return width * 9 / 16;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform dimension by name and returns 0 when the resource is absent.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * RFC-3339 text such as "2020-04-23T10:00:00.000Z" to a short date; "" when there is none.
     */
    public static String formatDate(String date) {
        // Only the first ten characters, yyyy-MM-dd, are parsed, so time and zone are ignored:
        // "2020-04-23T10:00:00.000Z" becomes "Apr 23, 2020".
        if (date == null || date.length() < 10) {
            return "";
        }
        try {
            // New formatters are built on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            return out.format(in.parse(date.substring(0, 10)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String formatViews(long views) {
        // Uses US grouping: 1234567 becomes "1,234,567".
        return NumberFormat.getNumberInstance(Locale.US).format(views);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sizes a ListView placed inside a scrolling parent to the full height of its rows.
     */
    public static void updateListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
            // without regard to the list's width.
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100 px with 2 px dividers give 300 + 2 * 2 =
        // 304. Math.max keeps an empty list at 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Asks the floating main screen to delete the video's cached file.
     */
    public static void deleteCacheFile(Context context, VideoObject video) {
        Intent intent = new Intent("com.float.usd.action.it.remove.file");
        intent.putExtra("videoObject", video);
        // Nothing is deleted unless a receiver of this action is registered; otherwise the
        // broadcast has no effect.
        context.sendBroadcast(intent);
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Fills the video's high and low stream URLs; false when no stream came back.
     */
    public static boolean loadVideoFromApi(Context context, VideoObject video) {
        List<StreamInfo> streams = YoutubeApi.getVideoStreams(context, video.getVideoId(),
                new AppSettings(context).getSeparatorYT());
        // Qualities other than High and Low are ignored. If several streams share a quality, the
        // last one wins.
        for (StreamInfo stream : streams) {
            if (stream.getQuality() == YoutubeApi.VideoQuality.High) {
                video.setHighUrl(stream.getStreamingUrl());
            } else if (stream.getQuality() == YoutubeApi.VideoQuality.Low) {
                video.setLowUrl(stream.getStreamingUrl());
            }
        }
        // Returns true for any returned stream, even if none was High or Low. In that case both
        // URLs keep their earlier values, which are "" for a fresh video.
        return !streams.isEmpty();
    }

    /**
     * Returns its argument unchanged. It is not a decoder.
     */
    public static String decode(String text) {
        return text;
    }
}
