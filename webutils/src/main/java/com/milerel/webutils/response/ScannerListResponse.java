/*
 * Carries a list of scanner names as a non-pollable response tagged "scannerListResponse". Names
 * arrive through the copying constructor, the setter, or one at a time through addScanner.
 */
package com.milerel.webutils.response;

import java.util.ArrayList;
import java.util.Collection;

public final  class ScannerListResponse extends ServiceResponse {
   private ArrayList<String> scanners;

   @Override
   public String getResponseType() {
      return "scannerListResponse";
   }
   
   
   public void addScanner(String scanner) {
      // The no-arg constructor leaves the list null, so the first add creates it; repeated names
      // are appended again.
      if (scanners == null) { scanners = new ArrayList<>();}
      scanners.add(scanner);
   }

   public ScannerListResponse(Collection<String> scanners) {
      this.scanners = new ArrayList<String>(scanners);
   }
   
   @Override
   public boolean isPollable() {
      return false;
   }

   /**
    * @return the scanners
    */
   public ArrayList<String> getScanners() {
      return scanners;
   }

   /**
    * @param scanners the scanners to set
    */
   public void setScanners(ArrayList<String> scanners) {
      this.scanners = scanners;
   }

   public ScannerListResponse() {
   }
}
