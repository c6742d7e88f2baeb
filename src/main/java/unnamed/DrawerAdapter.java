package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The drawer's video categories: each row is a title, and each title has the category key that
 * the Popular tab loads ("0" is no category). The row of the selected key is marked.
 */
public class DrawerAdapter extends BaseAdapter {
    private Context context;
    private String[] titles = {"Popular on YouTube", "Music", "Gaming", "Sports",
            "News & Politics", "Film & Animation", "Comedy", "Entertainment"};
    private String[] keys = {"0", "10", "20", "17", "25", "1", "23", "24"};
    /**
     * Starts on the category the Popular tab loads first.
     */
    private String selectedKey = "0";

    public DrawerAdapter(Context context) {
        this.context = context;
    }

    public String getTitle(int position) {
        return titles[position];
    }

    public String getKey(int position) {
        return keys[position];
    }

    public void markSelected(int position, String key) {
        selectedKey = key;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView title = (TextView) convertView;
        title.setText(titles[position]);
        title.setBackgroundColor(keys[position].equals(selectedKey) ? Color.LTGRAY : Color.TRANSPARENT);
        return convertView;
    }
}
