/*
 * Binds VideoObject entries to standard list rows, and shows each null entry as an indeterminate
 * loading row. Each video row gets a title, author, date, view count, a duration or LIVE badge, a
 * Picasso thumbnail, and a Cached label from AppSettings limits and FavoriteStore. The option
 * button opens a popup menu to play, favorite, add to a playlist, delete the cache file or share.
 * A row tap goes to the listener from setItemClickListener. setVideos must supply a list before
 * addVideos is called, because the constructor leaves the list unset.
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

public class VideoListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;

    private Context context;
    /**
     * Null until setVideos runs; getItemCount treats null as an empty list.
     */
    private ArrayList<VideoObject> videos;
    private FavoriteStore cacheStore;
    private AppSettings cacheSettings;

    public ArrayList<VideoObject> getVideos() {
        if (videos == null) {
            return null;
        }
        return videos;
    }

    /**
     * Stores the caller's list by reference and rebinds every row.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public VideoListAdapter2(Context context) {
        this.context = context;
        this.cacheStore = new FavoriteStore(context);
        this.cacheSettings = new AppSettings(context);
    }

    /**
     * Appends in place to the list given to setVideos, so the caller's list object grows too. A
     * null element added here shows as a loading row.
     */
    public void addVideos(ArrayList<VideoObject> videos) {
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (getVideos() == null) ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null elements are the loading footer.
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

            // A negative duration marks a live stream and shows LIVE on the selected background. A
            // duration of zero or more is formatted by DurationFormatter.
            if (video.getDuration() < 0) {
                holder.duration.setText(" LIVE ");
                holder.duration.setBackgroundResource(R.drawable.time_item_selected_background);

            } else {
                holder.duration.setText(DurationFormatter.format(video.getDuration()));
                holder.duration.setBackgroundResource(R.drawable.time_item_background);
            }

            // If starting the image load throws, the exception is printed and binding continues
            // with the text fields.
            try {
                Picasso.with(this.context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both cache limits must be above zero and the id must be cached. Otherwise the label
            // is cleared, so a recycled row drops its old text.
            if (cacheSettings.getCacheSizeLimit() > 0 && cacheSettings.getCacheCountLimit() > 0 && this.cacheStore.isCached(video.getVideoId())) {
                holder.cache.setText("Cached");
            } else {
                holder.cache.setText("");
            }


            // The listener holds this bind's video and position, and rebinding the row replaces
            // it.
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
     * The menu is inflated anew on each tap, so the delete entry reflects the cache state at that
     * moment.
     */
    protected void showPopupMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(this.context, view);
        popup.getMenuInflater().inflate(R.menu.menu_video_item, popup.getMenu());
        MenuItem mnDeleteVideo = popup.getMenu().findItem(R.id.menu_delete_video);
        mnDeleteVideo.setTitle("Delete cache file");
        // Uses the same rule as the Cached label, so the delete entry and the label agree.
        if (cacheSettings.getCacheSizeLimit() > 0 && cacheSettings.getCacheCountLimit() > 0 && cacheStore.isCached(video.getVideoId())) {
            mnDeleteVideo.setVisible(true);
        } else {
            mnDeleteVideo.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_now:
                        // Passes the whole current list and the row index rather than a single
                        // video.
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
                // Ids not handled above leave the click unconsumed.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // Unknown view types get no holder, and null is returned.
        if (viewType == viewTypeItem) {
            view = LayoutInflater.from(context).inflate(R.layout.item_video, viewGroup, false);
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
            // getAdapterPosition gives the index at tap time. It can be RecyclerView.NO_POSITION
            // while an update is pending.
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
     * Null until setItemClickListener runs; taps are ignored meanwhile.
     */
    OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
