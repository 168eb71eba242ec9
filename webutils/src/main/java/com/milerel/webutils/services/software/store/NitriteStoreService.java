/*
 * Opens one password-protected Nitrite database file per user name and hands out its access object
 * while a shared enabled flag is on. For a user who already has an open database, authentication
 * compares a SHA-256 digest of the password with the one stored when that database was opened.
 * Otherwise it opens or creates the file under the storage directory and records both the access
 * object and the digest. The two maps, dbaMap and credentialMap, are kept in step: every path that
 * adds or removes a user touches both. Unknown users and wrong passwords get status 403; a
 * disabled service gives 409.
 */
package com.milerel.webutils.services.software.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import org.dizitart.no2.Nitrite;

public final class NitriteStoreService implements StoreService<NitriteStoreServiceDatabaseAccess> {

    /*
     * Constants 
     */
    public static final String AUTH = "auth";
    public static final String CLOSE_ALL = "closeAll";
    public static final String CLOSE_DB = "closeDb";
    public static final String CREATE_COLLECTION = "createCollection";
    public static final String UPDATE_COLLECTION = "updateCollection";
    public static final String LIST_DATABASES = "listDatabases";
    public static final String LIST_COLLECTIONS = "listCollections";
    public static final String DELETE_COLLECTIONS = "deleteCollections";
    public static final String READ_COLLECTION = "readCollection";
    public static final String DELETE_COLLECTION = "deleteCollection";
    public static final String READ_DOCUMENT = "readDocument";
    public static final String CREATE_DOCUMENT = "createDocument";
    public static final String UPDATE_DOCUMENT = "updateDocument";
    public static final String DELETE_DOCUMENT = "deleteDocument";
    public static final String DELETE_DOCUMENTS = "deleteDocuments";
    public static final String SEARCH_COLLECTION = "searchCollection";
    public static final String QUERY_COLLECTION = "queryCollection";
    public static final String READ_COLLECTION_PAGE = "readCollectionPage";
    private static final Logger LOG = Logger.getLogger(NitriteStoreService.class.getName());
    /**
     * Built during class initialization through getInstance, which sees null and constructs the
     * single instance; later calls return that same object.
     */
    private static NitriteStoreService instance = getInstance();
    private final ConcurrentHashMap<String, NitriteStoreServiceDatabaseAccess> dbaMap;
    /**
     * Digest of the password each open database was opened with, keyed like dbaMap, so repeat
     * authentication is checked without reopening the file.
     */
    private final ConcurrentHashMap<String, byte[]> credentialMap;
    private boolean enabled;

    /**
     * Applied by closeAllStorages to each map entry: drops the user from both maps, then commits
     * and closes that database.
     */
    private class StoragesConsumer implements BiConsumer<String, NitriteStoreServiceDatabaseAccess> {

        @Override
        public void accept(String userName, NitriteStoreServiceDatabaseAccess access) {
            dbaMap.remove(userName);
            credentialMap.remove(userName);
            access.getDb().commit();
            access.getDb().close();
        }

    }

    private NitriteStoreService() {
        this.enabled = true;
        this.dbaMap = new ConcurrentHashMap<>();
        this.credentialMap = new ConcurrentHashMap<>();
    }

    /**
     * String.valueOf turns a null password into the text "null" before hashing, so null still
     * yields a digest rather than an exception; a missing SHA-256 algorithm is rethrown unchecked.
     */
    private static byte[] passwordDigest(String password) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Ensure that access to a storage is singular.
     *
     * @return singular instance of this class
     */
    public static NitriteStoreService getInstance() {
        if (instance == null) {
            instance = new NitriteStoreService();
        }
        return instance;
    }

    @Override
    public void closeAllStorages() {
        // The consumer removes entries while forEach walks the same ConcurrentHashMap, which its
        // weakly consistent iteration allows.
        this.dbaMap.forEach(new StoragesConsumer());
    }

    @Override
    public NitriteStoreServiceDatabaseAccess getUserStorage(String userName) {
        if (this.enabled) {
            NitriteStoreServiceDatabaseAccess access = this.dbaMap.get(userName);
            if (access == null) {
                throw new WebApplicationException(403);
            }
            return access;
        } else {
            throw new WebApplicationException("All database access is disabled. Are you running as a service?", 409);
        }
    }

    @Override
    public synchronized void authenticateUserStorage(String userName, String password, String key) {
        if (this.enabled) {
            if (this.dbaMap.containsKey(userName)) {
                byte[] expected = this.credentialMap.get(userName);
                // MessageDigest.isEqual compares the full digests; a user already open under a
                // different password is refused with 403 rather than reopened.
                if (expected != null && MessageDigest.isEqual(expected, passwordDigest(password))) {
                    return;
                }
                throw new WebApplicationException(403);
            }
            try {
                // check if data storage directory exists
                if (!Files.exists(new File("../bsn_storage/").getAbsoluteFile().toPath())) {
                    Files.createDirectory(new File("../bsn_storage/").getAbsoluteFile().toPath());
                }
                File file = new File(DATABASE_DIRECTORY, "STORE_" + userName + ".db");
                // The file must sit directly in DATABASE_DIRECTORY: a user name such as "a/b"
                // gives a parent of DATABASE_DIRECTORY/STORE_a and is refused with 403.
                if (!new File(DATABASE_DIRECTORY).equals(file.getParentFile())) {
                    throw new WebApplicationException(403);
                }
                // openOrCreate creates a new file with these credentials or opens an existing one
                // only when they match; a mismatch raises Nitrite's SecurityException, mapped to
                // 403 below.
                Nitrite db = Nitrite.builder()
                        .compressed()
                        .filePath(file.getPath())
                        .openOrCreate(userName, password);
                // Both maps are filled only after the open succeeded, so a failed open leaves no
                // entry behind.
                this.credentialMap.put(userName, passwordDigest(password));
                this.dbaMap.put(userName, new NitriteStoreServiceDatabaseAccess(db));
            } catch (org.dizitart.no2.exceptions.SecurityException ex) {
                throw new WebApplicationException(ex.getMessage(), 403);
            } catch (IOException ex) {
                throw new WebApplicationException(ex.getMessage(), 503);
            }
        } else {
            throw new WebApplicationException("All database access is disabled. Are you running as a service?", 409);
        }
    }

    @Override
    public void closeUserStorage(String userName) {
        // remove from map
        NitriteStoreServiceDatabaseAccess access = this.dbaMap.get(userName);
        // An unknown user name leaves both maps unchanged and closes nothing.
        if (access != null) {
            this.dbaMap.remove(userName);
            this.credentialMap.remove(userName);
            access.getDb().close();
        }
    }

    @Override
    public ArrayList getOpenStorages() {
        // Returns a new list of the current user names, so later map changes don't alter it.
        return new ArrayList<>(this.dbaMap.keySet());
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
