package com.milerel.webutils.services.hardware.cashdrawer;

/**
 * Interface representing a cash drawer.
 */
public interface CashDrawer {

    /**
     * Sends the command that pops the drawer open.
     * @throws CashDrawerException if the pop request fails
     */
    public void popDrawer() throws CashDrawerException;
}
