/*
 * Contract for a service that opens, authenticates, lists and closes named user storages, each
 * giving database access of type T, and that can be disabled or enabled as a whole.
 */
package com.milerel.webutils.services.software.store;

import java.util.ArrayList;

public interface StoreService<T extends StoreServiceDatabaseAccess> {
    
    String DATABASE_DIRECTORY = "../bsn_storage/";
    String STORAGE_PATH_PREFIX = "../bsn_storage/STORE_";
    
    void closeAllStorages();
    
    T getUserStorage(String storageName) throws Exception;
    
    void authenticateUserStorage(String storageName, String password, String key) throws Exception;
    
    void closeUserStorage(String storageName);
    
    ArrayList getOpenStorages();
    
    void disable();
    
    void enable();
}
