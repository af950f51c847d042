/*
 * Volley JSON POST request that sends the caller's prebuilt header map on every attempt. WallApi
 * uses it to attach the per-install wall token under the "token" key.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

final class TokenJsonRequest extends JsonObjectRequest {
    final Map headers;

	TokenJsonRequest(
			String url,
            JSONObject json, Response.Listener onResponse,
            Response.ErrorListener errorCallback,
            Map headers) {
		super(Method.POST, url, json, onResponse, errorCallback);
		this.headers = headers;
	}

	@Override
	public final Map<String, String> getHeaders() {
		return headers;
	}
}
