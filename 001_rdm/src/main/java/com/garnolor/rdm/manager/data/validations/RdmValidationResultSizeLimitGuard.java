/*
 * Caps how many elements limited collections may hold, using a counter that collections sharing
 * this guard raise through incrementSize. hasCapacity stays true while the counter is below the
 * maximum; the default maximum is 128 * 1024 = 131072.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.utils.ISizeLimitGuard;

import java.util.concurrent.atomic.AtomicInteger;

public class RdmValidationResultSizeLimitGuard implements ISizeLimitGuard {

    /**
     * AtomicInteger keeps individual increments from being lost when several threads share one
     * guard.
     */
    private AtomicInteger counter = new AtomicInteger(0);

    private final int MAX_SIZE;

    public RdmValidationResultSizeLimitGuard() {
        this(128 * 1024);
    }

    public RdmValidationResultSizeLimitGuard(int maxSize) {
        this.MAX_SIZE = maxSize;
    }

    @Override
    public boolean hasCapacity() {
        return counter.get() < MAX_SIZE;
    }

    @Override
    public void incrementSize() {
        counter.incrementAndGet();
    }

}
