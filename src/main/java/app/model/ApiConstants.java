package app.model;

/**
 * Fixed values of the service API: the key sent with every request, the download sizes offered
 * and the web pages the app opens.
 */
public class ApiConstants {

    /** Key of this app, sent as "apiKey" with the requests. */
    public static final String API_KEY = "mypt-android";

    /** Secret that signs the authenticated XML requests together with API_KEY. */
    public static final String apiSecret = "mypt-android-secret";

    /**
     * Image types of the download size lists, largest first (values of PhotoItem.ImageSize:
     * Original, Print, Large, Medium, Small).
     */
    public static final int[] DOWNLOAD_SIZES = {5, 4, 3, 2, 1};

    /** Tasks of one queue that run at the same time. */
    public static final int MAX_PARALLEL_COUNT = 3;

    /** Web pages opened from the app; the query holds format specifiers for the arguments. */
    public enum UrlTemplate {
        NOTICE("https://www.photoservice.example/notice/", "country=%s&lang=%s"),
        SPHERE_PHOTO("https://www.photoservice.example/sphere/photo", "url=%s&lang=%s"),
        SPHERE_MOVIE("https://www.photoservice.example/sphere/movie", "url=%s&image=%s&lang=%s");

        private final String path;
        private final String query;

        UrlTemplate(String path, String query) {
            this.path = path;
            this.query = query;
        }

        public String getPath() {
            return path;
        }

        public String getQuery() {
            return query;
        }
    }
}
