/*
 * Abstract source of one yes-or-no answer: whether premium features apply.
 */
package unnamed;

public abstract class EntitlementCheck
{
    public abstract boolean isPremium();
}
