/*
 * Volley error listener that drops every error, so a failed request triggers no callback.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class IgnoreErrorListener implements Response.ErrorListener {
    @Override
    public final void onErrorResponse(final VolleyError error) {}
}
