/*
 * Sends a report on a wall post by passing the context, post and Volley listener to
 * WallApi.reportItem. It also holds a fixed list of four report key strings.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

public final class SuperReportSender implements CommentSender {
    private static final String[] reportKeys = new String[] {"superReport1",
                                                             "superReport2",
                                                             "superReport3",
                                                             "superReport4",
                                                                   };

    @Override
    public void send(Context context,
                     PictureModel post,
                     Response.Listener<JSONObject> callback) {
        // The JSON response, if any, reaches the caller through the callback listener.
        WallApi.reportItem(context,
                                                       post,
                                                       callback);
    }
}
