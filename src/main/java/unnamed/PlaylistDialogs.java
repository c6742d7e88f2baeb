/*
 * Builds the app's playlist and favorite dialogs and the database writes behind them, as static
 * helpers that open their own stores on each call. showAddToPlaylistDialog lists existing
 * playlists by name. Its Add button hands the checked playlist to addVideoToPlaylist, and its New
 * Playlist button opens showNewPlaylistDialog with the next playlist id read from AppSettings.
 * Every dialog built here gets the system-alert window type while the floating window is showing.
 * After each write, the code sends reload or refresh broadcasts so that listeners for those
 * actions can update.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.List;

public class PlaylistDialogs {

    /**
     * Appends the video to the end of the favorites order by giving it the current favorite count
     * as its order and then raising the count. For example, with a count of 3 the video gets order
     * 3 and the count becomes 4. A stored row that is not yet a favorite, such as one written by
     * addVideoToPlaylist, is updated in place rather than inserted again.
     */
    public static void addToFavorite(Context context, VideoObject video) {
        FavoriteStore favoriteStore = new FavoriteStore(context);
        AppSettings appSettings = new AppSettings(context);
        if (!favoriteStore.isFavorite(video.getVideoId())) {
            video.setFavoriteOrder(appSettings.getFavoriteCount());
            if (favoriteStore.exists(video.getVideoId())) {
                favoriteStore.updateFavorite(video);
            } else {
                favoriteStore.insert(video);
            }
            // The count is raised only on the new-favorite path, so pressing add again on a video
            // that is already a favorite does not advance it.
            appSettings.setFavoriteCount((appSettings.getFavoriteCount() + 1));
            Intent reloadBookmark = new Intent("com.float.usd.action.it.reload.bookmark");
            context.sendBroadcast(reloadBookmark);
            AppUtils.showToast(context, "This video added to favorite");
        } else {
            AppUtils.showToast(context, "This video already exists in favorite");
        }
    }

    /**
     * The playlist names are copied into items in the same order as allPlaylists, so a checked
     * list position indexes straight into allPlaylists. The next playlist id is read once, when
     * the dialog opens, and is captured for the New Playlist button.
     */
    public static void showAddToPlaylistDialog(final Context context, final VideoObject video) {

        AppSettings appSettings = new AppSettings(context);
        final FavoriteStore videoHistoryStore = new FavoriteStore(context);
        final PlaylistTable playlistTable = new PlaylistTable(DatabaseManager.getDatabase(context));
        final List<Playlist2> allPlaylists = playlistTable.getAllPlaylists();
        final AppSettings settings = new AppSettings(context);
        final int newPlaylistId = settings.getNextPlaylistId();

        String[] items = new String[allPlaylists.size()];
        for (int i = 0; i < allPlaylists.size(); i++) {
            items[i] = allPlaylists.get(i).getName();
        }

        // add to Playlist dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add to Playlist");
        // Index 0 is preselected, and the listener is empty because the choice is only read from
        // the list view when Add is pressed. With no playlists, items is empty, so the bounds
        // check below returns early.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNewPlaylistDialog(context, video, newPlaylistId, playlistTable, videoHistoryStore, settings);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked position is read from the dialog's own list view at click time. It
                // can be -1 when nothing is checked.
                ListView lv = ((AlertDialog) dialog).getListView();
                int pos = lv.getCheckedItemPosition();
                // nothing to add to when no playlist is selected or none exist
                if (pos < 0 || pos >= allPlaylists.size()) {
                    return;
                }
                Playlist2 playlist = allPlaylists.get(pos);
                addVideoToPlaylist(context, video, playlistTable, playlist, videoHistoryStore);
            }
        });

        final AlertDialog dialog = builder.create();
        // TYPE_SYSTEM_ALERT lets the dialog draw over other apps; it is applied only
        // while the floating window is showing, and must be set before show() to take effect.
        if (appSettings.isFloatingShowing()) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * Creates a playlist with a count of 1 and the video's thumbnail as its cover. It also adds
     * the link entry and a stored copy of the video. An empty or already used name shows a toast
     * and reopens this dialog with the same id. The id is therefore only used up when a playlist
     * is actually created. For example, with next id 7 and the new name "Road", playlist 7 is
     * created and the next id becomes 8.
     */
    public static void showNewPlaylistDialog(final Context context, final VideoObject video, final int newPlaylistId, final PlaylistTable playlistTable, final FavoriteStore videoHistoryStore, final AppSettings appSettings) {

        final PlaylistEntryStore playlistEntryStore = new PlaylistEntryStore(DatabaseManager.getDatabase(context));
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open as the dialog appears. The Ok and Cancel paths hide it again
        // through the input's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("New Playlist");

        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setPadding(50, 50, 50, 0);

        final EditText input = new EditText(context);
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setHint("Playlist name");
        input.setTextColor(Color.BLACK);
        ll.addView(input);
        alert.setView(ll);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimming makes whitespace-only input count as empty, and the trimmed text is the
                // one checked for duplicates and stored.
                String value = input.getText().toString().trim();

                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    // The empty-name path hides the keyboard before reopening, so the new dialog's
                    // toggle brings it back.
                    showNewPlaylistDialog(context, video, newPlaylistId, playlistTable, videoHistoryStore, appSettings);
                    return;
                }

                // The name check runs before anything is written. On a duplicate, nothing is
                // inserted and the next id is left unchanged.
                if (!playlistTable.existsByName(value)) {
                    playlistTable.insertPlaylist(new Playlist2(newPlaylistId, value, video.getThumbnailUrl(), 1));
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    // The entry uses the same newPlaylistId as the playlist, so the two rows
                    // stay linked.
                    playlistEntryStore.insertEntry(new PlaylistEntry(newPlaylistId, video.getVideoId()));
                    videoHistoryStore.insert(video);
                    // The next id is advanced only after the playlist and entry rows are written,
                    // so the failure paths leave it untouched.
                    appSettings.setNextPlaylistId(newPlaylistId + 1);
                    Toast.makeText(context, "Add " + video.getTitle() + " to Playlist " + value + " successed", Toast.LENGTH_SHORT).show();
                    // The add-playlist and refresh broadcasts are both sent after a creation,
                    // matching what addVideoToPlaylist sends for an existing playlist.
                    Intent i = new Intent("com.float.usd.action.it.refesh.my.playlist");
                    context.sendBroadcast(i);
                    context.sendBroadcast(new Intent("com.float.usd.action.it.add.playlist"));
                } else {
                    Toast.makeText(context, "Playlist " + value + " already existed. Please try again", Toast.LENGTH_SHORT).show();
                    // A duplicate name reopens the dialog with the same id; the keyboard is hidden
                    // first, so the new dialog's toggle shows it again.
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    showNewPlaylistDialog(context, video, newPlaylistId, playlistTable, videoHistoryStore, appSettings);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        final AlertDialog dialog = alert.create();
        if (appSettings.isFloatingShowing()) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * The field starts with the current name. On Ok, the playlist object is renamed and written
     * through updatePlaylist, and the field's text is stored as it stands.
     */
    public static void showRenamePlaylistDialog(final Context context, final Playlist2 playlist) {

        final PlaylistTable repository = new PlaylistTable(DatabaseManager.getDatabase(context));
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        AppSettings appSettings = new AppSettings(context);
        alert.setTitle("Rename playlist");
        alert.setMessage("New name playlist");

        final EditText input = new EditText(context);
        input.setText(playlist.getName() + "");
        input.setTextColor(Color.BLACK);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // The in-memory playlist is changed before the database update, so callers holding
                // the same object also see the new name.
                playlist.setName(value);
                repository.updatePlaylist(playlist);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                Intent i = new Intent("com.float.usd.action.it.refesh.my.playlist");
                context.sendBroadcast(i);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = alert.create();
        if (appSettings.isFloatingShowing()) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * First checks whether the pair of playlist id and video id is already linked, and does
     * nothing but show a toast if it is. Otherwise the video count is raised in memory and written
     * with updatePlaylist. The count therefore comes from the passed playlist object, so that
     * object must reflect the stored count. For example, a count of 2 becomes 3.
     */
    public static void addVideoToPlaylist(Context context, VideoObject video, PlaylistTable playlistTable, Playlist2 playlist, FavoriteStore videoHistoryStore) {
        PlaylistEntryStore playlistEntryStore = new PlaylistEntryStore(DatabaseManager.getDatabase(context));
        if (!playlistEntryStore.containsEntry(playlist.getPlaylistId(), video.getVideoId())) {
            // An empty cover means the playlist has no image yet, so the first video added
            // supplies its thumbnail. getImage is dereferenced here, so it must not return null.
            if (playlist.getImage().equals("")) {
                playlist.setImage(video.getThumbnailUrl());
            } else {
                playlist.setImage(playlist.getImage());
            }
            playlist.setCountVideo(playlist.getCountVideo() + 1);
            playlistTable.updatePlaylist(playlist);
            // The entry row links this playlist's id to the video. The insert into FavoriteStore
            // keeps a stored copy of the video.
            playlistEntryStore.insertEntry(new PlaylistEntry(playlist.getPlaylistId(), video.getVideoId()));
            videoHistoryStore.insert(video);
            Toast.makeText(context, "Add " + video.getTitle() + " to Playlist " + playlist.getName() + " successed", Toast.LENGTH_SHORT).show();
            context.sendBroadcast(new Intent("com.float.usd.action.it.add.playlist"));
            context.sendBroadcast(new Intent("com.float.usd.action.it.refesh.my.playlist"));
        } else {
            Toast.makeText(context, "Video already exists in Playlist " + playlist.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setCancelable(false) stops the back key and outside touches from closing the prompt, so the
     * user has to choose Ok or Cancel.
     */
    public static void showDeletePlaylistDialog(final Context context, final Playlist2 playlist) {

        AppSettings appSettings = new AppSettings(context);
        final PlaylistTable repository = new PlaylistTable(DatabaseManager.getDatabase(context));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want delete " + playlist.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The delete is keyed by the playlist id alone.
                        repository.deletePlaylist(playlist.getPlaylistId());
                        Intent i = new Intent("com.float.usd.action.it.refesh.my.playlist");
                        context.sendBroadcast(i);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        if (appSettings.isFloatingShowing()) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * Uses the playlist id carried on the video itself, so the video must come from a playlist
     * listing that set it. The link entry is deleted, and the count is lowered but clamped at
     * zero. For example, a count of 1 becomes 0, and a stored count of 0 stays at 0.
     */
    public static void removeVideoFromPlaylist(Context context, VideoObject video) {

        final PlaylistEntryStore playlistEntryStore = new PlaylistEntryStore(DatabaseManager.getDatabase(context));
        final PlaylistTable playlistTable = new PlaylistTable(DatabaseManager.getDatabase(context));
        final FavoriteStore favoriteStore = new FavoriteStore(context);

        // getPlaylist's result is dereferenced below without a null check, so the video's playlist
        // id must name an existing playlist.
        Playlist2 playlist2 = playlistTable.getPlaylist(video.getPlaylistId());

        playlistEntryStore.deleteEntry(new PlaylistEntry(video.getPlaylistId(), video.getVideoId()));

        if (playlist2.getCountVideo() > 0) {
            playlist2.setCountVideo(playlist2.getCountVideo() - 1);
        } else {
            playlist2.setCountVideo(0);
        }

        // updateCount writes only the count that was changed here.
        playlistTable.updateCount(playlist2);
        // This lookup runs after deleteEntry, so it sees the store as that delete left it. The
        // cover becomes the first remaining video's thumbnail, or an empty string when none
        // remain. An empty cover lets the next addVideoToPlaylist set a new image.
        List<VideoObject> videos = favoriteStore.getVideosByPlaylistId(video.getPlaylistId());
        if (videos.size() <= 0) {
            playlistTable.updateImage(new Playlist2(video.getPlaylistId(), "", "", 0));
        } else {
            playlistTable.updateImage(new Playlist2(video.getPlaylistId(), "", videos.get(0).getThumbnailUrl(), 0));
        }
        Intent i = new Intent("com.float.usd.action.it.refesh.my.playlist");
        context.sendBroadcast(i);
    }
}
