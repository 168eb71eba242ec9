/*
 * Generic storage contract over named collections of documents: create, read, page, update and
 * delete whole collections or single documents by key, delete or select documents by query, list
 * collection names and clear everything. The four type parameters fix the key, document, document
 * list and query types, so each backend plugs in its own representations.
 */
package com.milerel.webutils.services.software.store;

import java.util.List;

public interface StoreServiceDatabaseAccess<KeyType, DocumentType, ListType, QueryType> {
    
    void createCollection(String collectionName, ListType data) throws Exception;
    
    ListType readCollection(String collectionName) throws Exception;
    
    ListType readCollectionPage(String collectionName, int pageNumber, int pageSize) throws Exception;
    
    void updateCollection(String collectionName, ListType dataList) throws Exception;
    
    void deleteCollection(String collectionName) throws Exception;
    
    void createDocument(String collectionName, DocumentType data) throws Exception;
    
    DocumentType readDocument(String collectionName, KeyType id) throws Exception;
    
    void updateDocument(String collectionName, DocumentType data, KeyType objectId) throws Exception;
    
    void deleteDocument(String collectionName, KeyType objectId) throws Exception;
    
    void deleteDocuments(String collectionName, QueryType query) throws Exception;
    
    ListType queryCollection(String collectionName, QueryType query) throws Exception;
    
    void clearStorage() throws Exception;
    
    List listCollectionNames() throws Exception;
}
