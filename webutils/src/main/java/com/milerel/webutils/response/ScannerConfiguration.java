package com.milerel.webutils.response;

import com.milerel.webutils.common.ScannerValuesConverter;
import com.milerel.webutils.request.ScannerServiceRequest;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Response that carries one scanner's settings. The field defaults apply only through the
 * no-argument constructor, for example when JSON leaves a field out. The other constructors
 * overwrite every field except scanner, multiAllowed and row.
 */
public final class ScannerConfiguration extends ServiceResponse {
   private String scanner = "";
   private Integer resolution = 100;
   /**
    * The color, scanDuplex and autoScan values pass through ScannerValuesConverter when read from
    * JSON. The same annotation sits on the field and on its setter, so both must be changed
    * together.
    */
   @JsonDeserialize(converter = ScannerValuesConverter.class)
   private java.lang.Integer color;
   private Double clipx1 = 0.0;
   private Double clipx2 = 0.0;
   private Double clipy1 = 0.0;
   private Double clipy2 = 0.0;
   private Integer angle = 0;
   private Integer fileFormat = 1;
   private Integer contrast = 50;
   private Integer brightness = 50;
   private Integer maxSize = 1000000;
   private Integer feeder = 0;
   private Integer imageQuality = 100;
   private Boolean multiAllowed = true;
   private Integer row;

   @JsonDeserialize(converter = ScannerValuesConverter.class)
   private Integer scanDuplex;

   @JsonDeserialize(converter = ScannerValuesConverter.class)
   private Integer autoScan;

   private Boolean enabled = true;
   
   /**
    * Builds a request from these settings, passing null where the scanner name would go. The
    * scanner, multiAllowed, row and peer values are not carried over. Arguments are positional, so
    * their order must follow the ScannerServiceRequest constructor exactly, with clips as x1, x2,
    * y1, y2.
    */
   public ScannerServiceRequest asRequest() {
      return new ScannerServiceRequest(null, resolution, color, clipx1, clipx2, clipy1, clipy2, 
                angle, fileFormat, contrast, brightness, maxSize, feeder, imageQuality,
                scanDuplex, autoScan, enabled);
   }

   /**
    * Takes the peer explicitly. A null argument replaces the field default with null rather than
    * keeping it.
    */
   public ScannerConfiguration(Integer resolution, Integer color, Double clipx1, Double clipx2, 
           Double clipy1, Double clipy2, Integer angle, Integer fileFormat, Integer contrast, 
           Integer brightness, Integer maxSize, Integer feeder, Integer imageQuality,
           Integer scanDuplex, Integer autoScan, Boolean enabled, Long peer) {
      this.resolution = resolution;
      this.color = color;
      this.clipx1 = clipx1;
      this.clipx2 = clipx2;
      this.clipy1 = clipy1;
      this.clipy2 = clipy2;
      this.angle = angle;
      this.fileFormat = fileFormat;
      this.contrast = contrast;
      this.brightness = brightness;
      this.maxSize = maxSize;
      this.feeder = feeder;
      this.imageQuality = imageQuality;
      this.scanDuplex = scanDuplex;
      this.autoScan = autoScan;
      this.enabled = enabled;
      this.peer = peer;
   }
   
   /**
    * Same as the constructor above, but marks peer as -1, the same value the other response types'
    * shorter constructors use.
    */
   public ScannerConfiguration(Integer resolution, Integer color, Double clipx1, Double clipx2, 
           Double clipy1, Double clipy2, Integer angle, Integer fileFormat, Integer contrast, 
           Integer brightness, Integer maxSize, Integer feeder, Integer imageQuality,
           Integer scanDuplex, Integer autoScan, Boolean enabled) {
      this.resolution = resolution;
      this.color = color;
      this.clipx1 = clipx1;
      this.clipx2 = clipx2;
      this.clipy1 = clipy1;
      this.clipy2 = clipy2;
      this.angle = angle;
      this.fileFormat = fileFormat;
      this.contrast = contrast;
      this.brightness = brightness;
      this.maxSize = maxSize;
      this.feeder = feeder;
      this.imageQuality = imageQuality;
      this.scanDuplex = scanDuplex;
      this.autoScan = autoScan;
      this.enabled = enabled;
      this.peer = -1L;
   }
   
   @Override
   public String getResponseType() {
      return "scannerConfigurationResponse";
   }

   @Override
   public boolean isPollable() {
      return false;
   }

   /**
    * @return the scanner
    */
   public String getScanner() {
      return scanner;
   }

   /**
    * @return the resolution
    */
   public Integer getResolution() {
      return resolution;
   }

   /**
    * @return the color
    */
   public Integer getColor() {
      return color;
   }

