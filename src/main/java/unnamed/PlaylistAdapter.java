/*
 * Feeds a RecyclerView with a channel's playlists and picks a playlist row or a spinner row
 * depending on whether the list entry is null. The caller sets the first page with setItems and
 * appends later pages with addItems. It adds and removes the null loading entry on the shared list
 * itself, then notifies. Taps on playlist rows go to a listener with the row's current position.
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

import java.util.ArrayList;

/**
 * The rows of a channel's playlists. A null entry in the list stands for a trailing loading row,
 * shown while the next page loads.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view type ids are returned by getItemViewType and matched in onCreateViewHolder, so
     * the two values must differ.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;

    private Context context;
    /**
     * Kept by reference, so the caller can add and remove the loading row on its own list.
     */
    private ArrayList<PlaylistInfo> items;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<PlaylistInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<PlaylistInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Needs setItems to have run first, because items is null until then. It appends to the list
     * passed to setItems and redraws every row.
     */
    public void addItems(ArrayList<PlaylistInfo> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the loading row; any other entry is a playlist row.
        return items.get(position) == null ? viewTypeLoading : viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The holder's class decides how to bind, matching the type chosen when the holder was
        // created.
        if (viewHolder instanceof PlaylistViewHolder) {
            PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
            PlaylistInfo playlist = items.get(position);
            holder.name.setText(playlist.getTitle());
            holder.author.setText(playlist.getChannelTitle());
            // For example, an item count of 12 reads "12 videos".
            holder.count.setText(playlist.getItemCount() + " videos");

            // Picasso fills the reused ImageView, showing the placeholder while loading and on
            // error. Any exception from the call is printed rather than passed up, and the texts
            // already set stay.
            try {
                Picasso.with(context).load(playlist.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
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
        if (viewType == viewTypeItem) {
            // Reuses the video row layout, where txt_view holds the video count instead of views.
            view = LayoutInflater.from(context).inflate(R.layout.item_video, viewGroup, false);
            viewHolder = new PlaylistViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, viewGroup, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView author;
        TextView count;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumb);
            name = itemView.findViewById(R.id.txt_name);
            author = itemView.findViewById(R.id.txt_author);
            count = itemView.findViewById(R.id.txt_view);
            // A channel's playlist row has no options menu.
            itemView.findViewById(R.id.btn_option).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // Read at tap time so the listener gets the row's present position, or
                        // NO_POSITION (-1) while the row is being removed.
                        itemClickListener.onItemClick(view, getAdapterPosition());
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

    OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
