/*
 * Turns a Volley JSON array response into WordEntry objects and hands the full list to the
 * listener.
 */
package unnamed;

import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class NewsListListener implements Response.Listener {
    final NewsListQuerier querier;
    final WordEntry.Listener listener;

    public NewsListListener(NewsListQuerier querier, WordEntry.Listener listener) {
        this.querier = querier;
        this.listener = listener;
    }

    @Override
    public void onResponse(Object response) {
        // The cast expects a JSONArray, as a JsonArrayRequest delivers.
        JSONArray result = (JSONArray) response;
        try {
            int sz = result.length();
            ArrayList<WordEntry> list = new ArrayList<>(sz);

            for (int i = 0; i < sz; ++i) {
                list.add(new WordEntry(result.getJSONObject(i)));
            }

            // The listener is called only when every element parsed; one bad element drops the
            // whole response.
            listener.onLoaded(list);
        } catch (JSONException e) {
            // Malformed responses are ignored
        }
    }
}
