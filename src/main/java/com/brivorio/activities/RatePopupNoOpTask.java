/*
 * Dialog action that does nothing, so the rate popup stays enabled for later openings.
 */
package com.brivorio.activities;

final class RatePopupNoOpTask implements Runnable {
    final BrivorioWithRatePopup popup;

    RatePopupNoOpTask(final BrivorioWithRatePopup popup) {
        this.popup = popup;
    }

    @Override
    public final void run() {
    }
}
