/*
 * Feeds a vertical list whose rows each hold a nested horizontal strip of videos. Playlists build
 * up through addPlaylist. Binding a row puts the playlist title in its text view and hands the
 * playlist's videos to that row's own strip adapter. A tap in any strip is passed outward through
 * the single listener set with setOnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.PlaylistArrayVideoObject;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * One row per playlist: its title over a horizontal strip of its videos. A tap on a video hands
 * that row's videos and the tapped position to the listener.
 */
public class PlaylistGroupAdapter extends RecyclerView.Adapter<PlaylistGroupAdapter.GroupViewHolder> {
    private Context context;
    private ArrayList<PlaylistArrayVideoObject> playlists;

    /**
     * Starts with an empty list, so getItemCount is 0 until addPlaylist is first called.
     */
    public PlaylistGroupAdapter(Context context) {
        this.context = context;
        this.playlists = new ArrayList<>();
    }

    /**
     * Appends without checking for duplicates, so adding the same playlist twice shows two rows.
     * notifyDataSetChanged then redraws every row, not only the new one.
     */
    public void addPlaylist(PlaylistArrayVideoObject playlist) {
        playlists.add(playlist);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_playlist_group, viewGroup, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        PlaylistArrayVideoObject playlist = playlists.get(position);
        holder.name.setText(playlist.getTitle());
        // A recycled holder keeps its strip adapter and only replaces the videos that adapter
        // shows.
        holder.videoAdapter.setVideos(playlist.getVideos());
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        RecyclerView recyclerView;
        HorizontalVideoAdapter videoAdapter;

        /**
         * The layout manager, the strip adapter and its click listener are built once per holder,
         * when the row view is created, not on each bind.
         */
        public GroupViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_name);
            recyclerView = itemView.findViewById(R.id.card_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            videoAdapter = new HorizontalVideoAdapter(context);
            videoAdapter.setItemClickListener(new HorizontalVideoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The strip's own list is the videos of the playlist this row shows now.
                    if (itemClickListener != null) {
                        // The outer field is read at tap time, so a listener set after rows exist
                        // still gets their taps. With no listener set, the tap is dropped.
                        itemClickListener.onItemClick(view, position, videoAdapter.getVideos());
                    }
                }
            });
            recyclerView.setAdapter(videoAdapter);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int position, ArrayList<VideoObject> videos);
    }

    /**
     * Stays null until setOnItemClickListener is called. Every row's strip listener reads this
     * same field through the outer adapter.
     */
    OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
