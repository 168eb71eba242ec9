package com.milerel.webutils.response;

import com.milerel.webutils.common.GlobalConstants;
import com.milerel.webutils.common.settings.Settings;

import java.util.ArrayList;

/**
 * Response describing a station. station and stationId always hold the same value, set by the
 * constructor and by both setters.
 */
public final class StationResponse extends ServiceResponse {
      private Long station = 0L;
      private Long stationId = 0L;
      /**
       * Filled in when the object is created, and set again by the full constructor.
       */
      private String version = GlobalConstants.getVersion();
      private java.util.ArrayList<String> macs = new java.util.ArrayList<String>();
      private Settings settings = null;
      private String prefferedVersion = null;
      private Boolean allowStream = false;
      public StationResponse(Long station, ArrayList<String> macs, Settings settings, String prefferedVersion, Boolean allowStream, Long peer) {
         this.station = station;
         // The same id is kept under both names, so JSON carries both.
         this.stationId = station;
         // The list is stored as given, not copied. A null argument replaces the empty default
         // list with null.
         this.macs = macs;
         this.settings = settings;
         this.version = GlobalConstants.getVersion();
         this.prefferedVersion = prefferedVersion;
         this.peer  = peer;
         this.allowStream = allowStream;
      }
      public StationResponse(Long station, ArrayList<String> macs, Settings settings, String prefferedVersion, Boolean allowStream) {
         // Delegates with peer set to -1.
         this(station, macs, settings, prefferedVersion, allowStream, -1L);         
      }
      @Override
      public String getResponseType() {
         return "stationResponse";
      }
      
      /**
       * @param station the station to set
       */
      public void setStation(Long station) {
         // Setting either name updates both fields, to keep them equal.
         this.station = station;
         this.stationId = station;
      }

      /**
       * @param stationId the stationId to set
       */
      public void setStationId(Long stationId) {
         // Setting either name updates both fields, to keep them equal.
         this.station = stationId;
         this.stationId = stationId;
      }

      @Override
      public boolean isPollable() { return true; }

    /**
     * @return the station
     */
    public Long getStation() {
        return station;
    }

    /**
     * @return the stationId
     */
    public Long getStationId() {
        return stationId;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the macs
     */
    public java.util.ArrayList<String> getMacs() {
        return macs;
    }

    /**
     * @return the settings
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * @return the prefferedVersion
     */
    public String getPrefferedVersion() {
        return prefferedVersion;
    }

    /**
     * @return the allowStream
     */
    public Boolean getAllowStream() {
        return allowStream;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        // Overrides the value taken from GlobalConstants.
        this.version = version;
    }

    /**
     * @param macs the macs to set
     */
    public void setMacs(ArrayList<String> macs) {
        this.macs = macs;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * @param prefferedVersion the prefferedVersion to set
     */
    public void setPrefferedVersion(String prefferedVersion) {
        this.prefferedVersion = prefferedVersion;
    }

    /**
     * @param allowStream the allowStream to set
     */
    public void setAllowStream(Boolean allowStream) {
        this.allowStream = allowStream;
    }

      public StationResponse() {
      }
}
