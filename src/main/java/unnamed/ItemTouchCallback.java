package unnamed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * A swipe to either side removes the row from the adapter's list; rows are not dragged.
 */
public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {
    private PlaylistVideoAdapter adapter;

    public ItemTouchCallback(PlaylistVideoAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeVideo(viewHolder.getAdapterPosition());
    }
}
