/*
 * Callback that receives the product list after each billing query completes; the list may be
 * null.
 */
package unnamed;

import java.util.List;

public interface ProductListener
{
    void onProductsLoaded(List<ProductDetails> products);
}
