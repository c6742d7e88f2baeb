/*
 * The RELATED tab of the player screen: the videos related to the one playing. setVideo keeps the
 * video and loads its related list; before the view exists the video is only kept, and initViews
 * loads it. Scrolling near the end appends the next page behind a loading row. A tap plays the
 * related list from that row, which from the player screen makes it the playing list.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

public class RelatedFragment extends BaseFragment {
	private RecyclerView recyclerView;
	/**
	 * The list the adapter shows; the scroll listener adds the loading row to it.
	 */
	private ArrayList<VideoObject> videos;
	private DarkVideoListAdapter adapter;
	private YoutubeApi videoLoader;
	/** the video whose related videos are shown */
	private VideoObject video;
	BackgroundTask loadTask;
	private boolean isLoadingMore;
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;

	@Override
	protected void initViews(View view) {
		adapter = new DarkVideoListAdapter(hostActivity);
		videoLoader = new YoutubeApi(hostActivity);
		videos = new ArrayList<VideoObject>();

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

		adapter.setItemClickListener(new DarkVideoListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				AppUtils.playVideo(hostActivity, adapter.getVideos(), position);
			}
		});

		recyclerView.setAdapter(adapter);

		if (video != null) {
			loadVideos();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.video_fragment;
	}

	public void setVideo(VideoObject video) {
		this.video = video;
		// Without a view yet, initViews loads the kept video.
		if (adapter != null) {
			loadVideos();
		}
	}

	private void loadVideos() {
		// Only one load or paging task runs at a time.
		if (loadTask != null) {
			loadTask.cancel();
		}
		// No paging until the first page for this video is in.
		isLoadingMore = true;
		final String videoId = video.getVideoId();
		loadTask = new BackgroundTask(hostActivity) {
			ArrayList<VideoObject> results = new ArrayList<VideoObject>();

			@Override
			protected void doInBackground() {
				results = videoLoader.searchRelatedVideos(ApiKeys.getApiKey(hostActivity), videoId);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				videos = results;
				isLoadingMore = false;
				adapter.setVideos(videos);
			}
		};
		loadTask.start();
	}

	private void loadMoreVideos() {
		if (loadTask != null) {
			loadTask.cancel();
		}
		final String videoId = video.getVideoId();
		loadTask = new BackgroundTask(hostActivity) {
			ArrayList<VideoObject> results = new ArrayList<VideoObject>();

			@Override
			protected void doInBackground() {
				results = videoLoader.loadNextRelatedPage(videoId);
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
}
