package unnamed;

import android.content.Context;
import android.text.TextUtils;

/**
 * The YouTube Data API key: the one the remote config stored, or ApiConfig.DEFAULT_API_KEY while
 * none has been stored.
 */
public class ApiKeys {

    public static String getApiKey(Context context) {
        String key = new AppSettings(context).getYoutubeApiKey();
        return TextUtils.isEmpty(key) ? ApiConfig.DEFAULT_API_KEY : key;
    }
}
