/*
 * Keeps pictures, comments, uploaded images and token-to-number user ids in maps guarded by the
 * instance lock, with picture and comment ids counted from 1. Upload parses the multipart body,
 * stores the image as "{id}.jpg" and turns a message part into an uploader comment at the front of
 * the picture's list; item routes picture and comment paths by regex to comment, edit, reactions
 * or delete. Changes answer a JSON result of 1, -1 for an unknown id or -2 when the token is not
 * the owner's. Listings hide items the caller's token has reported, and users are numbered in the
 * order their tokens are first seen.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the replacement server: the wall API as WallApi and WallUploadRequest call it.
 * Users are told apart by the "token" header; pictures, comments, likes, reports and the
 * uploaded images live in memory.
 */
public final class WallHandler {
    static final int PAGE_SIZE = 50;
    static final int RESULT_OK = 1, RESULT_NO_ID = -1, RESULT_WRONG_USER = -2;

    private static final Pattern ITEM_PATH = Pattern.compile("^/(picture|comment)/(\\d+)(/(comments|edit|reactions|delete))?$");

    private final ReplacementServer server;
    private final Map<Integer, Picture> pictures = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private int nextPictureId = 1, nextCommentId = 1;

    /** Fields both pictures and comments have. */
    static class Item {
        int id;
        String owner, userName = "";
        String created, updatedAt;
        final Set<String> likes = new HashSet<>();
        final Set<String> reporters = new HashSet<>();
    }

    static final class Picture extends Item {
        String url, tag, language, acceptedTime;
        int acceptedAnswer = -1;
        final List<Integer> commentIds = new ArrayList<>();
    }

    static final class Comment extends Item {
        int pictureId;
        String text;
        boolean fromUploader;
    }

    WallHandler(ReplacementServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/pictures", this::pictures);
        http.createContext("/picture/", this::item);
        http.createContext("/comment/", this::item);
        http.createContext("/upload/", this::upload);
        http.createContext("/accept_answer", this::acceptAnswer);
        http.createContext("/images/", this::image);
    }

