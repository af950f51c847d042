/*
 * Builds the two purchase dialogs, the trial offer and the in-app offer, from layouts and wires
 * their buttons. Each button either buys PREMIUM, starts the trial or opens the purchase fragment,
 * and each one dismisses the dialog. startTrial stores the start time under trial_time in
 * billing_prefs, which the checker superclass reads to decide premium access. onPurchasesUpdated
 * refreshes the icons after a trial starts, on every resume and through onPurchaseChanged.
 */
package com.brivorio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import unnamed.BillingHelper;
import unnamed.ProductDetails;
import unnamed.Products;
import unnamed.R;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;

public abstract class BrivorioWithInAppPurchases extends BrivorioWithInAppPurchasesChecker
{
    /**
     * The price suffix for the product is formatted into R.string.buy; a null button is skipped.
     */
    private void setBuyButtonText(Button button, ProductDetails P)
    {
        if (button != null)
        {
            button.setText(getResources().getString(R.string.buy, BillingHelper.getPriceSuffix(P)));
        }
    }


    protected final void showStartTrialPopup()
    {
        final AlertDialog dialog;
        View fragmentView = getLayoutInflater().inflate(R.layout.start_trial_popup, null);

        if (fragmentView == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(fragmentView);
        // The dialog is created before the listeners so that they can capture it as a final local
        // and dismiss it.
        dialog = builder.create();

        try
        {
            // If the buy button is missing, only its wiring is skipped; the trial and cancel
            // buttons and the dialog itself still work.
            Button button = (Button) ViewUtils.findViewOrThrow(fragmentView, R.id.start_trial_buy_button);
            setBuyButtonText(button, Products.PREMIUM);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    buyProduct(Products.PREMIUM.productId);
                    dialog.dismiss();
                }
            });
        }
        catch (ViewNotFoundException e)
        {
            e.printStackTrace();
        }

        ViewUtils.setOnClick(fragmentView, R.id.start_trial_start, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startTrial();
                dialog.dismiss();
            }
        });

        ViewUtils.setOnClick(fragmentView, R.id.start_trial_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void startTrial()
    {
        long currentTimeMillis = System.currentTimeMillis();

        SharedPreferences prefs = getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writing the current time starts the trial window that isPremium measures. apply updates
        // the in-memory preferences at once, so the refresh below already sees the value.
        editor.putLong("trial_time", currentTimeMillis);
        editor.apply();

        onPurchasesUpdated();
        onPurchasesUpdated();
    }


    protected final void showInAppPopup()
    {
        final AlertDialog dialog;
        View fragmentView = getLayoutInflater().inflate(R.layout.in_app_popup, null);

        if (fragmentView == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(fragmentView);
        dialog = builder.create();

        try
        {
            // A missing buy button is ignored here, with no stack trace, unlike in the trial
            // popup.
            Button button = (Button) ViewUtils.findViewOrThrow(fragmentView, R.id.in_app_popup_buy_button);
            setBuyButtonText(button, Products.PREMIUM);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    buyProduct(Products.PREMIUM.productId);
                    dialog.dismiss();
                }
            });
        }
        catch (ViewNotFoundException e)
        {

        }

        ViewUtils.setOnClick(fragmentView, R.id.in_app_popup_fragment_button, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openPurchaseFragment();
                dialog.dismiss();
            }
        });

        ViewUtils.setOnClick(fragmentView, R.id.in_app_popup_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    protected abstract void openPurchaseFragment();


    /**
     * finishLoad calls this when Brivorio_main.resumed2 is set.
     */
    protected void onPurchaseChanged()
    {
        onPurchasesUpdated();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshing on each resume lets the icons show locked once a trial has run out.
        onPurchasesUpdated();
    }
}
