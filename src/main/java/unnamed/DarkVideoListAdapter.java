/*
 * Binds a list of VideoObject entries to RecyclerView rows in the dark style, and shows each null
 * entry as an indeterminate loading row. Each video row gets a title, author, date, view count, a
 * duration or LIVE badge, a thumbnail loaded by Picasso, and a Cached label decided by AppSettings
 * limits and FavoriteStore. setSelected marks one row, and every row is rebound when it changes.
 * The option button opens a popup menu to play, favorite, add to a playlist, delete the cache file
 * or share. A row tap goes to the listener set by setItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * Same row binding as the light list, but it uses the dark row layout and plays through
 * playVideo.
 */
public class DarkVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder, so the two
     * values must stay distinct.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    private Context context;
    /**
     * Starts as an empty list, so getItemCount and addVideos work before setVideos. setVideos
     * later replaces this reference instead of copying the caller's list.
     */
    private ArrayList<VideoObject> videos;
    /**
     * The row that setSelected marks; -1 marks none.
     */
    int selectedPosition = -1;
    /**
     * Consulted on each bind and each popup to decide whether a video id has a cached file.
     */
    private FavoriteStore cacheStore;
    private AppSettings cacheSettings;

    public ArrayList<VideoObject> getVideos() {
        if(videos == null){
            return null;
        }
        return videos;
    }

    /**
     * Replaces the whole list by reference and rebinds every row. A null list makes getItemCount
     * report 0.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public DarkVideoListAdapter(Context context) {
        this.context = context;
        this.cacheStore = new FavoriteStore(context);
        this.videos = new ArrayList<>();
        this.cacheSettings = new AppSettings(context);
    }

    /**
     * Appends in place to the current list, so a list passed earlier to setVideos grows too. A
     * null element added here shows as a loading row, and the full notify rebinds every row, not
     * only the new ones.
     */
    public void addVideos(ArrayList<VideoObject> videos) {
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Linear scan by video id that returns the first matching index, or -1 when nothing matches.
     * For example, ids [a, b, c] searched for b give 1.
     */
    public int findPosition(String videoId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getVideos().get(i).getVideoId().equals(videoId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pass -1 to clear the mark. A full notify is used so the previously selected row is rebound
     * and loses its highlight, as well as the new one gaining it.
     */
    public void setSelected(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (getVideos() == null) ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element stands for the loading footer; any other element is a video row.
        return getVideos().get(position) == null ? viewTypeLoading : viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof VideoViewHolder) {
            final VideoViewHolder holder = (VideoViewHolder) viewHolder;
            final VideoObject video = getVideos().get(position);

            holder.name.setText(video.getTitle());
            holder.author.setText(video.getAuthor());
            holder.date.setText(AppUtils.formatDate(video.getDate()));
            holder.views.setText(AppUtils.formatViews(video.getViewCount()) + " views");

            // A negative duration marks a live stream: the badge reads LIVE on the selected
            // background. A duration of zero or more is formatted by DurationFormatter on the
            // normal background; for example, -1 gives LIVE.
            if (video.getDuration() < 0) {
                holder.duration.setText(" LIVE ");
                holder.duration.setBackgroundResource(R.drawable.time_item_selected_background);
            } else {
                holder.duration.setText(DurationFormatter.format(video.getDuration()));
                holder.duration.setBackgroundResource(R.drawable.time_item_background);
            }

            // If starting the image load throws, the exception is printed and the row keeps its
            // text. The placeholder and the error image are both the default thumbnail.
            try {
                Picasso.with(this.context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The label needs both cache limits above zero and a cached entry, so with either
            // limit at 0 it stays empty even for a cached video. The else branch clears text left
            // over from a recycled row.
            if (cacheSettings.getCacheSizeLimit() > 0 && cacheSettings.getCacheCountLimit() > 0 && this.cacheStore.isCached(video.getVideoId())) {
                holder.cache.setText("Cached");
            } else {
                holder.cache.setText("");
            }
            // Set on every bind so a recycled view does not keep another row's highlight. With
            // selectedPosition at -1, no row matches.
            holder.itemView.setSelected(position == selectedPosition);


            // Each bind installs a fresh listener on the recycled button, holding this bind's
            // video and position.
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showPopupMenu(view, video, position);
                }
            });
        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    /**
     * The menu is inflated anew on each tap, so the delete entry's visibility reflects the cache
     * state at that moment.
     */
    protected void showPopupMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(this.context, view);
        popup.getMenuInflater().inflate(R.menu.menu_video_item, popup.getMenu());
        MenuItem mnDeleteVideo = popup.getMenu().findItem(R.id.menu_delete_video);
        mnDeleteVideo.setTitle("Delete cache file");
        // Uses the same condition as the Cached label, so the delete entry appears only on rows
        // that show Cached.
        if (cacheSettings.getCacheSizeLimit() > 0 && cacheSettings.getCacheCountLimit() > 0 && this.cacheStore.isCached(video.getVideoId())) {
            mnDeleteVideo.setVisible(true);
        } else {
            mnDeleteVideo.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_now:
                        // Hands over the whole current list plus the row index, not just the
                        // single video.
                        AppUtils.playVideo(context, getVideos(), position);
                        return true;
                    case R.id.menu_add_favorite:
                        PlaylistDialogs.addToFavorite(context, video);
                        return true;
                    case R.id.menu_add_playlist:
                        PlaylistDialogs.showAddToPlaylistDialog(context, video);
                        return true;
                    case R.id.menu_delete_video:
                        AppUtils.deleteCacheFile(context, video);
                        return true;
                    case R.id.menu_share:
                        // The shared text is a watch link built from the video id.
                        AppUtils.shareLink(context, String.format("https://www.youtube.com/watch?v=%s", video.getVideoId()));
                        return true;
                }
                // Menu ids not handled above return false, so the click counts as not consumed.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // Only the item and loading codes get a holder; any other view type returns null.
        if (viewType == viewTypeItem) {
            view = LayoutInflater.from(context).inflate(R.layout.item_video_dark, viewGroup, false);
            viewHolder = new VideoViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, viewGroup, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView author;
        TextView views;
        TextView date;
        TextView duration;
        TextView cache;
        View optionButton;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumb);
            name = itemView.findViewById(R.id.txt_name);
            author = itemView.findViewById(R.id.txt_author);
            views = itemView.findViewById(R.id.txt_view);
            date = itemView.findViewById(R.id.txt_date);
            duration = itemView.findViewById(R.id.txt_duration);
            cache = itemView.findViewById(R.id.txt_cache);
            optionButton = itemView.findViewById(R.id.btn_option);
            // getAdapterPosition is read at tap time, so the index follows inserts and removals.
            // It can be RecyclerView.NO_POSITION while the adapter is updating.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Package-private and read by the view holders at tap time. While it is null, taps are
     * ignored.
     */
    OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
