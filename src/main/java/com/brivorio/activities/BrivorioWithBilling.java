/*
 * Keeps the premium flag in step with the billing service's purchase list. loadPremiumFlag reads
 * the list once per data fragment and requests product details. syncBillingState reads it again
 * and fires the subclass hooks, and buyProduct asks for a buy intent before reading again.
 * hasPurchase is static, so every activity shares the last value read.
 */
package com.brivorio.activities;

import android.os.Bundle;

import java.util.ArrayList;

import unnamed.BillingHelper;
import unnamed.BillingService;

/**
 * <b>Abstract</b> activity that reads the in-app purchases from the billing service and starts
 * a purchase.
 */
public abstract class BrivorioWithBilling extends BrivorioWithOrientation {
    /**
     * Whether the premium product ("remove_ads_permanent") is purchased; read by AdFreeCheck.
     */
    public static boolean hasPurchase;

    /**
     * Whether the purchases were read since the data fragment was created.
     */
    protected boolean purchasesLoaded;

    /**
     * Created on first use by getBillingService and reused after that.
     */
    private BillingService billingService;

    protected abstract void onPremiumUnlocked();

    protected abstract void onPurchasesUpdated();

    protected abstract void onPurchaseChanged();

    private BillingService getBillingService() {
        if (billingService == null) {
            billingService = new BillingService(this);
        }
        return billingService;
    }

    /**
     * Reads the purchases (once per data fragment) and asks for the product details (prices).
     */
    protected final void loadPremiumFlag() {
        // The read is skipped once done, but product details are still queried on every call.
        if (!purchasesLoaded) {
            hasPurchase = readPurchase();
            purchasesLoaded = true;
        }
        BillingHelper.queryProducts(getBillingService(), getPackageName());
    }

    /**
     * Reads the purchases again; a purchase that appeared since is announced.
     */
    public void syncBillingState() {
        boolean purchased = readPurchase();
        // The unlock fires only on a change from not purchased to purchased. With hasPurchase
        // false and a read of true, onPremiumUnlocked runs and then onPurchaseChanged, which runs
        // on every call.
        boolean unlocked = purchased && !hasPurchase;
        hasPurchase = purchased;
        purchasesLoaded = true;
        if (unlocked) {
            onPremiumUnlocked();
        }
        onPurchaseChanged();
    }

    /**
     * Asks the billing service to buy the product, then reads the purchases again.
     */
    public void buyProduct(String productId) {
        Bundle buy = getBillingService().getBuyIntent(3, getPackageName(), productId, "inapp", null);
        // A null bundle or a non-zero response code ends the call here, without reading the
        // purchases again.
        if (buy == null || buy.getInt("RESPONSE_CODE") != 0) {
            return;
        }
        syncBillingState();
    }

    private boolean readPurchase() {
        Bundle purchases;
        try {
            purchases = getBillingService().getPurchases(3, getPackageName(), "inapp", null);
        } catch (Exception e) {
            // On an exception, a null bundle or a non-zero response code the last known value is
            // returned, so a failed read never changes hasPurchase.
            return hasPurchase;
        }
        if (purchases == null || purchases.getInt("RESPONSE_CODE") != 0) {
            return hasPurchase;
        }
        ArrayList<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        // A missing item list counts as not purchased.
        return items != null && items.contains("remove_ads_permanent");
    }
}
