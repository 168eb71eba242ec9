/*
 * Names one field and an ascending or descending order for sorting results.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NitriteQuerySort {

	private String field;
	private NitriteSort sortOrder;

	public enum NitriteSort {
		asc,
		desc
	}
}
