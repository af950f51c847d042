package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play in-app billing service (no Play Store here). It answers in the service's
 * Bundle form: by default no product is offered and nothing is purchased. A product offer or a
 * purchase exists only when a test records one itself ({@link #offerProduct},
 * {@link #recordPurchase}); buying through the app always answers "billing unavailable".
 */
public final class BillingService {

    private static final String PREFS = "billing_service_stand_in";
    private static final String PURCHASES = "purchases";

    private final Context context;

    public BillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Test-only: records a purchase of the given product for this app.
     */
    public static void recordPurchase(Context context, String productId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> purchases = new HashSet<>(prefs.getStringSet(PURCHASES, new HashSet<String>()));
        purchases.add(productId);
        prefs.edit().putStringSet(PURCHASES, purchases).commit();
    }

    /**
     * Test-only: offers the given product at the given price.
     */
    public static void offerProduct(Context context, String productId, String price) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("price_" + productId, price).commit();
    }

    /**
     * RESPONSE_CODE 0 and a DETAILS_LIST with the offered products among those asked for
     * (ITEM_ID_LIST).
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
        for (String id : asked == null ? new ArrayList<String>() : asked) {
            String price = prefs.getString("price_" + id, null);
            if (price == null) {
                continue;
            }
            try {
                details.add(new JSONObject().put("productId", id).put("type", type).put("price", price)
                        .put("title", id).put("description", id).toString());
            } catch (JSONException ignored) {
            }
        }
        // Each detail lacks the price_amount_micros and price_currency_code fields Play's service
        // sends; apiVersion and packageName are ignored.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * RESPONSE_CODE 0 and the ids of the purchased products (INAPP_PURCHASE_ITEM_LIST) with their
     * purchase data (INAPP_PURCHASE_DATA_LIST).
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> ids = new ArrayList<>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(PURCHASES, new HashSet<String>()));
        ArrayList<String> data = new ArrayList<>();
        for (String id : ids) {
            try {
                data.add(new JSONObject().put("packageName", packageName).put("productId", id)
                        .put("purchaseState", 0).toString());
            } catch (JSONException ignored) {
            }
        }
        // Play's service also returns INAPP_DATA_SIGNATURE_LIST and puts orderId, purchaseTime and
        // purchaseToken into each purchase's data; here type and continuationToken are ignored, so
        // all purchases come in one answer.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    /**
     * RESPONSE_CODE 3 (billing unavailable): there is no store to buy from.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // Play's service answers 0 with a BUY_INTENT PendingIntent when billing works.
        result.putInt("RESPONSE_CODE", 3);
        return result;
    }
}
