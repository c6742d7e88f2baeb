/*
 * Builds a browse screen with three parts: an auto-scrolling banner pager filled from one
 * playlist, a horizontal video strip filled from another, and a vertical list of fixed channel
 * entries that each open a channel screen. initViews sets up all the views, sets viewCreated and
 * then starts both loads. Each load runs in its own BackgroundTask and fills its adapter when it
 * finishes. Banner auto-scroll runs on a Handler that reposts itself every 3 seconds; it starts
 * once banner data arrives or on resume, and stops on pause and on destroy. currentPage is shared
 * by the page-change listener and the scroll runnable.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.video.floatingtube2.FeaturePlaylistOfChannelActivity;
import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * Fragment to browse content by genre
 */
public class GenresFragment extends BaseFragment {
	private RecyclerView popularRecycler;
	private RecyclerView genreRecycler;
	/**
	 * loadPopular, loadRecent and startAutoScroll all do nothing while this is false, because the
	 * views they touch do not exist until initViews has run.
	 */
	private boolean viewCreated;
	private ViewPager bannerPager;
	private VideoPagerAdapter bannerAdapter;
	private HorizontalVideoAdapter popularAdapter;
	private GenreChannelAdapter genreAdapter;
	private YoutubeApi repository;
	/** playlist whose videos fill the horizontal list */
	private String popularPlaylistId = "PLrEnWoR732-BHrPp_Pm8_VleD68f9s14-";
	/**
	 * Holds the strip's videos; taps on the strip index into this list, which each load replaces.
	 */
	private ArrayList<VideoObject> popularVideos;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};
	BackgroundTask recentLoadTask;
	private ArrayList<VideoObject> recentVideos;
	/** playlist whose videos fill the banner */
	private String recentPlaylistId = "PLFPg_IUxqnZNnACUGsfn50DySIOVSkiKI";
	BackgroundTask popularLoadTask;
	/**
	 * Index of the banner page last shown, written both by the page-change listener and by the
	 * scroll runnable.
	 */
	private int currentPage = 0;

	@Override
	protected void initViews(View view) {
		repository = new YoutubeApi(hostActivity);
		popularAdapter = new HorizontalVideoAdapter(hostActivity);
		popularVideos = new ArrayList<VideoObject>();

		popularRecycler = view
				.findViewById(R.id.card_recycler_view);
		popularRecycler.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				hostActivity, LinearLayoutManager.HORIZONTAL, false);
		popularRecycler.setLayoutManager(layoutManager);
		popularRecycler.setScrollbarFadingEnabled(true);

		popularAdapter.setItemClickListener(new HorizontalVideoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Indexes into popularVideos, the same list loadPopular hands to the strip
				// adapter.
				AppUtils.playVideo(hostActivity, popularVideos, position);
			}
		});
		popularRecycler.setAdapter(popularAdapter);

		genreAdapter = new GenreChannelAdapter(hostActivity);
		genreAdapter.setChannels(buildGenres());

		genreRecycler = view
				.findViewById(R.id.card_recycler_view2);
		genreRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(hostActivity,
				LinearLayoutManager.VERTICAL, false);
		genreRecycler.setLayoutManager(layoutManager);

		genreAdapter
				.setOnChannelClickListener(new GenreChannelAdapter.OnChannelClickListener() {
					@Override
					public void onChannelClick(View v, int position) {
						// Looks the channel up by row in the adapter's list, which buildGenres
						// filled in a fixed order.
						openChannel(genreAdapter.getChannels().get(position));
					}
				});
		genreRecycler.setAdapter(genreAdapter);
		view.findViewById(R.id.txt_see_all).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// See-all opens a fixed channel from defaultChannel rather than any of the
						// genre rows.
						openChannel(defaultChannel());
					}
				});
		setupBanner(view);

		registerReceivers();
		// Set before the loads because loadPopular and loadRecent return without doing anything
		// while it is false.
		viewCreated = true;
		loadPopular();
		loadRecent();

	}

	private ChannelInfo defaultChannel() {
		return new ChannelInfo("Popular Right Now",
				"UCF0pVplsI8R5kcAqgtoRqoA");
	}

	protected void openChannel(ChannelInfo channelInfo) {
        // The channel's id and name travel as the channelId and channelName extras.
        Intent intent = new Intent(getActivity(),
                FeaturePlaylistOfChannelActivity.class);

        intent.putExtra("channelId",
                channelInfo.getId());
        intent.putExtra("channelName",
                channelInfo.getName());
        getActivity().startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.layout_genres;
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();

		AppUtils.registerAppReceiver(getActivity(), receiver, filter);
	}

	@Override
	public void onDestroy() {

		try {
			// Unregistering throws if the receiver is not registered, so failures are only logged;
			// auto-scroll is stopped so no scroll runnable stays queued after destroy.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		stopAutoScroll();
		super.onDestroy();
	}

	public void loadPopular() {
		if (viewCreated) {
			// A pending task is cancelled first, so only the newest request is kept in
			// popularLoadTask.
			if (popularLoadTask != null) {
				popularLoadTask.cancel();
			}
			popularVideos = new ArrayList<VideoObject>();
			popularLoadTask = new BackgroundTask(hostActivity) {
				@Override
				protected void doInBackground() {
					// The fetched list replaces the field, and onPostExecute then passes that same
					// list to the strip adapter; the API key is fetched again on each load.
					popularVideos = repository.getPlaylistVideos(
							popularPlaylistId, ApiKeys.getApiKey(hostActivity));
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					popularAdapter.setVideos(popularVideos);
				}
			};
			popularLoadTask.start();
		}
	}

	private void setupBanner(View view) {
		bannerPager = view.findViewById(R.id.viewpager);
		// Sizes the pager from the screen width before any data is attached.
		updateBannerHeight();
		bannerAdapter = new VideoPagerAdapter(hostActivity);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int pos) {
				currentPage = pos;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
		bannerAdapter.setItemClickListener(new VideoPagerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Indexes into recentVideos, the list that loadRecent gave to the banner adapter.
				AppUtils.playVideo(hostActivity, recentVideos, position);
			}
		});
	}

	private void updateBannerHeight() {
		// New params replace any set by the layout file, giving full width and the height computed
		// by bannerHeight.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.height = bannerHeight();
		bannerPager.setLayoutParams(layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the banner height because the screen width changes with orientation.
		updateBannerHeight();
	}

	public void loadRecent() {
		if (viewCreated) {
			if (recentLoadTask != null) {
				recentLoadTask.cancel();
			}
			recentVideos = new ArrayList<VideoObject>();
			recentLoadTask = new BackgroundTask(hostActivity) {
				@Override
				protected void doInBackground() {
					recentVideos = repository.getLargePlaylistVideos(
							recentPlaylistId, ApiKeys.getApiKey(hostActivity));
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					bannerAdapter.setVideos(recentVideos);
					// Auto-scroll starts only when at least one page exists and the fragment is
					// resumed (else onResume starts it); startAutoScroll checks the count again and
					// also skips if a scroll chain is already running.
					if (recentVideos.size() > 0 && isResumed()) {
						startAutoScroll();
					}
				}
			};
			recentLoadTask.start();
		}
	}

	/**
	 * calculate the height for the banner based on the screen width.
	 * 
	 * @return the height of the banner
	 */
	private int bannerHeight() {
		int screenWidth = AppUtils.getScreenWidth(hostActivity);
		// Keeps a 16:9 ratio, multiplying before dividing so the integer result is not truncated
		// early. For example, a 1080-pixel-wide screen gives 1080 * 1080 / 1920 = 607.
		return screenWidth * 1080 / 1920;
	}

	/**
	 * @return a genre list . They are actually YouTube channels but the titles
	 *         are a hash tag
	 */
	private ArrayList<ChannelInfo> buildGenres() {
		// The row order here is the order the channel click listener indexes into.
		ArrayList<ChannelInfo> list = new ArrayList<ChannelInfo>();
		list.add(new ChannelInfo("#Music", "UC-9-kyTW8ZkZNDHQJ6FgpwQ"));
		list.add(new ChannelInfo("#Sports", "UCEgdi0XIXXZ-qJOFPf4JSKw"));
		list.add(new ChannelInfo("#Gaming", "UCOpNcN46UbXVtpKMrmU4Abg"));
		list.add(new ChannelInfo("#News", "UCYfdidRxbB8Qhf0Nx7ioOYw"));
		list.add(new ChannelInfo("#Live", "UC4R8DWoMoI7CAwX8_LjQHig"));
		list.add(new ChannelInfo("#360 Video", "UCzuqhhs6NWbgTzMuM09WKDQ"));
		return list;
	}

	/**
	 * Runs the scroll runnables; a Handler built this way is bound to the looper of the thread
	 * that creates the fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * Prevents a second runnable chain from being scheduled; startAutoScroll and stopAutoScroll
	 * flip it.
	 */
	private boolean autoScrolling = false;

	private void scheduleAutoScroll() {
		handler.postDelayed(new Runnable() {
			public void run() {
				// wrap around after the last page
				if (currentPage >= bannerAdapter.getCount() - 1) {
					currentPage = 0;
				} else {
					currentPage++;
				}
				bannerPager.setCurrentItem(currentPage, true);
				// The runnable reposts itself, so the chain repeats every 3000 ms until
				// stopAutoScroll clears the handler.
				scheduleAutoScroll();
			}
		}, 3000);
	}

	private void startAutoScroll() {
		// All three conditions must hold: no chain running, views built, and at least one banner
		// page. So an onResume call made before data arrives does nothing, and loadRecent starts
		// the chain later.
		if (!autoScrolling && viewCreated && bannerAdapter.getCount() > 0) {
			autoScrolling = true;
			scheduleAutoScroll();
		}
	}

	private void stopAutoScroll() {
		if (autoScrolling) {
			// Passing null removes every pending runnable and message on this handler, which in
			// this class only ever posts the scroll runnable.
			handler.removeCallbacksAndMessages(null);
			autoScrolling = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopAutoScroll();
	}
}
