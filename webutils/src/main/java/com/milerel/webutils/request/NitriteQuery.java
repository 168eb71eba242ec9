/*
 * Query node for the Nitrite store: an operation with a key and value, or nested child queries
 * that form a tree, plus a negation flag.
 */
package com.milerel.webutils.request;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class NitriteQuery {
	private String key;
	private Object value;

	private NitriteOperation operation;
	private ArrayList<NitriteQuery> children = new ArrayList<>();
	private boolean not = false;

	public enum NitriteOperation {
		and,
		or,
		eq,
		gt,
		lt,
		gte,
		lte,
		in,
		regex
	}
}
