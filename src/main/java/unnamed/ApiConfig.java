package unnamed;

/**
 * Every address the app fetches from. All of them are built from BASE_URL, which the system
 * property "floatingtube.base" sets (default: the replacement server on this machine).
 */
public class ApiConfig {

    public static final String BASE_URL = System.getProperty("floatingtube.base", "http://127.0.0.1:8089/");

    // The package name is appended.
    public static final String CONFIG_URL = BASE_URL + "config/";

    public static final String streamServiceUrl = BASE_URL + "stream";

    public static final String fallbackStreamServiceUrl = BASE_URL + "stream2";

    // The video id is appended.
    public static final String videoPageUrl = BASE_URL + "page/";

    // The URL-encoded search text is appended.
    public static final String suggestUrl = BASE_URL + "suggest?q=";

    // Used until the remote config has stored a key.
    public static final String DEFAULT_API_KEY = "placeholder-api-key";
}
