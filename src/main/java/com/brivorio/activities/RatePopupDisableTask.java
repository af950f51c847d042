/*
 * Dialog action that permanently turns off the rate popup by clearing its preference flag.
 */
package com.brivorio.activities;

final class RatePopupDisableTask implements Runnable {

    final BrivorioWithRatePopup popup;

    RatePopupDisableTask(final BrivorioWithRatePopup popup) {
        this.popup = popup;
    }

    @Override
    public final void run() {
        popup.disableRatePopup();
    }

}
