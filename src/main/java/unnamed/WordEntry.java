/*
 * Parses one word entry from JSON: a head word, its text, and the related articles, each with a
 * title, image URL and link. Listener receives a whole list of loaded entries. The constructors
 * leave translation and each article's token list unset.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WordEntry {
    public interface Listener {
        void onLoaded(List<WordEntry> result);
    }

    public static final class Article {
        public final String title;
        public final String imageUrl;
        public final String url;

        public ArrayList<Token> entries = null;
        public boolean entriesLoaded = false;

        public Article(JSONObject data) throws JSONException {
            title = data.getString("title");
            imageUrl = data.getString("image_url");
            url = data.getString("url");
        }
    }

    public final String word;
    public final String text;

    public ResultElement translation;
    public final ArrayList<Article> articles;

    public WordEntry(JSONObject data) throws JSONException {
        String raw = data.getString("word_ids");
        // word is the trimmed text before the first " - ", so "cat - chat" gives "cat". split
        // drops trailing empty strings, so a value of exactly " - " yields no components and the
        // raw value is used unchanged.
        String[] components = raw.split(" - ");
        String head = components.length != 0 ? components[0].trim() : raw;

        this.word = head;
        this.text = data.getString("string");
        // A missing key or a non-object array element throws JSONException, so one bad article
        // rejects the whole entry.
        this.articles = parseArticles(data.getJSONArray("articles"));
    }

    private static ArrayList<Article> parseArticles(JSONArray data) throws JSONException {
        int sz = data.length();
        ArrayList<Article> articles = new ArrayList<>(sz);

        for (int i = 0; i < sz; ++i) {
            articles.add(new Article(data.getJSONObject(i)));
        }

        return articles;
    }
}
