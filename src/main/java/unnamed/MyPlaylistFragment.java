/*
 * Shows the user's saved playlists in a ListView and opens a playlist screen when a row is tapped.
 * initViews first makes sure at least one playlist exists, creating a default one whose id comes
 * from a counter kept in AppSettings. It then wires the list, registers the receiver and sets
 * ready before the first reload. reload clears the list at once, fetches playlists in a
 * BackgroundTask and recomputes the ListView height after each adapter update. Of the broadcasts
 * this fragment listens for, only the my-playlist refresh action triggers any work.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.video.floatingtube2.R;
import com.video.floatingtube2.VideoByPlaylistIdActivity;

import java.util.ArrayList;

public class MyPlaylistFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private PlaylistAdapter2 adapter;
	private ListView listView;
	private ArrayList<Playlist2> playlists;
	private PlaylistTable playlistStore;
	/**
	 * Set at the end of initViews; reload does nothing until then, since the adapter and list do
	 * not exist yet.
	 */
	private boolean ready;
	private AppSettings prefs;

	@Override
	protected void initViews(View view) {
		playlistStore = new PlaylistTable(DatabaseManager.getDatabase(hostActivity));
		prefs = new AppSettings(hostActivity);
		// Runs before any load, so the first load already has the default entry to find.
		ensureDefaultPlaylist();
		playlists = new ArrayList<Playlist2>();
		adapter = new PlaylistAdapter2(hostActivity);
		listView = view.findViewById(R.id.listview2);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceivers();
		this.ready = true;
		reload();
	}

	private void ensureDefaultPlaylist() {
		if (!playlistStore.hasPlaylists()) {
			// Takes the current counter value as the id, then stores that value plus one. For
			// example, a counter at 3 gives this playlist id 3 and leaves 4 for the next one.
			Playlist2 playlist = new Playlist2(prefs.getNextPlaylistId(),
					"My playlist", "", 0);
			playlistStore.insertPlaylist(playlist);
			prefs.setNextPlaylistId(prefs.getNextPlaylistId() + 1);
		}
	}

	public void reload() {
		if (this.ready) {
			// Clears the adapter right away, so old rows disappear while the fetch runs.
			playlists = new ArrayList<Playlist2>();
			adapter.setPlaylists(playlists);
			// Repeated after each setPlaylists call so the height is recomputed for the rows
			// currently shown.
			AppUtils.updateListHeight(listView);
			// The task is not stored, so an earlier reload is not cancelled and whichever task
			// finishes last sets the list.
			new BackgroundTask(hostActivity) {
				@Override
				protected void doInBackground() {
					playlists = playlistStore.getAllPlaylists();
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					adapter.setPlaylists(playlists);
					AppUtils.updateListHeight(listView);
				}
			}.start();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.layout_my_music;
	}

	private void registerReceivers() {
		IntentFilter filterIntent = new IntentFilter();
		filterIntent.addAction("com.float.usd.action.it.refresh.history");
		filterIntent.addAction("com.float.usd.action.it.refesh.my.playlist");
		filterIntent.addAction("com.float.usd.action.it.reload.bookmark");
		filterIntent.addAction("com.float.usd.action.it.download.video.success");
		filterIntent.addAction("com.float.usd.action.it.remove.file.sus");

		AppUtils.registerAppReceiver(getActivity(), receiver, filterIntent);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the my-playlist action leads to a reload; the other matched actions are
			// received and ignored.
			if (action.equals("com.float.usd.action.it.refresh.history")) {

			} else if (action.equals("com.float.usd.action.it.refesh.my.playlist")) {
				reload();
			} else if (action.equals("com.float.usd.action.it.reload.bookmark")) {

			} else if (action
					.equals("com.float.usd.action.it.download.video.success")) {

			} else if (action.equals("com.float.usd.action.it.remove.file.sus")) {

			}

		}
	};

	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Checks the source view's id, so only clicks coming from listview2 open a playlist.
		switch (parent.getId()) {
		case R.id.listview2:
			openPlaylist(position);
			break;
		default:
			break;
		}
	}

	private void openPlaylist(int position) {
		// position is the row index; the playlist's stored id goes into the playlistId extra.
		int playlistId = adapter.getPlaylists().get(position).getPlaylistId();
		String playlistName = adapter.getPlaylists().get(position).getName();
		Intent intent = new Intent(hostActivity,
				VideoByPlaylistIdActivity.class);
		intent.putExtra("playlistId", playlistId);
		intent.putExtra("playlistName", playlistName);
		startActivity(intent);
	}

}
