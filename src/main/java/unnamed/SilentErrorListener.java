/*
 * Volley error listener with an empty body, so failures reach no caller.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SilentErrorListener implements Response.ErrorListener {
    @Override
    public final void onErrorResponse(VolleyError error) {
    }
}
