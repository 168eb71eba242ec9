/*
 * Abstract base of the device requests, which Jackson reads polymorphically: the targetService
 * property in the JSON picks the concrete subclass, and because the type id is an existing,
 * visible property, its value is also stored in targetService. Each subtype name comes from one of
 * the string constants here, so changing a constant changes the JSON value that clients must send.
 * peer and targetAction ride along on every request, and their accessors are final, so subclasses
 * cannot override them.
 */
package com.milerel.webutils.request;

import com.milerel.webutils.common.ObjectsToPeerConverter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * For example, JSON whose targetService is "scaleService" becomes a ScaleServiceRequest, and its
 * remaining properties are bound to that class's fields.
 */
@JsonTypeInfo(use = Id.NAME, include = As.EXISTING_PROPERTY, property = "targetService", visible = true)
@JsonSubTypes({
    @Type(value = CheckReaderServiceRequest.class, name = ServiceRequest.CHECK_READER_SERVICE)
    , @Type(value = CashDrawerServiceRequest.class, name = ServiceRequest.CASH_DRAWER_SERVICE)
    , @Type(value = PrinterServiceRequest.class, name = ServiceRequest.PRINTER_SERVICE)
    , @Type(value = ScaleServiceRequest.class, name = ServiceRequest.SCALE_SERVICE)
    , @Type(value = ScannerServiceRequest.class, name = ServiceRequest.SCANNER_SERVICE)
	, @Type(value = ClockServiceRequest.class, name = ServiceRequest.CLOCK_SERVICE)
	, @Type(value = BankPosServiceRequest.class, name = ServiceRequest.BANK_POS_SERVICE)
    , @Type(value = SerialServiceRequest.class, name = ServiceRequest.SERIAL_SERVICE)    
    , @Type(value = StationServiceRequest.class, name = ServiceRequest.STATION_SERVICE)    
})
public abstract class ServiceRequest {
    public static final String PRINTER_SERVICE="printerService";
	public static final String SCALE_SERVICE="scaleService";
	public static final String SCANNER_SERVICE="scannerService";
	public static final String SERIAL_SERVICE="serialService";
    public static final String STATION_SERVICE="stationService";
	public static final String CHECK_READER_SERVICE="checkReaderService";
    public static final String STORE_SERVICE="storeService";
    public static final String SCALE_BARCODE_SERVICE="scaleBarcodeService";
    public static final String CASH_DRAWER_SERVICE="cashDrawerService";
	// Equals the property name that the @JsonTypeInfo annotation reads.
	public static final String TARGET_SERVICE = "targetService";
	public static final String CLOCK_SERVICE = "clockService";
	public static final String BANK_POS_SERVICE = "bankPosService";

	// Incoming peer values go through ObjectsToPeerConverter before being stored as a Long.
	@JsonDeserialize(converter = ObjectsToPeerConverter.class)
    public Long peer;
    private String targetService;
    private String targetAction;

    public final Long getPeer() {
        return peer;
    }

    public final String getTargetService() {
        return targetService;
    }

    public final String getTargetAction() {
        return targetAction;
    }

    public final void setPeer(Long peer) {
        this.peer = peer;
    }

    public final void setTargetService(String targetService) {
        this.targetService = targetService;
    }

    public final void setTargetAction(String targetAction) {
        this.targetAction = targetAction;
    }
}
