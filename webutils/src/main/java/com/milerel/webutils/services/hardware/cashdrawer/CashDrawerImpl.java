package com.milerel.webutils.services.hardware.cashdrawer;

import com.milerel.webutils.request.CashDrawerServiceRequest;

/**
 * CashDrawerImpl - a cash drawer that does nothing.
 */
public final class CashDrawerImpl implements CashDrawer {

    /**
     * @param request CashDrawerServiceRequest; not used
     */
    public CashDrawerImpl(final CashDrawerServiceRequest request) {
    }

    @Override
    public void popDrawer() throws CashDrawerException {
    }
}
