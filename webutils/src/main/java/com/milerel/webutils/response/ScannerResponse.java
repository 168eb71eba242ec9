package com.milerel.webutils.response;

public final class ScannerResponse extends ServiceResponse {
   private String base64Str = "";
   private Integer row = -1;
   private Integer maxSize = 100000;
   private Boolean isLast = true;

   /**
    * isLast is not a constructor argument, so it stays true unless setIsLast is called. Peer is
    * set from the caller.
    */
   public ScannerResponse(String base64str, Integer row, Integer maxSize, Long peer) {
      this.base64Str = base64str;
      this.maxSize = maxSize;
      this.row = row;
      this.peer = peer;
   }
   
   public ScannerResponse(String base64str, Integer row, Integer maxSize) {
      // Delegates with peer set to -1.
      this(base64str, row, maxSize, -1L);
   }

   @Override
   public String getResponseType() {
      return "scannerResponse";
   }
   
   @Override
   public boolean isPollable() {
      // Pollable, unlike the other scanner responses.
      return true;
   }

   /**
    * @return the base64Str
    */
   public String getBase64Str() {
      return base64Str;
   }

   /**
    * @return the row
    */
   public Integer getRow() {
      return row;
   }

   /**
    * @return the maxSize
    */
   public Integer getMaxSize() {
      return maxSize;
   }

   /**
    * @return the isLast
    */
   public Boolean getIsLast() {
      return isLast;
   }

   /**
    * @param base64Str the base64Str to set
    */
   public void setBase64Str(String base64Str) {
      this.base64Str = base64Str;
   }

   /**
    * @param row the row to set
    */
   public void setRow(Integer row) {
      this.row = row;
   }

   /**
    * @param maxSize the maxSize to set
    */
   public void setMaxSize(Integer maxSize) {
      this.maxSize = maxSize;
   }

   /**
    * @param isLast the isLast to set
    */
   public void setIsLast(Boolean isLast) {
      this.isLast = isLast;
   }

   public ScannerResponse() {
   }   
}
