package unnamed;

import java.util.Map;

import org.json.JSONObject;

final class TokenJsonRequest extends ObjectJsonRequest {
    final Map headers;

	TokenJsonRequest(
			String url,
            JSONObject json, Response.JsonResponseListener onResponse,
            Response.ErrorCallback errorCallback,
            Map headers) {
		super(1, url, json, onResponse, errorCallback);
		this.headers = headers;
	}

	@Override
	public final Map<String, String> getHeaders() {
		return headers;
	}
}
