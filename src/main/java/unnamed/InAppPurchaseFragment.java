/*
 * Shows the premium purchase page and keeps its controls in step with the license state.
 * updatePurchaseViews switches between a check mark for premium users and buy and trial buttons
 * for everyone else, and it runs when the view is created, on resume and after a trial starts. The
 * fragment stays registered with BillingHelper from onCreate to onDestroy, so onProductsLoaded can
 * put the loaded price into the buy button text. onResume also applies product details that were
 * already loaded, then asks the activity to sync its billing state.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivorio.activities.BrivorioWithBilling;
import com.brivorio.activities.BrivorioWithInAppPurchases;
import com.brivorio.activities.BrivorioWithInAppPurchasesChecker;

import java.util.List;

public final class InAppPurchaseFragment extends MessageFragment implements ProductListener {

    @Override
    protected final int getPageType() {
        return BaseFragment.ModeId.PURCHASES;
    }

    /**
     * Takes either the freshly inflated page or the activity's in_app_frame view; a null root,
     * such as a missing frame on resume, leaves everything unchanged.
     */
    public final void updatePurchaseViews(View view) {
        if (view == null)
            return;

        // Once purchased, only the check mark is shown. The cast throws ClassCastException if the
        // host activity does not implement BrivorioWithInAppPurchasesChecker.
        if (((BrivorioWithInAppPurchasesChecker)getActivity()).getLicense().isPremium()) {
            ViewUtils.setVisibility(view, AppResources.Ids.in_app_check, View.VISIBLE);
            ViewUtils.setVisibility(view, AppResources.Ids.in_app_button_container, View.GONE);
        } else {
            ViewUtils.setVisibility(view, AppResources.Ids.in_app_check, View.GONE);
            ViewUtils.setVisibility(view, AppResources.Ids.in_app_button_container, View.VISIBLE);

            ViewUtils.setOnClick(view, AppResources.Ids.in_app_buy_button,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BrivorioWithBilling activity =
                                    (BrivorioWithBilling)getActivity();
                            // Each click reads getActivity again, so the purchase is requested
                            // from whichever activity hosts the fragment at click time.
                            activity.buyProduct("remove_ads_permanent");
                        }
                    });

            boolean isTrialUnused = ((BrivorioWithInAppPurchases)getActivity())
                    .isTrialUnused();

            View tryButton;
            try {
                // A layout without a try button ends the update here, after the check mark and
                // button container have already been switched.
                tryButton = ViewUtils.findViewOrThrow(view, AppResources.Ids.in_app_try_button);
            } catch (ViewNotFoundException e) {
                return;
            }
            if (isTrialUnused) {
                tryButton.setVisibility(View.VISIBLE);
                tryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrivorioWithInAppPurchases act = (BrivorioWithInAppPurchases)getActivity();
                        act.startTrial();
                        // After starting the trial the views are rebuilt from getView, so if
                        // startTrial marks the trial as used, the try button disappears on the
                        // next pass.
                        updatePurchaseViews(getView());
                    }
                });
            } else
                tryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onProductsLoaded(List<ProductDetails> list) {
        new StringBuilder("productsUpdated, list: ").append(list);
        int buttonId = AppResources.Ids.in_app_buy_button;
        // The price suffix comes from the premium product in BillingHelper, not from the list
        // passed in. The button is looked up through the activity, so it only changes while the
        // page is inflated and attached.
        String buttonText = BillingHelper.getPriceSuffix(Products.PREMIUM);
        final Button buyButton = (Button) this.getActivity()
                .findViewById(buttonId);
        if (buyButton != null) {
            buyButton.setText(getResources().getString(
                    AppResources.Strings.buy,
                    buttonText));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, and unregistering in onDestroy, lets price updates arrive for the
        // whole fragment lifetime, including while the view is being recreated.
        BillingHelper.addListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(
                AppResources.Layouts.in_app_purchase_layout, container, false);
        Activity activity = this.getActivity();
        if (activity != null) {
            // The app's manifest label is formatted into the intro text; without an attached
            // activity, the description keeps its layout text.
            String desc = getString(
                    activity.getApplicationInfo().labelRes);
            ViewUtils.setTextFormatted(fragmentView,
                    AppResources.Ids.in_app_description,
                    AppResources.Strings.purchases_detailed_intro_description,
                    desc);
        }
        updatePurchaseViews(fragmentView);
        return fragmentView;
    }

    @Override
    public final void onDestroy() {
        // Unregistering before super.onDestroy stops BillingHelper from calling back into a
        // destroyed fragment.
        BillingHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        BrivorioWithBilling activity = (BrivorioWithBilling) getActivity();
        // Cached product details are applied first so the buy button shows a price at once; a null
        // or empty cache skips this and waits for the listener.
        if (BillingHelper.getDetails() != null && !BillingHelper.getDetails().isEmpty())
            onProductsLoaded(BillingHelper.getDetails());
        activity.syncBillingState();
        // Refreshes from the activity's in_app_frame rather than getView, so if that id is absent,
        // the null check in updatePurchaseViews skips the update.
        updatePurchaseViews(getActivity().findViewById(AppResources.Ids.in_app_frame));
    }
}
