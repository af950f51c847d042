/*
 * Pairs a DatabasesActivity with one DownloadItem, so that a later run calls that activity's
 * showDownloadPrompt for the item; both references are fixed at construction.
 */
package com.brivorio.auxiliaryActivities;

import unnamed.DownloadItem;

// Shows the download prompt for an item again
public final class ShowDownloadPromptRunnable implements Runnable {
    final DatabasesActivity activity;
    final DownloadItem item;

    public ShowDownloadPromptRunnable(final DatabasesActivity activity, final DownloadItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Lets the download prompt be shown from a Runnable, for example when posted to run later.
        activity.showDownloadPrompt(this.item);
    }
}