   /**
    * @return the clipx1
    */
   public Double getClipx1() {
      return clipx1;
   }

   /**
    * @return the clipx2
    */
   public Double getClipx2() {
      return clipx2;
   }

   /**
    * @return the clipy1
    */
   public Double getClipy1() {
      return clipy1;
   }

   /**
    * @return the clipy2
    */
   public Double getClipy2() {
      return clipy2;
   }

   /**
    * @return the angle
    */
   public Integer getAngle() {
      return angle;
   }

   /**
    * @return the fileFormat
    */
   public Integer getFileFormat() {
      return fileFormat;
   }

   /**
    * @return the contrast
    */
   public Integer getContrast() {
      return contrast;
   }

   /**
    * @return the brightness
    */
   public Integer getBrightness() {
      return brightness;
   }

   /**
    * @return the maxSize
    */
   public Integer getMaxSize() {
      return maxSize;
   }

   /**
    * @return the feeder
    */
   public Integer getFeeder() {
      return feeder;
   }

   /**
    * @return the imageQuality
    */
   public Integer getImageQuality() {
      return imageQuality;
   }

   /**
    * @return the multiAllowed
    */
   public Boolean getMultiAllowed() {
      return multiAllowed;
   }

   /**
    * @return the row
    */
   public Integer getRow() {
      return row;
   }

   /**
    * @return the scanDuplex
    */
   public Integer getScanDuplex() {
      return scanDuplex;
   }

   /**
    * @return the autoScan
    */
   public Integer getAutoScan() {
      return autoScan;
   }

   /**
    * @return the enabled
    */
   public Boolean getEnabled() {
      return enabled;
   }

   /**
    * @param scanner the scanner to set
    */
   public void setScanner(String scanner) {
      this.scanner = scanner;
   }

   /**
    * @param resolution the resolution to set
    */
   public void setResolution(Integer resolution) {
      this.resolution = resolution;
   }

   /**
    * @param color the color to set
    */
   @JsonDeserialize(converter = ScannerValuesConverter.class)
   public void setColor(Integer color) {
      this.color = color;
   }

   /**
    * @param clipx1 the clipx1 to set
    */
   public void setClipx1(Double clipx1) {
      this.clipx1 = clipx1;
   }

   /**
    * @param clipx2 the clipx2 to set
    */
   public void setClipx2(Double clipx2) {
      this.clipx2 = clipx2;
   }

   /**
    * @param clipy1 the clipy1 to set
    */
   public void setClipy1(Double clipy1) {
      this.clipy1 = clipy1;
   }

   /**
    * @param clipy2 the clipy2 to set
    */
   public void setClipy2(Double clipy2) {
      this.clipy2 = clipy2;
   }

   /**
    * @param angle the angle to set
    */
   public void setAngle(Integer angle) {
      this.angle = angle;
   }

   /**
    * @param fileFormat the fileFormat to set
    */
   public void setFileFormat(Integer fileFormat) {
      this.fileFormat = fileFormat;
   }

   /**
    * @param contrast the contrast to set
    */
   public void setContrast(Integer contrast) {
      this.contrast = contrast;
   }

   /**
    * @param brightness the brightness to set
    */
   public void setBrightness(Integer brightness) {
      this.brightness = brightness;
   }

   /**
    * @param maxSize the maxSize to set
    */
   public void setMaxSize(Integer maxSize) {
      this.maxSize = maxSize;
   }

   /**
    * @param feeder the feeder to set
    */
   public void setFeeder(Integer feeder) {
      this.feeder = feeder;
   }

   /**
    * @param imageQuality the imageQuality to set
    */
   public void setImageQuality(Integer imageQuality) {
      this.imageQuality = imageQuality;
   }

   /**
    * @param multiAllowed the multiAllowed to set
    */
   public void setMultiAllowed(Boolean multiAllowed) {
      this.multiAllowed = multiAllowed;
   }

   /**
    * @param row the row to set
    */
   public void setRow(Integer row) {
      this.row = row;
   }

   /**
    * @param scanDuplex the scanDuplex to set
    */
   @JsonDeserialize(converter = ScannerValuesConverter.class)
   public void setScanDuplex(Integer scanDuplex) {
      this.scanDuplex = scanDuplex;
   }

   /**
    * @param autoScan the autoScan to set
    */
   @JsonDeserialize(converter = ScannerValuesConverter.class)
   public void setAutoScan(Integer autoScan) {
      this.autoScan = autoScan;
   }

   /**
    * @param enabled the enabled to set
    */
   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Used when deserializing. Fields keep their initializer defaults, and peer stays null here
    * instead of -1.
    */
   public ScannerConfiguration() {
   }
}
