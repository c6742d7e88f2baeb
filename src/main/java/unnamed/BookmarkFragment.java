/*
 * Shows the stored bookmarked videos in a vertical list whose rows respond to touch gestures, and
 * keeps the list current through broadcasts. initViews builds the adapter, the store and the
 * RecyclerView, attaches an ItemTouchHelper built around the adapter, registers the receiver and
 * then starts the first load. loadBookmarks reads the bookmarks in a BackgroundTask and gives them
 * to the adapter when the task completes. The receiver either reloads from the store or only
 * redraws the rows already shown, and it is registered on the host activity until onDestroy.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ProgressBar;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * Favorited videos
 * 
 */
public class BookmarkFragment extends BaseFragment {
	/** stores favorites */
	private FavoriteStore videoStore;
	/**
	 * Each load replaces this list; clicks read the adapter's list instead of this field.
	 */
	private ArrayList<VideoObject> videos;

	private RecyclerView recyclerView;
	private PlaylistVideoAdapter videoAdapter;

	/**
	 * A reload-bookmark broadcast queries the store again, while download-success and file-removal
	 * broadcasts only redraw the existing rows without reading the store.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.float.usd.action.it.reload.bookmark")) {
				loadBookmarks();
			} else if (action
					.equals("com.float.usd.action.it.download.video.success")) {
				videoAdapter.notifyDataSetChanged();
			} else if (action.equals("com.float.usd.action.it.remove.file.sus")) {
				videoAdapter.notifyDataSetChanged();
			}
		}
	};

	private ProgressBar progressBar;
	private ItemTouchHelper touchHelper;

	@Override
	protected void initViews(View view) {
		videoAdapter = new PlaylistVideoAdapter(hostActivity);
		videoStore = new FavoriteStore(hostActivity);
		videos = new ArrayList<VideoObject>();

		progressBar = view.findViewById(R.id.progressBar);

		recyclerView = view
				.findViewById(R.id.card_recycler_view);

		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				hostActivity);
		recyclerView.setLayoutManager(layoutManager);

		videoAdapter.setItemClickListener(new PlaylistVideoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Plays from the adapter's current list, so the position matches the row on
				// screen.
				AppUtils.playVideo(hostActivity, videoAdapter.getVideos(),
						position);
			}

		});

		recyclerView.setAdapter(videoAdapter);

		ItemTouchCallback callback = new ItemTouchCallback(videoAdapter);
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);

		registerReceivers();

		// Runs last because loadBookmarks needs the progress bar, the store and the adapter set up
		// above.
		refresh();
	}

	public void refresh() {
		loadBookmarks();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.recycleview_layout;
	}

	private void registerReceivers() {

		IntentFilter filterNewVideo = new IntentFilter();
		filterNewVideo.addAction("com.float.usd.action.it.reload.bookmark");
		filterNewVideo.addAction("com.float.usd.action.it.download.video.success");
		filterNewVideo.addAction("com.float.usd.action.it.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), refreshReceiver, filterNewVideo);
	}

	@Override
	public void onDestroy() {

		try {
			// unregisterReceiver throws if the receiver is not registered, so any failure is only
			// logged and super.onDestroy still runs.
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		super.onDestroy();
	}

	BackgroundTask loadTask;

	public void loadBookmarks() {
		// An earlier load is cancelled before a new one starts, so repeated reload broadcasts
		// leave only the latest task in loadTask.
		if (loadTask != null) {
			loadTask.cancel();
		}
		progressBar.setVisibility(View.VISIBLE);
		loadTask = new BackgroundTask(hostActivity) {
			@Override
			protected void doInBackground() {
				videos = videoStore.getBookmarks();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// The progress bar is hidden only here, when a load completes; -1 is the second
				// argument this fragment gives its adapter.
				videoAdapter.setVideos(videos, -1);
				progressBar.setVisibility(View.GONE);
			}
		};
		loadTask.start();
	}
}
