/*
 * Dialog action that opens the app store from the given activity, then disables any future rate
 * popups.
 */
package com.brivorio.activities;

import unnamed.AppStore;

final class RatePopupStoreTask implements Runnable {

    final BrivorioWithRatePopup popup;

    RatePopupStoreTask(final BrivorioWithRatePopup popup) {
        this.popup = popup;
    }

    @Override
    public final void run() {
        AppStore.openStore(popup);
        popup.disableRatePopup();
    }
}
