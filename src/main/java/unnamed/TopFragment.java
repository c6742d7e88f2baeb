/*
 * The Popular tab: the videos of the drawer's category in a vertical list. loadCategory keeps the
 * category key and reloads; before the view exists the key is only kept, and initViews loads it.
 * Scrolling near the end appends the next page behind a loading row. A tap plays the list from
 * that row. Download and removal broadcasts only redraw the rows.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

public class TopFragment extends BaseFragment {
	private RecyclerView recyclerView;
	/**
	 * The list the adapter shows; the scroll listener adds the loading row to it.
	 */
	private ArrayList<VideoObject> videos;
	private VideoListAdapter2 adapter;
	private YoutubeApi videoLoader;
	private ProgressBar progressBar;
	/** the category key of the drawer; "0" is no category */
	private String categoryId = "0";
	BackgroundTask loadTask;
	private boolean isLoadingMore;
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;

	/** redraws the rows when a video's cached file comes or goes */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.float.usd.action.it.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("com.float.usd.action.it.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void initViews(View view) {
		adapter = new VideoListAdapter2(hostActivity);
		videoLoader = new YoutubeApi(hostActivity);
		videos = new ArrayList<VideoObject>();

		progressBar = view.findViewById(R.id.progressBar);

		recyclerView = (RecyclerView) view
				.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(
				hostActivity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = layoutManager.getItemCount();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// Pages only while the loader reports more results than the rows shown.
				if (!isLoadingMore && videoLoader.getTotalResults() > totalItemCount
						&& totalItemCount <= (lastVisibleItem + visibleThreshold)) {
					// The null entry is the loading row; loadMoreVideos removes it when the page
					// arrives.
					videos.add(null);
					adapter.notifyItemInserted(videos.size() - 1);
					isLoadingMore = true;
					loadMoreVideos();
				}
			}
		});

		adapter.setItemClickListener(new VideoListAdapter2.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				AppUtils.playVideo(hostActivity, adapter.getVideos(), position);
			}
		});

		recyclerView.setAdapter(adapter);

		registerReceivers();

		// Runs last because loadVideos needs the progress bar, the loader and the adapter set up
		// above.
		loadVideos();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.recycleview_layout;
	}

	public void loadCategory(String key) {
		categoryId = key;
		// Without a view yet, initViews loads the kept key.
		if (adapter != null) {
			loadVideos();
		}
	}

	private void loadVideos() {
		// Only one load or paging task runs at a time.
		if (loadTask != null) {
			loadTask.cancel();
		}
		// No paging until the first page of this category is in.
		isLoadingMore = true;
		progressBar.setVisibility(View.VISIBLE);
		final String key = categoryId;
		loadTask = new BackgroundTask(hostActivity) {
			ArrayList<VideoObject> results = new ArrayList<VideoObject>();

			@Override
			protected void doInBackground() {
				results = videoLoader.searchVideosByCategory(key);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				videos = results;
				isLoadingMore = false;
				progressBar.setVisibility(View.GONE);
				adapter.setVideos(videos);
			}
		};
		loadTask.start();
	}

	private void loadMoreVideos() {
		if (loadTask != null) {
			loadTask.cancel();
		}
		final String key = categoryId;
		loadTask = new BackgroundTask(hostActivity) {
			ArrayList<VideoObject> results = new ArrayList<VideoObject>();

			@Override
			protected void doInBackground() {
				results = videoLoader.loadNextCategoryPage(key);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				isLoadingMore = false;
				// Drops the loading row before appending the page.
				videos.remove(videos.size() - 1);
				adapter.notifyItemRemoved(videos.size());
				adapter.addVideos(results);
			}
		};
		loadTask.start();
	}

	private void registerReceivers() {

		IntentFilter filterNewVideo = new IntentFilter();
		filterNewVideo.addAction("com.float.usd.action.it.download.video.success");
		filterNewVideo.addAction("com.float.usd.action.it.remove.file.sus");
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
}
