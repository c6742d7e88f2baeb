package unnamed;

import android.content.Context;

import com.video.floatingtube2.object.VideoObject;

import java.util.ArrayList;

/**
 * The video rows of the Favourite and History tabs and of a saved playlist. The list id handed
 * over with the videos says which list they belong to: -1 favourites, -2 history, otherwise the
 * id of a local playlist. Removing a row takes the video out of that list only.
 */
public class PlaylistVideoAdapter extends VideoListAdapter2 {
    private Context context;
    private int listId;

    public PlaylistVideoAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public void setVideos(ArrayList<VideoObject> videos, int listId) {
        this.listId = listId;
        super.setVideos(videos);
    }

    public void removeVideo(int position) {
        VideoObject video = getVideos().get(position);
        if (listId == -1) {
            video.setFavoriteOrder(-1);
            new FavoriteStore(context).updateFavorite(video);
        } else if (listId == -2) {
            video.setHistoryOrder(-1);
            new FavoriteStore(context).update(video);
        } else {
            PlaylistDialogs.removeVideoFromPlaylist(context, video);
        }
        getVideos().remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
    }
}
