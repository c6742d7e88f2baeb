/*
 * Lists watched videos, read through the same store class used for bookmarks, in a vertical list
 * whose rows respond to touch gestures through an ItemTouchHelper. Each load runs in a
 * BackgroundTask and cancels any earlier one; a progress bar shows until the result reaches the
 * adapter. The receiver reloads on a refresh-history broadcast and only redraws rows on download
 * or removal broadcasts. It is registered on the host activity in initViews and removed in
 * onDestroy.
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
 * Displays watched videos.
 */
public class HistoryFragment extends BaseFragment {
	/** used to store watched videos */
	private FavoriteStore videoStore;
	/**
	 * Each load replaces this list; clicks read the adapter's list instead.
	 */
	private ArrayList<VideoObject> videos;
	private RecyclerView recyclerView;
	private PlaylistVideoAdapter historyAdapter;
	/** refreshes the list on broadcasts */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter also matches the reload-bookmark action, but no branch handles it, so
			// that broadcast leaves the list as it is.
			if (action.equals("com.float.usd.action.it.refresh.history")) {
				loadHistory();
			} else if (action
					.equals("com.float.usd.action.it.download.video.success")) {
				historyAdapter.notifyDataSetChanged();
			} else if (action.equals("com.float.usd.action.it.remove.file.sus")) {
				historyAdapter.notifyDataSetChanged();
			}
		}
	};
	BackgroundTask loadTask;
	private ProgressBar progressBar;
	/**
	 * attached to the RecyclerView to handle touch gestures on the items
	 */
	private ItemTouchHelper touchHelper;

	@Override
	protected void initViews(View view) {
		historyAdapter = new PlaylistVideoAdapter(hostActivity);
		videoStore = new FavoriteStore(hostActivity);
		videos = new ArrayList<VideoObject>();

		progressBar = view.findViewById(R.id.progressBar);

		recyclerView = view
				.findViewById(R.id.card_recycler_view);

		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				hostActivity);
		recyclerView.setLayoutManager(layoutManager);

		historyAdapter
				.setItemClickListener(new PlaylistVideoAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int position) {
						// Indexes into the adapter's own list, so the position matches the row
						// that was tapped.
						AppUtils.playVideo(hostActivity,
								historyAdapter.getVideos(), position);
					}
				});

		recyclerView.setAdapter(historyAdapter);

		ItemTouchCallback callback = new ItemTouchCallback(historyAdapter);
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);

		registerReceivers();

		// Runs last because loadHistory needs the progress bar, the store and the adapter created
		// above.
		refresh();
	}

	public void refresh() {
		loadHistory();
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
		filterNewVideo.addAction("com.float.usd.action.it.refresh.history");
		AppUtils.registerAppReceiver(getActivity(), refreshReceiver, filterNewVideo);
	}

	@Override
	public void onDestroy() {

		try {
			// Throws if the receiver was never registered; the failure is logged and
			// super.onDestroy still runs.
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		super.onDestroy();
	}

	public void loadHistory() {
		// Cancels any pending load, so loadTask always refers to the most recent request.
		if (loadTask != null) {
			loadTask.cancel();
		}
		progressBar.setVisibility(View.VISIBLE);
		loadTask = new BackgroundTask(hostActivity) {
			@Override
			protected void doInBackground() {
				// Reads history through the same FavoriteStore type that BookmarkFragment uses for
				// bookmarks.
				videos = videoStore.getHistory();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// -2 is the second argument this fragment gives its adapter; the progress bar is
				// hidden only when a load completes.
				historyAdapter.setVideos(videos, -2);
				progressBar.setVisibility(View.GONE);
			}
		};
		loadTask.start();
	}
}
