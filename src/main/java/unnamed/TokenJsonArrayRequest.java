/*
 * Volley request for a JSON array at a URL that sends the given token in a "token" header.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

final class TokenJsonArrayRequest extends JsonArrayRequest {
    final String token;
    private final Map<String, String> headers = new HashMap<String, String>();

    TokenJsonArrayRequest(final String url,
                       final Response.Listener listener,
                       final Response.ErrorListener errorCallback,
                       final String token) {
        super(url, listener, errorCallback);
        this.token = token;
    }

    @Override
    public final Map<String, String> getHeaders() {
        // The map is filled on the first call and then reused, so the header keeps the
        // constructor's token for every send.
        if(!headers.containsKey("token")) headers.put("token", token);
        return headers;
    }
}
