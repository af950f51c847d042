package unnamed;

public class NewsListQuerier {
    private final String baseUrl = "http://vocabulary-api.example";
    private final String listPath = "vocabularylists";
    private final String lastPath = "last";
    private final String tag = "NewsListQuerierSingleton";

    private static NewsListQuerier instance;

    private NewsListQuerier() {

    }

    public static String buildLastListUrl() {
        return String.format(
                "%s/%s/%s",
                "http://vocabulary-api.example",
                "vocabularylists",
                "last"
        );
    }

    public static NewsListQuerier getInstance() {
        if (instance == null) {
            synchronized (NewsListQuerier.class) {
                if (instance == null) {
                    instance = new NewsListQuerier();
                }
            }
        }

        return instance;
    }
}
