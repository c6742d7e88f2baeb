/*
 * Shows a list of videos passed in through setVideos and marks one as selected; it loads nothing
 * itself. Tapping a row does not play anything here; the row's position is broadcast to whatever
 * receiver listens for it. Callers drive the list through setVideos, selectVideo and
 * scrollToVideo, which look videos up by id through the adapter. Bookmark, download and removal
 * broadcasts only redraw the rows.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

public class VideoListFragment extends BaseFragment {
	private RecyclerView recyclerView;
	/**
	 * Holds the last list passed to setVideos, which is handed to the adapter as is.
	 */
	private ArrayList<VideoObject> videos;
	/**
	 * adapter used to show the videos to the user in a list and mark the
	 * selected one
	 */
	private DarkVideoListAdapter adapter;
	/** refreshes the list on broadcasts */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.float.usd.action.it.reload.bookmark")) {
				adapter.notifyDataSetChanged();
			} else if (action
					.equals("com.float.usd.action.it.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("com.float.usd.action.it.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void initViews(View view) {
		adapter = new DarkVideoListAdapter(hostActivity);
		videos = new ArrayList<VideoObject>();

		recyclerView = view
				.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				hostActivity);
		recyclerView.setLayoutManager(layoutManager);
		adapter.setItemClickListener(new DarkVideoListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// The tapped position is sent in the videoPosition extra of a play-this-position
				// broadcast from the host activity.
				Intent intent = new Intent("com.float.usd.action.it.play.this.position");
				intent.putExtra("videoPosition", position);
				hostActivity.sendBroadcast(intent);
			}
		});
		recyclerView.setAdapter(adapter);
		// There is no initial load; the list stays empty until setVideos is called.
		registerReceivers();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.video_fragment;
	}

	private void registerReceivers() {

		IntentFilter filterNewVideo = new IntentFilter();
		filterNewVideo.addAction("com.float.usd.action.it.reload.bookmark");
		filterNewVideo.addAction("com.float.usd.action.it.download.video.success");
		filterNewVideo.addAction("com.float.usd.action.it.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, filterNewVideo);
	}

	@Override
	public void onDestroy() {
		try {
			// Throws if the receiver is not registered; the failure is logged and super.onDestroy
			// still runs.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		super.onDestroy();
	}

	public void setVideos(ArrayList<VideoObject> videos) {
		this.videos = videos;
		adapter.setVideos(this.videos);
	}

	public int findPosition(String videoId) {
		return this.adapter.findPosition(videoId);
	}

	public void selectVideo(VideoObject video) {
		// Marks the row for the video's id and then scrolls to it; both steps look up the position
		// through the adapter.
		adapter.setSelected(findPosition(video.getVideoId()));
		scrollToVideo(video.getVideoId());
	}

	public void scrollToVideo(final String videoId) {
        // Posted to run later on the view's thread, so the position is looked up when the runnable
        // runs, after any adapter change made just before this call.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(findPosition(videoId));
            }
        });
	}

	public VideoObject getVideo(int position) {
		// Reads from the adapter's list, so position must be a valid index into it or the get call
		// throws.
		return adapter.getVideos().get(position);
	}

}
