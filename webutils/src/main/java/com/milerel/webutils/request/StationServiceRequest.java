/*
 * Station request holding a preferred version, a station id, a Settings object and a stream flag.
 */
package com.milerel.webutils.request;

import com.milerel.webutils.common.settings.Settings;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public final class StationServiceRequest extends ServiceRequest {
	/**
	 * Sets all four fields from the arguments; with the no-arg constructor, allowStream stays
	 * null, stationId is 0 and the other two are null.
	 */
	public StationServiceRequest(String preferredVersion,Long stationId,Settings settings,Boolean allowStream) {
            this.preferredVersion=preferredVersion;
            this.stationId=stationId;
			this.settings=settings;
			this.allowStream=allowStream;
	}
        
	private String preferredVersion = null;
	private Long stationId=0L;
	private Settings settings=null;
	private Boolean allowStream;
}
