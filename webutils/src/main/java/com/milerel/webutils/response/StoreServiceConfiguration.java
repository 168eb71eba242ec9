/*
 * A response with no fields of its own, tagged "storeServiceConfiguration" and not pollable.
 */
package com.milerel.webutils.response;

public final class StoreServiceConfiguration extends ServiceResponse {
   @Override
   public String getResponseType() {
      return "storeServiceConfiguration";
   }

   @Override
   public boolean isPollable() {
      return false;
   }
}
