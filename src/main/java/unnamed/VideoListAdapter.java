/*
 * Backs a ListView of video rows, recycling row views through a ViewHolder kept in each view's
 * tag. setItems keeps the caller's list object itself, so move and any outside change act on one
 * shared list. Each mutator calls notifyDataSetChanged so the list redraws. Rows are matched by
 * video id both to find a position and to decide the highlight, which getView repaints on every
 * bind.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * The floating player's queue. It works on the player's own list, so a drag that moves a row
 * reorders that list too. The playing row is highlighted.
 */
public class VideoListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts as an empty list, so getCount is 0 before setItems is called.
     */
    private ArrayList<VideoObject> items = new ArrayList<VideoObject>();
    /**
     * Starts empty. getView compares each row's video id to it with equals.
     */
    private String selectedId = "";

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<VideoObject> getItems() {
        return items;
    }

    public void setItems(ArrayList<VideoObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Removes first, then inserts, so to is an index into the shortened list. For example, from 4
     * to 1 on [a,b,c,d,e] gives [a,e,b,c,d]. Both indexes must be in range, or the list throws.
     */
    public void move(int from, int to) {
        VideoObject video = items.remove(from);
        items.add(to, video);
        notifyDataSetChanged();
    }

    /**
     * The row of the given video id, or -1.
     */
    public int getPosition(String videoId) {
        // A linear scan that returns the first match, so a repeated id resolves to its earliest
        // row.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getVideoId().equals(videoId)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedId(String videoId) {
        this.selectedId = videoId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VideoObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so after a move an id follows the slot, not the video.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when the ListView offers none to recycle. Otherwise the
        // holder stored in its tag is reused, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_dark, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VideoObject video = getItem(position);
        holder.name.setText(video.getTitle());
        holder.duration.setText(DurationFormatter.format(video.getDuration()));
        try {
            // The placeholder and the error image are both the default thumbnail. An exception
            // from the load is logged, and the row is still returned.
            Picasso.with(context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both branches set a colour because a recycled view may still carry the highlight of the
        // row it showed before.
        if (video.getVideoId().equals(selectedId)) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView duration;

        ViewHolder(View view) {
            thumbnail = view.findViewById(R.id.img_thumb);
            name = view.findViewById(R.id.txt_name);
            duration = view.findViewById(R.id.txt_duration);
            // The queue row has no options menu.
            view.findViewById(R.id.btn_option).setVisibility(View.GONE);
        }
    }
}
