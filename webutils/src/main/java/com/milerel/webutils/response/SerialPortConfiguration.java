package com.milerel.webutils.response;

import com.milerel.webutils.request.SerialServiceRequest;

/**
 * Unlike the other responses this class is not final, but isPollable is final so subclasses cannot
 * change it.
 */
public class SerialPortConfiguration extends ServiceResponse {
   /**
    * The defaults COM1, 9600 baud, 8 data bits, parity 0, 1 stop bit and flow control 0 apply only
    * through the no-argument constructor.
    */
   private String port = "COM1";
   private Integer baud = 9600;
   private Integer dataBits = 8;
   private Integer parity = 0;
   private Integer stopBits = 1;
   private Integer flowControl = 0;

   @Override
   public String getResponseType() {
      return "serialPortConfigurationResponse";
   }   

   /**
    * Peer is not set here and stays null.
    */
   public SerialPortConfiguration(String port, Integer baud, Integer dataBits, Integer parity, Integer stopBits, Integer flowControl) {
      this.port = port;
      this.baud = baud;
      this.dataBits = dataBits;
      this.parity = parity;
      this.stopBits = stopBits;
      this.flowControl = flowControl;
   }
   
   /**
    * Copies each setting from the request as is, with no checks. A null request throws a
    * NullPointerException, and peer stays null.
    */
   public SerialPortConfiguration(SerialServiceRequest request) {
      this.port = request.getPort();
      this.baud = request.getBaud();
      this.dataBits = request.getDataBits();
      this.parity = request.getParity();
      this.stopBits = request.getStopBits();
      this.flowControl = request.getFlowControl();
   }   
   
   @Override
   public final boolean isPollable() {
      return false;
   }

   /**
    * @return the port
    */
   public String getPort() {
      return port;
   }

   /**
    * @return the baud
    */
   public Integer getBaud() {
      return baud;
   }

   /**
    * @return the dataBits
    */
   public Integer getDataBits() {
      return dataBits;
   }

   /**
    * @return the parity
    */
   public Integer getParity() {
      return parity;
   }

   /**
    * @return the stopBits
    */
   public Integer getStopBits() {
      return stopBits;
   }

   /**
    * @return the flowControl
    */
   public Integer getFlowControl() {
      return flowControl;
   }

   /**
    * @param port the port to set
    */
   public void setPort(String port) {
      this.port = port;
   }

   /**
    * @param baud the baud to set
    */
   public void setBaud(Integer baud) {
      this.baud = baud;
   }

   /**
    * @param dataBits the dataBits to set
    */
   public void setDataBits(Integer dataBits) {
      this.dataBits = dataBits;
   }

   /**
    * @param parity the parity to set
    */
   public void setParity(Integer parity) {
      this.parity = parity;
   }

   /**
    * @param stopBits the stopBits to set
    */
   public void setStopBits(Integer stopBits) {
      this.stopBits = stopBits;
   }

   /**
    * @param flowControl the flowControl to set
    */
   public void setFlowControl(Integer flowControl) {
      this.flowControl = flowControl;
   }

   public SerialPortConfiguration() {
   }

   @Override
   public String toString() {
       // Lists only the six port settings, and leaves out peer.
       return "SerialPortConfiguration(port=" + this.getPort() + ", baud=" + this.getBaud() + ", dataBits=" + this.getDataBits() + ", parity=" + this.getParity() + ", stopBits=" + this.getStopBits() + ", flowControl=" + this.getFlowControl() + ")";
   }
}
