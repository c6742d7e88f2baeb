package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

import java.net.URLEncoder;

/**
 * Search suggestions for the typed text, fetched from the suggestion service as a JSON array of
 * strings. The cursor has the columns "_id" and "name"; a failed fetch gives no rows.
 */
public class SearchSuggestionsAdapter extends CursorAdapter {
    private static final String[] columns = {"_id", "name"};

    public SearchSuggestionsAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        MatrixCursor cursor = new MatrixCursor(columns);
        if (TextUtils.isEmpty(constraint)) {
            // the filter also runs when the box is cleared: no text, no suggestions
            return cursor;
        }
        try {
            String body = HttpHelper.get(ApiConfig.suggestUrl + URLEncoder.encode(constraint.toString(), "UTF-8"));
            JSONArray suggestions = new JSONArray(body);
            for (int i = 0; i < suggestions.length(); i++) {
                cursor.addRow(new Object[]{i, suggestions.getString(i)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}
