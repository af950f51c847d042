package unnamed;

import java.util.HashMap;
import java.util.Map;

final class TokenStringRequest extends ArrayJsonRequest {
    final String token;
    private final Map<String, String> headers = new HashMap<String, String>();

    TokenStringRequest(final String url,
                       final Response.JsonResponseListener listener,
                       final Response.ErrorCallback errorCallback,
                       final String token) {
        super(url, listener, errorCallback);
        this.token = token;
    }

    @Override
    public final Map<String, String> getHeaders() {
        if(!headers.containsKey("token")) headers.put("token", token);
        return headers;
    }
}
