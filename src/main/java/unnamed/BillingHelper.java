/*
 * Queries in-app product details off the main thread through a billing service, parses the
 * returned bundle into ProductDetails, caches the latest list in a static field and notifies
 * registered listeners. queryProducts starts a ProductQueryTask, whose background step calls
 * fetchProductDetails and parseDetails, and whose completion step stores the result and passes it
 * to each listener. getPriceSuffix and getDetails read that cache, so they return nothing useful
 * until a query has completed.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingHelper
{
    /**
     * Holds the latest parse result; it is null before any query finishes, and also after a query
     * whose bundle was missing, failed or lacked a details list.
     */
    private static List<ProductDetails> details;

    private static final List<ProductListener> listeners=new LinkedList<>();

    public static String getPriceSuffix(ProductDetails product)
    {
        String price=null;

        if(details!=null)
        {
            int index=details.indexOf(product);
            // indexOf calls product.equals, which matches on productId, so any ProductDetails with
            // the same id finds the cached entry and its price.
            if(index>=0) price=details.get(index).price;
        }
        // A product not yet cached, or one with an empty price, gives an empty suffix; a price of
        // "$1.99" gives " ($1.99)".
        if(price==null || price.isEmpty()) return "";
        else return " ("+price+")";
    }

    public static List<ProductDetails> getDetails() { return details; }

    private static List<ProductDetails> parseDetails(Bundle skuDetails)
    {
        if(skuDetails==null) return null;
        
        int response=skuDetails.getInt("RESPONSE_CODE");

        // A non-zero response code means the request did not succeed, so no list is produced.
        if(response!=0) return null;

        ArrayList<String> metadata=skuDetails.getStringArrayList("DETAILS_LIST");
        if(metadata==null) return null;

        List<ProductDetails> list=new LinkedList<>();

        for(String suchMetadatum : metadata)
        {
            try
            {
                // getString throws when a key is absent, so an entry lacking any of these four
                // keys, or one that is not valid JSON, is dropped by the catch without ending the
                // loop.
                JSONObject suchEntry=new JSONObject(suchMetadatum);

                String title=suchEntry.getString("title");
                String description=suchEntry.getString("description");
                String productId=suchEntry.getString("productId");
                String price=suchEntry.getString("price");

                ProductDetails item=new ProductDetails(productId, price);
                list.add(item);
            }
            catch(JSONException ignored) { }
        }
        return list;
    }

    public static void queryProducts(final BillingService service, final String sku)
    {
        new ProductQueryTask()
        {
            @Override protected final BillingService getBillingService() { return service; }
            @Override protected final String getSku() { return sku; }
        }.execute();
    }

    public static void addListener(ProductListener listener)
    {
        // Duplicates are ignored, so a listener is called once per load however often it
        // registers.
        if(!listeners.contains(listener)) listeners.add(listener);
    }

    private static List<ProductDetails> fetchProductDetails(BillingService service, String sku)
    {
        ArrayList<String> skuList=new ArrayList<>();
        // Always requests the single item "remove_ads_permanent"; the sku argument is passed to
        // the service as its second parameter, not placed in this list.
        skuList.add("remove_ads_permanent");
        Bundle query=new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle metadata=null;

        // Any failure from the service leaves metadata null, which parseDetails turns into a null
        // result.
        try { metadata=service.getSkuDetails(3, sku, "inapp", query); } catch(Exception ignored) { }
        return parseDetails(metadata);
    }

    public static void removeListener(ProductListener listener)
    {
        listeners.remove(listener);
    }

    abstract static class ProductQueryTask extends AsyncTask
    {
        protected abstract String getSku();
        protected abstract BillingService getBillingService();

        @Override protected Object doInBackground(Object[] params) { return fetchProductDetails(getBillingService(), getSku()); }
        @Override protected void onCancelled() { super.onCancelled(); }
        /**
         * Runs on the main thread after the background step; the cache is replaced even with null,
         * and every listener then receives that same list or null.
         */
        @Override protected void onPostExecute(Object object)
        {
            List list=(List)object;
            details=list;
            for(ProductListener listener : listeners) listener.onProductsLoaded(list);
            super.onPostExecute(list);
        }
        @Override protected void onPreExecute() { }
    }
}
