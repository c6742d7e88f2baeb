/*
 * Backs a ListView of saved playlists from a list of Playlist2 and reuses row views through a
 * holder kept in each view's tag. Each bind wires the row's option button to a popup whose Rename
 * and Delete choices pass that row's playlist to PlaylistDialogs. The adapter never changes its
 * own list, so the caller refreshes the rows through setPlaylists.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floatingtube2.R;

import java.util.ArrayList;

/**
 * The rows of the saved playlists: cover, name and video count. Each row's option button offers
 * Rename and Delete; a tap on the row itself is handled by the list's own click listener.
 */
public class PlaylistAdapter2 extends BaseAdapter {
    /**
     * These are the menu item ids added in showPopupMenu and matched in its switch.
     */
    private static final int menuRename = 0;
    private static final int menuDelete = 1;

    private Context context;
    private ArrayList<Playlist2> playlists;

    public PlaylistAdapter2(Context context) {
        this.context = context;
        // Starts empty rather than null, so getCount returns 0 before setPlaylists is called.
        this.playlists = new ArrayList<>();
    }

    public ArrayList<Playlist2> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist2> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
            // The holder is built once per inflated view and stored in its tag, so later binds
            // skip the findViewById lookups.
            holder = new PlaylistViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PlaylistViewHolder) convertView.getTag();
        }

        // Declared final so the option button's listener below captures this row's playlist.
        final Playlist2 playlist = playlists.get(position);
        holder.name.setText(playlist.getName());
        holder.count.setText(playlist.getCountVideo() + " videos");

        // A playlist without a cover has an empty image; Picasso shows the placeholder for a null
        // path, so a reused row does not keep another playlist's cover.
        String image = TextUtils.isEmpty(playlist.getImage()) ? null : playlist.getImage();
        try {
            Picasso.with(context).load(image).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is replaced on every bind, so a reused row opens the menu for the playlist
        // it shows now, not the one it showed first.
        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPopupMenu(view, playlist);
            }
        });
        return convertView;
    }

    private void showPopupMenu(View view, final Playlist2 playlist) {
        PopupMenu popup = new PopupMenu(context, view);
        // The order argument puts Rename before Delete.
        popup.getMenu().add(0, menuRename, 0, "Rename");
        popup.getMenu().add(0, menuDelete, 1, "Delete");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case menuRename:
                        PlaylistDialogs.showRenamePlaylistDialog(context, playlist);
                        return true;
                    case menuDelete:
                        PlaylistDialogs.showDeletePlaylistDialog(context, playlist);
                        return true;
                }
                // Any other id is reported as not handled.
                return false;
            }
        });
        popup.show();
    }

    /**
     * A plain holder object, since ListView reuse goes through the view's tag rather than a
     * RecyclerView holder.
     */
    public class PlaylistViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView count;
        View optionButton;

        public PlaylistViewHolder(View itemView) {
            thumbnail = itemView.findViewById(R.id.img_thumb);
            name = itemView.findViewById(R.id.txt_name);
            count = itemView.findViewById(R.id.txt_view);
            optionButton = itemView.findViewById(R.id.btn_option);
        }
    }
}
