/*
 * Holds one configuration object for each device service, plus a version counter and a stream
 * flag, and is sent back as a "settingsResponse". Every setter except setVersion raises the
 * version by one before storing its value, so the version counts how many replacements have been
 * made since it was last set directly. The getters return the stored objects themselves, so
 * changes made through them do not move the version.
 */
package com.milerel.webutils.common.settings;

import com.milerel.webutils.response.BankPosConfiguration;
import com.milerel.webutils.response.CashDrawerConfiguration;
import com.milerel.webutils.response.CheckReaderConfiguration;
import com.milerel.webutils.response.ClockConfiguration;
import com.milerel.webutils.response.PrinterConfiguration;
import com.milerel.webutils.response.ScaleConfiguration;
import com.milerel.webutils.response.ScannerConfiguration;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.response.StoreServiceConfiguration;

import java.util.HashMap;

/** This class is a representation of the Settings object
 * Contains:
 * version tag which can be controlled by a setter method
 * individual settings for each service
 */
public final class Settings extends ServiceResponse {

    /**
     * Starts at -1 from the constructor, so two setter calls after construction give 1 (-1, 0, 1).
     */
    private Long version;
    private CashDrawerConfiguration cashDrawerService = new CashDrawerConfiguration();
    private CheckReaderConfiguration checkReaderService = new CheckReaderConfiguration();
    private ClockConfiguration clockConfiguration;
    private BankPosConfiguration bankPosConfiguration;
    private PrinterConfiguration printerService = new PrinterConfiguration();
    private ScaleConfiguration scaleService = new ScaleConfiguration();
    /**
     * Keyed by the scanner name; putting the same name twice replaces the earlier configuration.
     */
    private HashMap<String, ScannerConfiguration> scannerService = new HashMap<>();
    private StoreServiceConfiguration storeService = new StoreServiceConfiguration();
    private Boolean allowStream;

    /**
     * Clock and bank POS configurations are built here, while the other services get theirs from
     * field initializers. Streaming is allowed by default.
     */
    public Settings() {
        super();
        this.clockConfiguration = new ClockConfiguration();
        this.bankPosConfiguration = new BankPosConfiguration();
        this.version = -1L;
        this.allowStream = true;

    }

    @Override
    public String getResponseType() {
        // Type tag reported for this response.
        return "settingsResponse";
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public CashDrawerConfiguration getCashDrawerService() {
        return cashDrawerService;
    }

    public void setCashDrawerService(CashDrawerConfiguration cashDrawerService) {
        // The version is raised before the new value is stored, and the same step appears in every
        // setter below.
        this.version++;
        this.cashDrawerService = cashDrawerService;
    }

    public CheckReaderConfiguration getCheckReaderService() {
        return checkReaderService;
    }

    public PrinterConfiguration getPrinterService() {
        return printerService;
    }

    public void setPrinterService(PrinterConfiguration printerService) {
        this.version++;
        this.printerService = printerService;
    }

    public void setCheckReaderService(CheckReaderConfiguration checkReaderService) {
        this.version++;
        this.checkReaderService = checkReaderService;
    }

    public ClockConfiguration getClockConfiguration() {
        return clockConfiguration;
    }

    public void setClockConfiguration(ClockConfiguration clockConfiguration) {
        this.version++;
        this.clockConfiguration = clockConfiguration;
    }
    
    public void setBankPosConfiguration(BankPosConfiguration bankPosConfiguration) {
        this.version++;
        this.bankPosConfiguration = bankPosConfiguration;
    }

    public BankPosConfiguration getBankPosConfiguration() {
        return bankPosConfiguration;
    }
    
    public ScaleConfiguration getScaleService() {
        return scaleService;
    }

    public void setScaleService(ScaleConfiguration scaleService) {
        this.version++;
        this.scaleService = scaleService;
    }

    /**
     * Returns the live map, so entries added through it do not raise the version, unlike the
     * two-argument setScannerService.
     */
    public HashMap<String, ScannerConfiguration> getScannerService() {
        return scannerService;
    }

    /**
     * Replaces the whole map, which may be null; the keyed overload below recreates the map in
     * that case.
     */
    public void setScannerService(HashMap<String, ScannerConfiguration> scannerService) {
        this.version++;
        this.scannerService = scannerService;
    }
    
    /**
     * Adds or replaces the entry for one scanner and always raises the version once, even if the
     * same configuration is stored again.
     */
    public void setScannerService(String scanner, ScannerConfiguration scannerConfiguration) {
        this.version++;
        // Needed because the map setter above can leave the field null.
        if(this.scannerService == null){
            this.scannerService = new HashMap<>();
        }
        this.scannerService.put(scanner, scannerConfiguration);
    }

    public StoreServiceConfiguration getStoreService() {
        return storeService;
    }

    public void setStoreService(StoreServiceConfiguration storeService) {
        this.version++;
        this.storeService = storeService;
    }

    /**
     * Returns the Boolean as stored, so this can be null after setAllowStream(null).
     */
    public Boolean isAllowStream() {
        return allowStream;
    }

    public void setAllowStream(Boolean allowStream) {
        this.version++;
        this.allowStream = allowStream;
    }
    
    @Override
    public boolean isPollable() {
        // Marks this response as not pollable.
        return false;
    }

}
