/*
 * Binds VideoObject entries to horizontal card rows in a RecyclerView, and shows each null entry
 * as an indeterminate loading row. Each card shows a title, author, date, view count, a duration
 * or LIVE badge, a Picasso thumbnail, and a Cached label decided by AppSettings limits and
 * FavoriteStore. There is no option menu. A card tap goes to the listener set by
 * setItemClickListener, with the position read at tap time.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

public class HorizontalVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor leaves this unset, so getItemCount reports 0 until setVideos supplies a
     * list.
     */
    private ArrayList<VideoObject> videos;
    private FavoriteStore cacheStore;
    private AppSettings cacheSettings;
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    private final int viewTypeAd = 2;

    public ArrayList<VideoObject> getVideos() {
        if(videos == null){
            return null;
        }
        return videos;
    }

    /**
     * Stores the caller's list by reference and rebinds every card.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public HorizontalVideoAdapter(Context context) {
        this.context = context;
        this.cacheStore = new FavoriteStore(context);
        this.cacheSettings = new AppSettings(context);
    }

    @Override
    public int getItemCount() {
        return (getVideos() == null) ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element is the loading placeholder; every other element is a video card.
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

            // A negative duration means live: the badge shows LIVE on the highlighted background.
            // Otherwise it shows the formatted duration on the normal background.
            if (video.getDuration() < 0) {
                holder.duration.setText(" LIVE ");
                holder.duration.setBackgroundResource(R.drawable.time_item_selected_background);
            } else {
                holder.duration.setText(DurationFormatter.format(video.getDuration()));
                holder.duration.setBackgroundResource(R.drawable.time_item_background);
            }

            // If starting the image load throws, the exception is printed and the card still shows
            // its text.
            try {
                Picasso.with(context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shown only when both cache limits are above zero and the video id is cached.
            // Clearing the text in the else branch removes a label left on a recycled card.
            if (cacheSettings.getCacheSizeLimit() > 0 && cacheSettings.getCacheCountLimit() > 0 && cacheStore.isCached(video.getVideoId())) {
                holder.cache.setText("Cached");
            } else {
                holder.cache.setText("");
            }

        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // Each code picks its own layout; an unknown code yields a null holder.
        if (viewType == viewTypeItem) {
            view = LayoutInflater.from(context).inflate(R.layout.item_video_horizontal, viewGroup, false);
            viewHolder = new VideoViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, viewGroup, false);
            viewHolder = new LoadingViewHolder(view);
        } else if (viewType == viewTypeAd) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_native_ads, viewGroup, false);
            viewHolder = new AdViewHolder(view);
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

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumb);
            name = itemView.findViewById(R.id.txt_name);
            author = itemView.findViewById(R.id.txt_author);
            views = itemView.findViewById(R.id.txt_view);
            date = itemView.findViewById(R.id.txt_date);
            duration = itemView.findViewById(R.id.txt_duration);
            cache = itemView.findViewById(R.id.txt_cache);
            // getAdapterPosition is read on tap, so the index reflects later list changes. It can
            // be RecyclerView.NO_POSITION during an update.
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

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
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
     * Null until setItemClickListener runs; taps are dropped while it is null.
     */
    OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
