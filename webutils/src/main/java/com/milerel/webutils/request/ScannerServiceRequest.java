/*
 * Holds scanner options in which every numeric setting defaults to null; color, scanDuplex and
 * autoScan go through ScannerValuesConverter when JSON is read, and the converter is declared on
 * both the field and its setter.
 */
package com.milerel.webutils.request;

import com.milerel.webutils.common.ScannerValuesConverter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ScannerServiceRequest extends ServiceRequest   {
    private String scanner = "";
    private Integer resolution = null;
    @JsonDeserialize(converter = ScannerValuesConverter.class)
    private Integer color= null;
    private Double clipx1= null;
    private Double clipx2= null;
    private Double clipy1= null;
    private Double clipy2= null;
    private Integer angle= null;
    private Integer fileFormat= null;
    private Integer contrast= null;
    private Integer brightness= null;
    private Integer maxSize= null;
    private Integer feeder= null;
    private Integer imageQuality= null;
    /**
     * multiAllowed and row are not among the long constructor's arguments, so requests built with
     * it keep true and null for them.
     */
    private Boolean multiAllowed= true;
    private Integer row;
    @JsonDeserialize(converter = ScannerValuesConverter.class)
    private Integer scanDuplex;
    @JsonDeserialize(converter = ScannerValuesConverter.class)
    private Integer autoScan;
    private Boolean enabled = true;
    
    /**
     * Copies each argument into its field as given, nulls included; the converter does not run
     * here, since it applies only when Jackson deserializes.
     */
    public ScannerServiceRequest(String scanner, Integer resolution, Integer color, Double clipx1, Double clipx2, Double clipy1, Double clipy2, Integer angle, Integer fileFormat, Integer contrast, Integer brightness, Integer maxSize, Integer feeder, Integer imageQuality,Integer scanDuplex,Integer autoScan,Boolean enabled) {
        this.scanner=scanner;
        this.resolution=resolution;
        this.color=color;
        this.clipx1=clipx1;
        this.clipx2=clipx2;
        this.clipy1=clipy1;
        this.clipy2=clipy2;
        this.angle=angle;
        this.fileFormat=fileFormat;
        this.contrast=contrast;
        this.brightness=brightness;
        this.maxSize=maxSize;
        this.feeder=feeder;
        this.imageQuality=imageQuality;     
        this.scanDuplex=scanDuplex;
        this.autoScan=autoScan;
        this.enabled=enabled;
    }

	@JsonDeserialize(converter = ScannerValuesConverter.class)
    public void setColor(Integer color) {
		this.color = color;
	}
	
	/**
	 * Same converter hook as setColor, applied to the duplex value.
	 */
	@JsonDeserialize(converter = ScannerValuesConverter.class)
    public void setScanDuplex(Integer scanDuplex) {
		this.scanDuplex = scanDuplex;
	}
	
	/**
	 * Same converter hook again, applied to the auto-scan value.
	 */
	@JsonDeserialize(converter = ScannerValuesConverter.class)
    public void setAutoScan(Integer autoScan) {
		this.autoScan = autoScan;
	}
}
