/*
 * Holds a product id and its display price; equality is by product id, and an instance also equals
 * a bare id string.
 */
package unnamed;

public final class ProductDetails
{
    public String productId;
    public String price;

    public ProductDetails(String productId, String price)
    {
        this.productId=productId;
        this.price=price;
    }

    @Override public final boolean equals(Object other)
    {
        // A null productId never equals anything, including itself.
        if(other==null || productId==null) return false;
        else if(other instanceof ProductDetails) return productId.equals(((ProductDetails) other).productId);
        else return productId.equals(other);
    }

    @Override public final String toString() { return "("+productId+", "+price+")"; }
}
