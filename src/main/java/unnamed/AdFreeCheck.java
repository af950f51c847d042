/*
 * Provides one lazily created, shared entitlement check whose premium answer is read live from the
 * static purchase flag on the billing activity.
 */
package unnamed;

import com.brivorio.activities.BrivorioWithBilling;

public class AdFreeCheck extends EntitlementCheck
{
    private static AdFreeCheck instance;

    private AdFreeCheck() { }

    public static AdFreeCheck getInstance()
    {
        if(instance==null) synchronized(AdFreeCheck.class)
        {
            if(instance==null) instance=new AdFreeCheck();
        }
        return instance;
    }

    @Override public final boolean isPremium() { return BrivorioWithBilling.hasPurchase; }
}
