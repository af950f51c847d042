/*
 * Implementations get a Context and a post, send the report, and deliver the JSON reply through
 * the Volley listener.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Sends a report about a wall post or comment; the data fragment hands out the one to use.
 */
public interface CommentSender {
    void send(Context context, PictureModel post, Response.Listener<JSONObject> callback);
}
