/*
 * Feeds a ViewPager with one page per VideoObject, each inflated from item_video_pager. A page
 * shows a max-resolution thumbnail, title, duration, date and view count. Pages are created in
 * instantiateItem and removed in destroyItem, and a page tap reports its position to the listener
 * from setItemClickListener. Because getItemPosition answers POSITION_NONE, every
 * notifyDataSetChanged makes the pager rebuild all pages.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

public class VideoPagerAdapter extends PagerAdapter {
    Context context;
    private LayoutInflater inflater;
    private ArrayList<VideoObject> videos;

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public VideoPagerAdapter(Context context) {
        this.context = context;
        // Starts empty so getCount works before setVideos is called.
        this.videos = new ArrayList<>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Equivalent to the list size; an empty list gives 0 pages.
        return getVideos().size() > 0 ? getVideos().size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing identities is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no existing page keeps its place, so every page is destroyed and
        // re-instantiated after a data change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The position is captured in the click listener below; after setVideos, getItemPosition
        // has every page rebuilt.
        final VideoObject video = getVideos().get(position);

        final View itemView = inflater.inflate(R.layout.item_video_pager, container, false);

        ImageView image = itemView.findViewById(R.id.image);
        TextView txtName = itemView.findViewById(R.id.txt_name);
        TextView txtView = itemView.findViewById(R.id.txt_view);
        TextView txtDate = itemView.findViewById(R.id.txt_date);
        TextView txtDuration = itemView.findViewById(R.id.txt_duration);
        try {
            // Loads the max-resolution thumbnail. If starting the load throws, the exception is
            // printed and the text still binds.
            Picasso.with(context).load(video.getMaxResThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Concatenating with an empty string turns a null title into the text null.
        txtName.setText("" + video.getTitle());
        txtDuration.setText(DurationFormatter.format(video.getDuration()));
        txtDate.setText(AppUtils.formatDate(video.getDate()));
        txtView.setText(AppUtils.formatViews(video.getViewCount()) + " views");

        // PagerAdapter expects the page to be added to the container before it is returned.
        container.addView(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                }
            }
        });
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, and this cast requires the root of
        // item_video_pager to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
