/*
 * Binds a list of ChannelInfo to RecyclerView rows built from the platform's one-line list item,
 * and reports row taps to one listener the caller sets. The caller supplies the list through
 * setChannels and can read the same list back with getChannels.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per genre channel, showing the channel's name.
 */
public class GenreChannelAdapter extends RecyclerView.Adapter<GenreChannelAdapter.ChannelViewHolder> {
    private Context context;
    /**
     * Null until setChannels is called; getItemCount then reports 0, so no row is bound.
     */
    private ArrayList<ChannelInfo> channels;

    public GenreChannelAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<ChannelInfo> getChannels() {
        return channels;
    }

    /**
     * Keeps the caller's list by reference and redraws all rows; later changes made directly to
     * that list show only after another notify.
     */
    public void setChannels(ArrayList<ChannelInfo> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (channels == null) ? 0 : channels.size();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.name.setText(channels.get(position).getName());
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            // text1 is the single TextView inside simple_list_item_1.
            name = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (channelClickListener != null) {
                        // The position is read at tap time, so it matches the row's current place
                        // rather than the place it was bound at. It is NO_POSITION (-1) while the
                        // row is being removed.
                        channelClickListener.onChannelClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnChannelClickListener {
        public void onChannelClick(View view, int position);
    }

    /**
     * Package-private and null until set; taps are ignored while it is null.
     */
    OnChannelClickListener channelClickListener;

    public void setOnChannelClickListener(OnChannelClickListener onChannelClickListener) {
        this.channelClickListener = onChannelClickListener;
    }
}
