/*
 * Wraps the YouTube Data API client for video searches, playlist listings and channel playlists,
 * and fetches stream URLs for a single video. Each first-page method builds a request and stores
 * it in searchList, playlistsList or playlistItemsList, along with nextPageToken and totalResults.
 * It maps the items to VideoObject or PlaylistInfo carrying little more than ids, then hands them
 * to fetchVideoDetails or fetchPlaylistDetails, which fill in the rest with one batched call. The
 * loadNext...Page methods reuse the stored request and the single shared cursor, so they must
 * follow the matching first-page call on the same instance. Most failures are printed and an empty
 * or partial list is returned.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelSection;
import com.google.api.services.youtube.model.ChannelSectionListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.video.floatingtube2.object.VideoObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YoutubeApi {

	/**
	 * Shared by every instance through the static client built in initYouTube.
	 */
	private static final HttpTransport httpTransport = new NetHttpTransport();
	private static final JsonFactory jsonFactory = new JacksonFactory();

	/**
	 * Static and built at most once by initYouTube, so every YoutubeApi instance sends its
	 * requests through the same client.
	 */
	private static YouTube youtube;
	/**
	 * The last search request of this instance, which its next-page loaders page through.
	 */
	private YouTube.Search.List searchList;
	/**
	 * Request from the last searchChannelPlaylists call, which loadNextChannelPlaylistPage pages
	 * through.
	 */
	private YouTube.Playlists.List playlistsList;
	/**
	 * Set by both getPlaylistVideos (20 per page) and getLargePlaylistVideos (48 per page), so the
	 * page size of loadNextPlaylistPage follows whichever of the two ran last.
	 */
	private YouTube.PlaylistItems.List playlistItemsList;

	/**
	 * One cursor shared by every listing kind: each first-page or next-page call overwrites it
	 * with what its response returned, so starting another listing moves the cursor away from the
	 * earlier one.
	 */
	private String nextPageToken = "";
	/**
	 * Search methods reset this to 0 before their request, so a failed search reports 0; the
	 * search next-page loaders leave it unchanged, while loadNextChannelPlaylistPage updates it.
	 */
	private int totalResults = 0;
	/**
	 * Written through setResultCount by searchVideos, loadNextSearchPage, searchRelatedVideos and
	 * loadNextRelatedPage; the playlist and category methods leave it unchanged.
	 */
	public int resultCount = 0;

	public final long defaultMaxResults = 25;
	private String lastQuery = "";
	String lastVideoId = "";
	public Context context;

	public int getTotalResults() {
		return totalResults;
	}

	public void setResultCount(int count) {
		resultCount = count;
	}

	/**
	 * The context is kept for AppSettings and ApiKeys lookups in later calls.
	 */
	public YoutubeApi(Context context) {
		this.context = context;
		initYouTube();
	}

	/**
	 * The request initializer adds nothing, so each request carries only the key set on it;
	 * requests go to ApiConfig.BASE_URL rather than the library's default root.
	 */
	private static void initYouTube() {
		if (youtube == null) {
			youtube = new YouTube.Builder(httpTransport, jsonFactory,
					new HttpRequestInitializer() {

						@Override
						public void initialize(HttpRequest request)
								throws IOException {
							
						}
					}).setApplicationName("MusicTube").setRootUrl(ApiConfig.BASE_URL).build();
		}
	}

	/**
	 * sortOrder 0, 1 and 2 select relevance, date and view-count ordering; any other value leaves
	 * the order unset, so the API's own default applies.
	 */
	public ArrayList<VideoObject> searchVideos(String queryVideo, String key,
			int sortOrder) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();

		// Reset before the request so that a failure anywhere below leaves totalResults at 0.
		totalResults = 0;
		initYouTube();
		AppSettings settings = new AppSettings(context);
		try {
			searchList = youtube.search().list("id,snippet");
			searchList.setQ(queryVideo);
			searchList.setKey(key);

			switch (sortOrder) {
			case 0:
				searchList.setOrder("relevance");
				break;

			case 1:
				searchList.setOrder("date");
				break;

			case 2:
				searchList.setOrder("viewCount");
				break;

			default:
				break;
			}

			searchList.setType("video");

			// When the music-only setting is on, results are limited to the category id given
			// here.
			if (settings.isMusicOnly()) {
				searchList.setVideoCategoryId("10");
			}

			// The field mask trims the response to the page info, the cursor and item ids and
			// snippets, which is all the loop below reads.
			searchList
					.setFields("pageInfo,nextPageToken,items(id,snippet)");
			searchList.setMaxResults(20L);
			SearchListResponse searchResponse = searchList.execute();

			// Stored so that loadNextSearchPage can request the following page with the same
			// searchList.
			nextPageToken = searchResponse.getNextPageToken();
			totalResults = searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult video : searchResultList) {
					ResourceId rId = video.getId();
					// Only items of kind youtube#video become VideoObjects; the title set here is
					// replaced when fetchVideoDetails rebuilds each entry.
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(video.getSnippet().getTitle());
						searchResults.add(res);
					}
				}
			}
			// The list is replaced by the details answer, so order and membership follow
			// videos.list: an id it does not return drops out of the result.
			searchResults = fetchVideoDetails(searchResults);
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Runs after the catch blocks too, so resultCount matches the returned list even when it
		// is empty after a failure.
		setResultCount(searchResults.size());
		return searchResults;
	}

	/**
	 * Pages whichever request searchVideos, searchRelatedVideos or searchVideosByCategory stored
	 * last; searchList is used before the try, so one of them must have run first on this
	 * instance. Only IOException is caught here.
	 */
	public ArrayList<VideoObject> loadNextSearchPage(String key) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();
		searchList.setPageToken(nextPageToken);

		try {
			SearchListResponse searchResponse = searchList.execute();

			nextPageToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult video : searchResultList) {
					ResourceId rId = video.getId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(video.getSnippet().getTitle());
						searchResults.add(res);
					}
				}
			}
			searchResults = fetchVideoDetails(searchResults);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setResultCount(searchResults.size());
		return searchResults;
	}

	/**
	 * Playlist items give only video ids here; titles and the other fields come from
	 * fetchVideoDetails, which runs only when the response has an item list. resultCount is not
	 * updated.
	 */
	public ArrayList<VideoObject> getPlaylistVideos(String playlistId, String key) {
		initYouTube();
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();

		try {
			// Replaces playlistItemsList, so loadNextPlaylistPage continues this playlist 20 items
			// at a time.
			playlistItemsList = youtube.playlistItems().list("snippet");
			playlistItemsList.setKey(key);
			playlistItemsList.setPlaylistId(playlistId);
			playlistItemsList
					.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsList.setMaxResults(20L);
			PlaylistItemListResponse playlistItemResponse = playlistItemsList
					.execute();

			nextPageToken = playlistItemResponse.getNextPageToken();
			totalResults = playlistItemResponse.getPageInfo()
					.getTotalResults();
			List<PlaylistItem> playlistItemList = playlistItemResponse
					.getItems();

			if (playlistItemList != null) {
				for (PlaylistItem playlistItem : playlistItemList) {
					ResourceId rId = playlistItem.getSnippet().getResourceId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();
						res.setVideoId(rId.getVideoId());
						searchResults.add(res);
					}
				}
				searchResults = fetchVideoDetails(searchResults);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * The same as getPlaylistVideos but with 48 items per page.
	 */
	public ArrayList<VideoObject> getLargePlaylistVideos(String playlistId, String key) {
		initYouTube();
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();

		try {
			// Replaces playlistItemsList, so loadNextPlaylistPage continues this playlist 48 items
			// at a time.
			playlistItemsList = youtube.playlistItems().list("snippet");
			playlistItemsList.setKey(key);
			playlistItemsList.setPlaylistId(playlistId);
			playlistItemsList
					.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsList.setMaxResults(48L);
			PlaylistItemListResponse playlistItemResponse = playlistItemsList
					.execute();

			nextPageToken = playlistItemResponse.getNextPageToken();
			totalResults = playlistItemResponse.getPageInfo()
					.getTotalResults();
			List<PlaylistItem> playlistItemList = playlistItemResponse
					.getItems();

			if (playlistItemList != null) {
				for (PlaylistItem playlistItem : playlistItemList) {
					ResourceId rId = playlistItem.getSnippet().getResourceId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();
						res.setVideoId(rId.getVideoId());
						searchResults.add(res);
					}
				}
				searchResults = fetchVideoDetails(searchResults);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Continues the playlist last opened by getPlaylistVideos or getLargePlaylistVideos; the
	 * page-token call sits inside the try, so without a prior call the exception is caught and an
	 * empty list is returned.
	 */
	public ArrayList<VideoObject> loadNextPlaylistPage(String key) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();
		try {
			playlistItemsList.setPageToken(nextPageToken);
			PlaylistItemListResponse playlistItemResponse = playlistItemsList
					.execute();
			nextPageToken = playlistItemResponse.getNextPageToken();

			List<PlaylistItem> playlistItemList = playlistItemResponse
					.getItems();

			if (playlistItemList != null) {
				for (PlaylistItem playlistItem : playlistItemList) {
					ResourceId rId = playlistItem.getSnippet().getResourceId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(playlistItem.getSnippet().getTitle());
						searchResults.add(res);
					}
				}
				searchResults = fetchVideoDetails(searchResults);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Builds a new VideoObject from each item the videos.list call returns. It keys the call with
	 * ApiKeys.getApiKey(context), not with a caller's key. Each field is filled in its own try, so
	 * a missing part of the answer leaves only that field unset.
	 */
	public ArrayList<VideoObject> fetchVideoDetails(
			ArrayList<VideoObject> videosList) {

		ArrayList<VideoObject> filledVideosList = new ArrayList<VideoObject>();
		try {
			initYouTube();

			YouTube.Videos.List videoRequest = youtube
					.videos().list("id,snippet,statistics,contentDetails");

			videoRequest.setKey(ApiKeys.getApiKey(context));

			String listQueries = "";

			// Joins every id with a trailing comma, for example "a,b,". The request asks for up to
			// 50 results, the most ids one call takes, so a 48-item playlist page comes back whole.
			for (int i = 0; i < videosList.size(); i++) {
				listQueries += videosList.get(i).getVideoId() + ",";
			}

			videoRequest.setId(listQueries);
			videoRequest.setFields("items(id,snippet,statistics,contentDetails)");
			// Call the YouTube Data API's youtube.videos.list method to
			// retrieve the resources that represent the specified videos.
			videoRequest.setMaxResults(50L);
			VideoListResponse listResponse = videoRequest.execute();

			List<Video> videoList = listResponse.getItems();

			if (videoList != null && videoList.size() > 0) {
				for (int i = 0; i < videoList.size(); i++) {
					Video video = videoList.get(i);

					VideoObject finalVideo = new VideoObject();

					try {
						finalVideo.setVideoId(video.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						finalVideo.setAuthor(video.getSnippet().getChannelTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						finalVideo.setTitle(video.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						finalVideo.setThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Prefers the maxres thumbnail and falls back to the medium one when maxres is
					// absent; if that fails too, the field is left unset.
					try {
						finalVideo.setMaxResThumbnailUrl(video.getSnippet().getThumbnails()
								.getMaxres().getUrl().toString());
					} catch (Exception e) {
						try {
							finalVideo.setMaxResThumbnailUrl(video.getSnippet().getThumbnails().getMedium().getUrl().toString());
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					try {
						// Durations arrive as ISO 8601 strings such as "PT4M13S" and are converted
						// by parseDuration.
						finalVideo.setDuration(parseDuration(video.getContentDetails()
								.getDuration()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs after the duration step, so a live broadcast ends with duration -1
					// whatever was parsed above.
					try {
						if (video.getSnippet().getLiveBroadcastContent()
								.equals("live")) {
							finalVideo.setDuration(-1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						finalVideo.setViewCount(video.getStatistics().getViewCount()
								.longValue());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						finalVideo.setDate(video.getSnippet().getPublishedAt()
								.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// Marks the entry as downloaded, with its file path, when a cached copy
						// exists on external storage.
						checkLocalVideo(finalVideo);
					} catch (Exception e) {
						e.printStackTrace();
					}

					filledVideosList.add(finalVideo);
				}
			}

			return filledVideosList;

		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: "
					+ e.getDetails().getCode() + " : "
					+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : "
					+ e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return filledVideosList;
	}

	/**
	 * Fills in item counts and thumbnails for playlists with one playlists.list call. It builds
	 * fresh PlaylistInfo objects, so it sets the published date again from the answer.
	 * The medium thumbnail falls back to the default one. If that fallback throws as well, the
	 * call ends and returns what it has so far.
	 */
	private ArrayList<PlaylistInfo> fetchPlaylistDetails(
			ArrayList<PlaylistInfo> playlistInfos, String key) {

		// Ids are joined with a trailing comma, as in fetchVideoDetails, and sent as one
		// playlists.list call keyed with the key passed in.
		ArrayList<PlaylistInfo> filledPlaylistsInfoList = new ArrayList<PlaylistInfo>();
		try {
			initYouTube();

			YouTube.Playlists.List playlistsRequest = youtube
					.playlists().list("id,snippet,contentDetails");

			playlistsRequest.setKey(key);

			String listQueries = "";

			for (int i = 0; i < playlistInfos.size(); i++) {
				listQueries += playlistInfos.get(i).getId() + ",";
			}

			playlistsRequest.setId(listQueries);
			playlistsRequest.setFields("items(id,snippet,contentDetails)");
			// Call the YouTube Data API's youtube.playlists.list method to
			// retrieve the resources that represent the specified playlists.

			PlaylistListResponse listResponse = playlistsRequest.execute();

			List<Playlist> playlists = listResponse.getItems();

			if (playlists != null && playlists.size() > 0) {
				for (int i = 0; i < playlists.size(); i++) {
					Playlist playlist = playlists.get(i);

					PlaylistInfo playlistInfo = new PlaylistInfo();

					try {
						playlistInfo.setId(playlist.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						playlistInfo.setChannelTitle(playlist.getSnippet().getChannelTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// The item count is turned into an int by parsing its string form.
						playlistInfo.setItemCount(Integer.parseInt(playlist.getContentDetails()
								.getItemCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						playlistInfo.setTitle(playlist.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						playlistInfo.setPublishedDate(formatPublishedDate(playlist.getSnippet()
								.getPublishedAt().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						playlistInfo.setThumbnailUrl(playlist.getSnippet().getThumbnails().getMedium()
								.getUrl());
					} catch (Exception e) {
						playlistInfo.setThumbnailUrl(playlist.getSnippet().getThumbnails()
								.getDefault().getUrl());
						e.printStackTrace();
					}

					filledPlaylistsInfoList.add(playlistInfo);
				}
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: "
					+ e.getDetails().getCode() + " : "
					+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : "
					+ e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return filledPlaylistsInfoList;
	}

	/**
	 * Lists the playlists of channel channelId. Entries with an empty title, or a
	 * thumbnail URL containing "no_thumbnail", are skipped before the details are fetched.
	 */
	public ArrayList<PlaylistInfo> searchChannelPlaylists(String channelId, String key) {
		// Uses the static client without calling initYouTube, relying on the constructor having
		// built it. A playlist without a medium thumbnail throws inside the loop; the outer catch
		// then returns the entries gathered so far without their details.
		ArrayList<PlaylistInfo> searchResults = new ArrayList<PlaylistInfo>();
		try {
			playlistsList = youtube.playlists().list("snippet");
			playlistsList.setKey(key);
			playlistsList.setChannelId(channelId);
			// Replaces playlistsList and the shared cursor, so loadNextChannelPlaylistPage
			// continues this channel's listing.
			playlistsList.setFields("pageInfo,nextPageToken,items(id,snippet)");
			playlistsList.setMaxResults(20L);
			PlaylistListResponse playlistResponse = playlistsList.execute();

			nextPageToken = playlistResponse.getNextPageToken();
			totalResults = playlistResponse.getPageInfo()
					.getTotalResults();
			List<Playlist> playlistList = playlistResponse.getItems();

			if (playlistList != null) {
				for (Playlist playlist : playlistList) {
					String playlistId = playlist.getId();
					String title = playlist.getSnippet().getTitle();
					String thumbnail = playlist.getSnippet().getThumbnails()
							.getMedium().getUrl();
					PlaylistInfo info = new PlaylistInfo();
					info.setThumbnailUrl(thumbnail);
					info.setTitle(title);
					info.setId(playlistId);
					
					info.setChannelTitle(playlist.getSnippet().getChannelTitle());
					info.setPublishedDate(formatPublishedDate(playlist.getSnippet()
							.getPublishedAt().toString()));
					// The filter runs after the entry is built, so skipped playlists never reach
					// fetchPlaylistDetails.
					if (TextUtils.isEmpty(title) || thumbnail.contains("no_thumbnail")) {
						continue;
					}
					searchResults.add(info);
				}
				searchResults = fetchPlaylistDetails(searchResults, key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Follows the cursor set by searchChannelPlaylists. The details lookup here is keyed with
	 * the key passed in.
	 */
	public ArrayList<PlaylistInfo> loadNextChannelPlaylistPage(String key) {
		// Needs a prior searchChannelPlaylists on this instance; because setPageToken is inside
		// the try, a missing request is caught and an empty list is returned. It also refreshes
		// totalResults from the page info.
		ArrayList<PlaylistInfo> searchResults = new ArrayList<PlaylistInfo>();
		try {
			playlistsList.setPageToken(nextPageToken);
			PlaylistListResponse playlistResponse = playlistsList.execute();
			nextPageToken = playlistResponse.getNextPageToken();
			totalResults = playlistResponse.getPageInfo()
					.getTotalResults();
			List<Playlist> playlistList = playlistResponse.getItems();

			if (playlistList != null) {
				for (Playlist playlist : playlistList) {
					String playlistId = playlist.getId();
					String title = playlist.getSnippet().getTitle();
					String thumbnail = playlist.getSnippet().getThumbnails()
							.getMedium().getUrl();
					PlaylistInfo info = new PlaylistInfo();
					info.setThumbnailUrl(thumbnail);
					info.setTitle(title);
					info.setId(playlistId);
					info.setChannelTitle(playlist.getSnippet().getChannelTitle());
					info.setPublishedDate(formatPublishedDate(playlist.getSnippet()
							.getPublishedAt().toString()));
					if (TextUtils.isEmpty(title)|| thumbnail.contains("no_thumbnail") ) {
						continue;
					}
					searchResults.add(info);
				}
				searchResults = fetchPlaylistDetails(searchResults, key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Rebuilds an ISO 8601 duration as a colon string and passes it to DurationFormatter.parse.
	 * Hours are read between T and H, minutes after H (or T) up to M, and seconds after M, H or T
	 * up to S. Single digits are zero-padded and a missing minutes or seconds part becomes "00".
	 * For example "PT4M13S" gives "04:13", and "PT1H5S" gives "01:00:05".
	 */
	public static int parseDuration(String inputDuration) {
		boolean containsHours = false;
		boolean containsMinutes = false;
		boolean containsSeconds = false;
		String finalDuration = "";
		containsHours = inputDuration.contains("H") ? true : false;
		containsMinutes = inputDuration.contains("M") ? true : false;
		containsSeconds = inputDuration.contains("S") ? true : false;

		// With no H the string has no hours field, so the result has the form mm:ss rather than
		// hh:mm:ss.
		if (containsHours) {
			String hours = inputDuration.substring(
					inputDuration.indexOf("T") + 1,
					inputDuration.indexOf("H"));
			if (hours.length() == 1) {
				hours = "0" + hours;
			}
			finalDuration = hours + ":";
		}

		if (containsMinutes) {
			String minutes;
			if (containsHours) {
				minutes = inputDuration.substring(
						inputDuration.indexOf("H") + 1,
						inputDuration.indexOf("M"));
			} else {
				minutes = inputDuration.substring(
						inputDuration.indexOf("T") + 1,
						inputDuration.indexOf("M"));
			}

			if (minutes.length() == 1) {
				minutes = "0" + minutes;
			}
			finalDuration = finalDuration + minutes + ":";
		} else {
			finalDuration = finalDuration + "00:";
		}

		if (containsSeconds) {
			String seconds;
			if (containsHours) {
				if (containsMinutes) {
					seconds = inputDuration.substring(
							inputDuration.indexOf("M") + 1,
							inputDuration.indexOf("S"));
				} else {
					seconds = inputDuration.substring(
							inputDuration.indexOf("H") + 1,
							inputDuration.indexOf("S"));
				}
			} else if (containsMinutes) {
				seconds = inputDuration.substring(
						inputDuration.indexOf("M") + 1,
						inputDuration.indexOf("S"));
			} else {
				seconds = inputDuration.substring(
						inputDuration.indexOf("T") + 1,
						inputDuration.indexOf("S"));
			}
			if (seconds.length() == 1) {
				seconds = "0" + seconds;
			}
			finalDuration = finalDuration + seconds;
		} else {
			finalDuration = finalDuration + "00";
		}

		return DurationFormatter.parse(finalDuration);
	}

	/**
	 * Formats publishedDate to proper date format
	 * 
	 * @return formatted date
	 */
	@SuppressLint("SimpleDateFormat")
	private static final String formatPublishedDate(String date) {
		// Returns "Unkown" for empty input or input of four characters or fewer. Otherwise it
		// parses the first ten characters with curFormater and writes them back with postFormater,
		// returning "" if parsing fails. Input of five to nine characters makes substring throw
		// outside the try; the callers' own try blocks catch it.
		String finalDate = "";
		if (TextUtils.isEmpty(date) || date.length() <= 4) {
			return "Unkown";
		}
		date = date.substring(0, 10);
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-mm-dd");
		SimpleDateFormat postFormater = new SimpleDateFormat("mm-dd-yyyy");
		try {
			Date dateObj = curFormater.parse(date);
			finalDate = postFormater.format(dateObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return finalDate;
	}

	/**
	 * Gets stream URLs from a page fetch followed by a form post. The first page comes from a URL
	 * built from an encoded format string and videoId. If that page lacks keyword, the page at
	 * settings.getVideoPageUrl() plus videoId is used with ApiConfig.fallbackStreamServiceUrl
	 * instead. If neither page contains keyword, an empty list is returned.
	 */
	public static List<StreamInfo> getVideoStreams(Context context,
			String videoId, String keyword) {

		AppSettings settings = new AppSettings(context);
		List<StreamInfo> streams = new ArrayList<StreamInfo>();
		try {
			String data = HttpHelper
					.get(String
							.format(AppUtils
									.decode("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"),
									videoId));
			
			if (data.contains(keyword)) {
				// Cuts from keyword.length() + 4 characters past the keyword's start, then up to
				// the first quote-comma pair. For example, with keyword abc and text abc": "v1",x
				// the four skipped characters are ": " and the remaining text is v1.
				data = data.substring(data.indexOf(keyword)
						+ keyword.length() + 4);
				if (data.indexOf("\",") > 0) {
					data = data.substring(0, data.indexOf("\","));
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", data));
				data = HttpHelper.post(ApiConfig.streamServiceUrl,
						params);
				
			} else {
				data = HttpHelper
						.get(settings.getVideoPageUrl()
								+ videoId);
				if (!data.contains(keyword)) {
					return streams;
				}
				data = data.substring(data.indexOf(keyword) + keyword.length()
						+ 4);
				if (data.indexOf("\",") > 0) {
					data = data.substring(0, data.indexOf("\","));
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", data));
				data = HttpHelper.post(ApiConfig.fallbackStreamServiceUrl,
						params);
			}

			// The service answer is read as JSON with "hd" and "sd" strings; a missing key throws
			// before anything is added, so the caught exception leaves the list empty.
			if (!TextUtils.isEmpty(data)) {

				JSONObject jsonObj = new  JSONObject(data);
				String hdUrl = jsonObj.getString("hd");
				String sdUrl = jsonObj.getString("sd");
				// A URL shorter than 8 characters is replaced by the empty string rather than
				// dropped, so all three entries are still added.
				hdUrl = hdUrl.length() < 8 ? "" : hdUrl;
				sdUrl = sdUrl.length() < 8 ? "" : sdUrl;

				// One entry is added per VideoQuality constant, High to Low; Medium and Low both
				// carry the sd URL.
				streams.add(new StreamInfo(VideoQuality.High, hdUrl));
				streams.add(new StreamInfo(VideoQuality.Medium, sdUrl));
				streams.add(new StreamInfo(VideoQuality.Low, sdUrl));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return streams;
	}

	/**
	 * Looks for <external storage>/PlayCacher/<videoId>.mp4. If it exists, the file path is set
	 * with download state 1; otherwise the path is set to "" with state 0. Returns whether the
	 * file was found.
	 */
	public static boolean checkLocalVideo(VideoObject video) {
		boolean res = false;
		File mediaDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/PlayCacher/");
		File mediaFile = new File(mediaDir.getAbsolutePath() + "/"
				+ video.getVideoId() + ".mp4");
		if (mediaFile.exists()) {
			video.setFilePath(mediaFile.getAbsolutePath());
			video.setDownloadState(1);
			res = true;
		} else {
			video.setFilePath("");
			video.setDownloadState(0);
		}

		return res;
	}

	/**
	 * Replaces searchList, so loadNextSearchPage, loadNextRelatedPage and loadNextCategoryPage all
	 * continue the related-video listing after this call. resultCount is set only on success, so a
	 * failure keeps the previous count.
	 */
	public ArrayList<VideoObject> searchRelatedVideos(String key, String relatedVideoId) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();

		totalResults = 0;
		initYouTube();

		try {
			searchList = youtube.search().list("id,snippet");
			searchList.setKey(key);
			searchList.setRelatedToVideoId(relatedVideoId);
			searchList.setType("video");
			searchList
					.setFields("pageInfo,nextPageToken,items(id,snippet)");
			searchList.setMaxResults(20L);
			SearchListResponse searchResponse = searchList.execute();

			nextPageToken = searchResponse.getNextPageToken();
			totalResults = searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult video : searchResultList) {
					ResourceId rId = video.getId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(video.getSnippet().getTitle());
						searchResults.add(res);
					}
				}
			}
			searchResults = fetchVideoDetails(searchResults);
			setResultCount(searchResults.size());
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Same paging as loadNextSearchPage on whichever searchList is current; resultCount changes
	 * only when the page loads without an IOException.
	 */
	public ArrayList<VideoObject> loadNextRelatedPage(String queryVideo) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();
		searchList.setPageToken(nextPageToken);
		try {
			SearchListResponse searchResponse = searchList.execute();
			nextPageToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult video : searchResultList) {
					ResourceId rId = video.getId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(video.getSnippet().getTitle());
						searchResults.add(res);
					}
				}
			}
			searchResults = fetchVideoDetails(searchResults);
			setResultCount(searchResults.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * An empty categoryId or "0" means no category filter. The request is keyed with
	 * ApiKeys.getApiKey(context), and resultCount is not updated.
	 */
	public ArrayList<VideoObject> searchVideosByCategory(String categoryId) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();

		totalResults = 0;
		initYouTube();

		try {
			searchList = youtube.search().list("snippet");
			searchList.setKey(ApiKeys.getApiKey(context));
			searchList.setType("video");

			searchList
					.setFields("pageInfo,nextPageToken,items(id,snippet)");
			searchList.setMaxResults(20L);

			if (!TextUtils.isEmpty(categoryId) && !categoryId.equals("0")) {
				searchList.setVideoCategoryId(categoryId);
			}

			SearchListResponse searchResponse = searchList.execute();

			nextPageToken = searchResponse.getNextPageToken();
			totalResults = searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult video : searchResultList) {
					ResourceId rId = video.getId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(video.getSnippet().getTitle());

						searchResults.add(res);
					}
				}
			}
			searchResults = fetchVideoDetails(searchResults);

		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Continues whichever searchList was built last, not necessarily a category search, so it
	 * relies on searchVideosByCategory having run most recently.
	 */
	public ArrayList<VideoObject> loadNextCategoryPage(String categoryId) {
		ArrayList<VideoObject> searchResults = new ArrayList<VideoObject>();

		searchList.setPageToken(nextPageToken);

		try {
			SearchListResponse searchResponse = searchList.execute();

			nextPageToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				for (SearchResult video : searchResultList) {
					ResourceId rId = video.getId();
					if (rId.getKind().equals("youtube#video")) {
						VideoObject res = new VideoObject();

						res.setVideoId(rId.getVideoId());
						res.setTitle(video.getSnippet().getTitle());

						searchResults.add(res);
					}
				}
			}

			searchResults = fetchVideoDetails(searchResults);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * Takes the first playlist of each of the first 20 sections of channel channelId. Sections
	 * with no playlists are skipped. The details lookup runs even if the listing failed.
	 */
	public ArrayList<PlaylistInfo> getChannelPlaylists(String channelId) {
		// Each PlaylistInfo carries only an id until fetchPlaylistDetails rebuilds the list from
		// the playlists.list answer.
		ArrayList<PlaylistInfo> searchResults = new ArrayList<PlaylistInfo>();
		initYouTube();

		try {
			YouTube.ChannelSections.List sectionsRequest = youtube
					.channelSections().list("contentDetails");
			sectionsRequest.setKey(ApiKeys.getApiKey(context));
			sectionsRequest.setChannelId(channelId);
			sectionsRequest.setFields("items(contentDetails(playlists))");

			ChannelSectionListResponse listResponse = sectionsRequest
					.execute();

			List<ChannelSection> sections = listResponse.getItems();

			// A response with no item list throws here; the outer catch then leaves searchResults
			// empty before the details step.
			if (sections.size() > 0) {
				// only the first playlist of up to 20 sections is taken
				for (int i = 0; i < (sections.size() > 20 ? 20 : sections
						.size()); i++) {
					PlaylistInfo playlistInfo = new PlaylistInfo();
					try {
						ChannelSection section = sections.get(i);
						// A section without playlists throws on get(0); the inner catch skips that
						// section and the loop goes on.
						playlistInfo.setId(section.getContentDetails()
								.getPlaylists().get(0).toString());
						searchResults.add(playlistInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		searchResults = fetchPlaylistDetails(searchResults, ApiKeys.getApiKey(context));
		return searchResults;
	}

	/**
	 * getVideoStreams adds one StreamInfo per constant, in this declared order.
	 */
	public static enum VideoQuality {
		High, Medium, Low
	}
}
