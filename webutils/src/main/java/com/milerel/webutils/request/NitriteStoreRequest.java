/*
 * Bundles a Nitrite store call: database, collection, one document or a list of them, credentials,
 * a query tree, a sort and paging values; it does not extend ServiceRequest.
 */
package com.milerel.webutils.request;

import java.util.ArrayList;

import org.dizitart.no2.Document;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class NitriteStoreRequest {
	private String database;
	private String code;
	private String collection;
	private Document document;
	private ArrayList<Document> content;
	private String username;
	private String password;
	private NitriteQuery query;
	private NitriteQuerySort sort;
	private Integer pageNumber;
	private Integer pageSize;
}