    private static String now() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date());
    }

    private static String token(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("token");
    }

    private int userId(String token) {
        if (token == null) return 0;
        Integer id = userIds.get(token);
        if (id == null) {
            id = userIds.size() + 1;
            userIds.put(token, id);
        }
        return id;
    }

    private void fillItem(JsonObject json, Item item, String token) {
        json.addProperty("created", item.created);
        if (item.updatedAt != null) json.addProperty("updatedAt", item.updatedAt);
        json.addProperty("liked", token != null && item.likes.contains(token));
        json.addProperty("likes", item.likes.size());
        json.addProperty("userName", item.userName);
        json.addProperty("userId", userId(item.owner));
        json.addProperty("fromUser", token != null && token.equals(item.owner));
    }

    private JsonObject pictureJson(Picture picture, String token) {
        JsonObject json = new JsonObject();
        json.addProperty("pictureId", picture.id);
        json.addProperty("url", picture.url);
        json.addProperty("tag", picture.tag);
        json.addProperty("accepted_answer", picture.acceptedAnswer);
        if (picture.acceptedTime != null) json.addProperty("accepted_time", picture.acceptedTime);
        JsonArray list = new JsonArray();
        for (int commentId : picture.commentIds) {
            Comment comment = comments.get(commentId);
            if (comment.reporters.contains(token)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("commentId", comment.id);
            c.addProperty("comment", comment.text);
            c.addProperty("fromUploader", comment.fromUploader);
            fillItem(c, comment, token);
            list.add(c);
        }
        json.add("comments", list);
        fillItem(json, picture, token);
        return json;
    }

    private static JsonObject result(int result) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        return json;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        String body = new String(ReplacementServer.readBody(exchange), StandardCharsets.UTF_8);
        if (body.trim().isEmpty()) return new JsonObject();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String optString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** GET /pictures?page=n&language=l: newest first, PAGE_SIZE a page, an empty array past the end. */
    private void pictures(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        String language = query.get("language");
        String token = token(exchange);
        JsonArray list = new JsonArray();
        synchronized (this) {
            List<Picture> shown = new ArrayList<>();
            for (Picture picture : pictures.values()) {
                if (picture.reporters.contains(token)) continue;
                if (language != null && picture.language != null && !language.equals(picture.language)) continue;
                shown.add(0, picture);
            }
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(shown.size(), page * PAGE_SIZE); i++) {
                list.add(pictureJson(shown.get(i), token));
            }
        }
        ReplacementServer.sendJson(exchange, 200, list);
    }

    /** /picture/{id}, /picture/{id}/comments|edit|reactions|delete, /comment/{id}/edit|reactions|delete */
    private void item(HttpExchange exchange) throws IOException {
        Matcher m = ITEM_PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean isPicture = m.group(1).equals("picture");
        int id = Integer.parseInt(m.group(2));
        String action = m.group(4);
        String token = token(exchange);
        if (action == null) {
            JsonObject json = null;
            synchronized (this) {
                Picture picture = isPicture ? pictures.get(id) : null;
                if (picture != null) json = pictureJson(picture, token);
            }
            if (json == null) ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
            else ReplacementServer.sendJson(exchange, 200, json);
            return;
        }
        JsonObject body = readJson(exchange);
        JsonObject answer;
        synchronized (this) {
            Item item = isPicture ? pictures.get(id) : comments.get(id);
            switch (action) {
                case "comments":
                    answer = item == null || !isPicture ? result(RESULT_NO_ID)
                            : addComment((Picture) item, token, optString(body, "userName"), optString(body, "comment"), false);
                    break;
                case "edit":
                    answer = result(item == null ? RESULT_NO_ID : !owns(item, token) ? RESULT_WRONG_USER : edit(item, body));
                    break;
                case "reactions":
                    answer = item == null ? result(RESULT_NO_ID) : react(item, token, body);
                    break;
                default:
                    answer = result(item == null ? RESULT_NO_ID : !owns(item, token) ? RESULT_WRONG_USER : delete(item));
                    break;
            }
        }
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    private static boolean owns(Item item, String token) {
        return token != null && token.equals(item.owner);
    }

    private JsonObject addComment(Picture picture, String token, String userName, String text, boolean fromUploader) {
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.pictureId = picture.id;
        comment.owner = token;
        comment.userName = userName == null ? "" : userName;
        comment.text = text == null ? "" : text;
        comment.fromUploader = fromUploader;
        comment.created = now();
        comments.put(comment.id, comment);
        if (fromUploader) picture.commentIds.add(0, comment.id);
        else picture.commentIds.add(comment.id);
        JsonObject json = result(RESULT_OK);
        json.addProperty("commentId", comment.id);
        return json;
    }

    private int edit(Item item, JsonObject body) {
        if (item instanceof Comment) {
            String text = optString(body, "comment");
            if (text != null) ((Comment) item).text = text;
        } else {
            Picture picture = (Picture) item;
            String tag = optString(body, "tag");
            if (tag != null) picture.tag = tag;
            String userName = optString(body, "userName");
            if (userName != null) picture.userName = userName;
            String message = optString(body, "message");
            Comment first = picture.commentIds.isEmpty() ? null : comments.get(picture.commentIds.get(0));
            if (first != null && first.fromUploader) {
                if (message == null) {
                    delete(first);
                } else {
                    first.text = message;
                    first.updatedAt = now();
                }
            } else if (message != null) {
                addComment(picture, picture.owner, picture.userName, message, true);
            }
        }
        item.updatedAt = now();
        return RESULT_OK;
    }

    private JsonObject react(Item item, String token, JsonObject body) {
        if (body.has("like") && token != null) {
            if (body.get("like").getAsBoolean()) item.likes.add(token);
            else item.likes.remove(token);
        }
        if (body.has("report") && body.get("report").getAsBoolean() && token != null) {
            item.reporters.add(token);
        }
        JsonObject json = result(RESULT_OK);
        json.addProperty("total", item.likes.size());
        json.addProperty("like", token != null && item.likes.contains(token));
        return json;
    }

    private int delete(Item item) {
        if (item instanceof Comment) {
            Comment comment = (Comment) item;
            comments.remove(comment.id);
            Picture picture = pictures.get(comment.pictureId);
            if (picture != null) {
                picture.commentIds.remove(Integer.valueOf(comment.id));
                if (picture.acceptedAnswer == comment.id) {
                    picture.acceptedAnswer = -1;
                    picture.acceptedTime = null;
                }
            }
        } else {
            Picture picture = (Picture) item;
            pictures.remove(picture.id);
            for (int commentId : picture.commentIds) comments.remove(commentId);
            images.remove(picture.id + ".jpg");
        }
        return RESULT_OK;
    }

    /** POST /accept_answer {"postId", "commentId" or null}: only the picture's owner may set it. */
    private void acceptAnswer(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String token = token(exchange);
        int result;
        synchronized (this) {
            Picture picture = body.has("postId") ? pictures.get(body.get("postId").getAsInt()) : null;
            JsonElement commentId = body.get("commentId");
            boolean discard = commentId == null || commentId.isJsonNull();
            if (picture == null || (!discard && !picture.commentIds.contains(commentId.getAsInt()))) {
                result = RESULT_NO_ID;
            } else if (!owns(picture, token)) {
                result = RESULT_WRONG_USER;
            } else {
                picture.acceptedAnswer = discard ? -1 : commentId.getAsInt();
                picture.acceptedTime = discard ? null : now();
                result = RESULT_OK;
            }
        }
        ReplacementServer.sendJson(exchange, 200, result(result));
    }

    /** POST /upload/ multipart: tag, userName, message, language and the image as userfile. */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = Multipart.parse(contentType, ReplacementServer.readBody(exchange));
        if (!"POST".equals(exchange.getRequestMethod()) || parts == null || !parts.containsKey("userfile")
                || !parts.containsKey("tag")) {
            ReplacementServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String token = token(exchange);
        JsonObject answer = new JsonObject();
        synchronized (this) {
            Picture picture = new Picture();
            picture.id = nextPictureId++;
            picture.owner = token;
            picture.tag = text(parts.get("tag"));
            picture.userName = parts.containsKey("userName") ? text(parts.get("userName")) : "";
            picture.language = parts.containsKey("language") ? text(parts.get("language")) : null;
            picture.created = now();
            images.put(picture.id + ".jpg", parts.get("userfile"));
            picture.url = server.baseUrl() + "/images/" + picture.id + ".jpg";
            pictures.put(picture.id, picture);
            if (parts.containsKey("message")) {
                addComment(picture, token, picture.userName, text(parts.get("message")), true);
            }
            answer.addProperty("pictureId", picture.id);
        }
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** GET /images/{name}: the stored upload. */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        byte[] image;
        synchronized (this) {
            image = images.get(name);
        }
        if (image == null) ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
        else ReplacementServer.send(exchange, 200, "image/jpeg", image);
    }

    /** Stores an image under /images/{name} and returns its URL (the news list uses it too). */
    public synchronized String putImage(String name, byte[] image) {
        images.put(name, image);
        return server.baseUrl() + "/images/" + name;
    }

    public synchronized int pictureCount() {
        return pictures.size();
    }

    /** Forgets every picture, comment, image and user. */
    public synchronized void clear() {
        pictures.clear();
        comments.clear();
        images.clear();
        userIds.clear();
    }
}
