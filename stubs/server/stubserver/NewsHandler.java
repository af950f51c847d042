/*
 * Keeps news entries as ready-built JSON objects and article title and text pairs in two lists
 * guarded by the instance lock; addEntry fills both, "/vocabularylists/last" returns the entries
 * as one array, and "/articles/N.html" serves the Nth article, counted from 1, as HTML, with 404
 * for an unknown or unparsable number.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the replacement server: the news list ("vocabularylists/last", read by NewsFragment
 * as WordEntry objects) and the articles it links to, served from memory.
 */
public final class NewsHandler {
    private final ReplacementServer server;
    private final List<JsonObject> entries = new ArrayList<>();
    private final List<String[]> articles = new ArrayList<>();

    NewsHandler(ReplacementServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/vocabularylists/last", this::last);
        http.createContext("/articles/", this::article);
    }

    /**
     * Adds a news entry for a word, with one article per title; each article gets a page here.
     *
     * @param entryId the dictionary entry (its row in the word database) the news entry is about
     * @param word  its headword
     * @param text  the entry's text
     * @param imageUrl the articles' picture, or "" for none
     * @return the URL of the first article
     */
    public synchronized String addEntry(int entryId, String word, String text, String imageUrl, String... titles) {
        JsonObject entry = new JsonObject();
        entry.addProperty("word_ids", entryId + " - " + word);
        entry.addProperty("string", text);
        JsonArray list = new JsonArray();
        String first = null;
        for (String title : titles) {
            articles.add(new String[] {title, text});
            String url = server.baseUrl() + "/articles/" + articles.size() + ".html";
            if (first == null) first = url;
            JsonObject article = new JsonObject();
            article.addProperty("title", title);
            article.addProperty("image_url", imageUrl);
            article.addProperty("url", url);
            list.add(article);
        }
        entry.add("articles", list);
        entries.add(entry);
        return first;
    }

    /** Forgets every entry and article. */
    public synchronized void clear() {
        entries.clear();
        articles.clear();
    }

    /** A few entries for a standalone run. */
    void addSampleEntries() {
        addEntry(1, "你好", "你好 is how people greet each other.", "", "学生说你好");
        addEntry(9, "中国", "中国 in the news.", "", "中国的学生");
    }

    private void last(HttpExchange exchange) throws IOException {
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject entry : entries) list.add(entry);
        }
        ReplacementServer.sendJson(exchange, 200, list);
    }

    private void article(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] article = null;
        try {
            int index = Integer.parseInt(path.substring("/articles/".length(), path.length() - ".html".length()));
            synchronized (this) {
                if (index >= 1 && index <= articles.size()) article = articles.get(index - 1);
            }
        } catch (RuntimeException ignored) {
        }
        if (article == null) {
            ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + article[0] + "</title></head><body><h1>"
                + article[0] + "</h1><p>" + article[1] + "</p></body></html>";
        ReplacementServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
