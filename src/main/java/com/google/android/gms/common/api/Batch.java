/*
 * Groups an array of pending results under one base pending result: a status becomes a BatchResult
 * wrapping that array, and a_3 spreads from the batch to each entry.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.internal.zzlc;

public final class Batch extends zzlc {
    private PendingResult[] a;
    
    protected Batch() {
        super(null);
    }
    
    @Override
    public final Result a_5(Status status) {
        return new BatchResult(status, this.a);
    }
    
    // Also applied to every pending result held by this batch.
    @Override
    public final void a_3() {
        // The base class runs first, so the batch itself is handled before any of its entries.
        super.a_3();
        PendingResult[] pendingResults = this.a;
        int count = pendingResults.length;
        int index = 0;
        while(index < count) {
            PendingResult pendingResult = pendingResults[index];
            pendingResult.a_3();
            ++index;
        }
    }
}
