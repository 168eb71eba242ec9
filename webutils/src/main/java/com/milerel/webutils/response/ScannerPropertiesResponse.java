/*
 * Reports what a scanner supports: its resolutions, its colour modes and two integer settings for
 * feeder and flatbed. It is sent as a non-pollable response tagged "scannerPropertiesResponse".
 */
package com.milerel.webutils.response;

import java.util.ArrayList;
import java.util.List;

public final class ScannerPropertiesResponse extends ServiceResponse {
   private java.util.List<Integer> resolutionsList = new ArrayList<Integer>();
   private java.util.List<Integer> colorModesList = new ArrayList<Integer>();
   /**
    * These defaults and the empty lists hold only after the no-arg constructor, because both other
    * constructors overwrite all four fields.
    */
   private Integer feederFU = 1;
   private Integer flatBedFU = 0;
   
   
   /**
    * The lists are stored by reference rather than copied, so later changes made by the caller
    * show up in this response.
    */
   public ScannerPropertiesResponse(List<Integer> resolutionsList, List<Integer> colorModesList, Integer feederFU, Integer flatBedFU, Long peer) {
      this.resolutionsList = resolutionsList;
      this.colorModesList = colorModesList;
      this.feederFU = feederFU;
      this.flatBedFU = flatBedFU;
      this.peer = peer;
   }   
   public ScannerPropertiesResponse(List<Integer> resolutionsList, List<Integer> colorModesList, Integer feederFU, Integer flatBedFU) {
      // Without a peer argument, the peer is set to -1.
      this(resolutionsList, colorModesList, feederFU, flatBedFU, -1L);
   }
   
   @Override
   public String getResponseType() {
      return "scannerPropertiesResponse";
   }

   @Override
   public boolean isPollable() {
      return false;
   }

   /**
    * @return the resolutionsList
    */
   public java.util.List<Integer> getResolutionsList() {
      // Returns the stored list itself, so changes made through it alter this response.
      return resolutionsList;
   }

   /**
    * @return the colorModesList
    */
   public java.util.List<Integer> getColorModesList() {
      return colorModesList;
   }

   /**
    * @return the feederFU
    */
   public Integer getFeederFU() {
      return feederFU;
   }

   /**
    * @return the flatBedFU
    */
   public Integer getFlatBedFU() {
      return flatBedFU;
   }

   /**
    * @param resolutionsList the resolutionsList to set
    */
   public void setResolutionsList(java.util.List<Integer> resolutionsList) {
      this.resolutionsList = resolutionsList;
   }

   /**
    * @param colorModesList the colorModesList to set
    */
   public void setColorModesList(java.util.List<Integer> colorModesList) {
      this.colorModesList = colorModesList;
   }

   /**
    * @param feederFU the feederFU to set
    */
   public void setFeederFU(Integer feederFU) {
      this.feederFU = feederFU;
   }

   /**
    * @param flatBedFU the flatBedFU to set
    */
   public void setFlatBedFU(Integer flatBedFU) {
      this.flatBedFU = flatBedFU;
   }

   public ScannerPropertiesResponse() {
   }
}
