/*
 * Keeps one access object per user name in a concurrent map inside a lazily created single
 * instance and serves it as the Derby store. Authenticating stores a new access object under the
 * user name. An existing one is kept when its credentials still match and is closed and replaced
 * when they differ. Lookups return it only while it reports itself authenticated. Closing removes
 * the entry first, then closes its connections and clears its credentials. A shared enabled flag
 * gates lookup and authentication, which fail with status 409 while it is off.
 */
package com.milerel.webutils.services.software.store;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Store service implementation for Apache Derby
 */
public final class DerbyStoreService implements StoreService<DerbyStoreServiceDatabaseAccess> {

    private static final Logger LOG = Logger.getLogger(DerbyStoreService.class.getName());
    /**
     * Volatile so that double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile DerbyStoreService instance = null;
    private final ConcurrentHashMap<String, DerbyStoreServiceDatabaseAccess> dbaMap;
    private boolean enabled;

    private DerbyStoreService() {
        this.enabled = true;
        this.dbaMap = new ConcurrentHashMap<>();
    }

    /**
     * Ensure that access to the database is singular.
     *
     * @return singular instance of this class
     */
    public static DerbyStoreService getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            // get the critical lock
            synchronized (DerbyStoreService.class) {
                // double check the null guard
                if (instance == null) {
                    instance = new DerbyStoreService();
                }
            }
        }
        return instance;
    }

    @Override
    public void closeAllStorages() {
        // Each key goes through closeUserStorage, which removes it from the map as the loop runs;
        // ConcurrentHashMap key iteration tolerates that removal.
        this.dbaMap.keySet().forEach((userName) -> {
            closeUserStorage(userName);
        });
    }

    @Override
    public DerbyStoreServiceDatabaseAccess getUserStorage(String userName) throws DerbyAccessError {
        if (this.enabled) {
            DerbyStoreServiceDatabaseAccess dba = this.dbaMap.get(userName);
            // A missing entry and an entry that is no longer authenticated both give
            // USER_NOT_AUTHORISED, so the caller sees status 403 either way.
            if (dba == null) {
                throw new DerbyAccessError(DerbyAccessError.DerbyErrorType.USER_NOT_AUTHORISED);                
            } else if (!dba.isAuthenticated()) {
                throw new DerbyAccessError(DerbyAccessError.DerbyErrorType.USER_NOT_AUTHORISED);
            }
            return dba;
        } else {
            throw new WebApplicationException("All database access is disabled. Are you running as a service?", 409);
        }
    }

    @Override
    public synchronized void authenticateUserStorage(String userName, String password, String key) throws DerbyAccessError {
        if (this.enabled) {
            DerbyStoreServiceDatabaseAccess dba = this.dbaMap.get(userName);
            if (dba != null) {
                // check if current credentials match
                if (!dba.needAuthentication(userName, userName, password, key)) {
                    return;
                }
                // The stored credentials differ, so the old entry is removed and closed before a
                // fresh one is stored below.
                closeUserStorage(userName);
            }
            // The user name is passed as both of the first two constructor arguments.
            dba = new DerbyStoreServiceDatabaseAccess(userName, userName, password, key);            
            this.dbaMap.put(userName, dba);
        } else {
            throw new WebApplicationException("All database access is disabled. Are you running as a service?", 409);
        }
    }

    @Override
    public void closeUserStorage(String userName) {
        // remove from map
        DerbyStoreServiceDatabaseAccess dba = this.dbaMap.remove(userName);
        if (dba != null) {
            dba.closeAll();
            dba.clearCredentials();
        }
    }

    @Override
    public ArrayList getOpenStorages() {
        ArrayList storages = new ArrayList<>();
        this.dbaMap.keySet().forEach((userName) -> {
            storages.add(userName);
        });
        return storages;
    }

    @Override
    public void disable() {
        this.enabled = false;
    }

    @Override
    public void enable() {
        this.enabled = true;
    }

}
