/*
 * Keeps JSON-like maps as rows of an encrypted embedded Apache Derby database, with one table per
 * collection that pairs a string key column with the map serialized as JSON. Construction sets the
 * credentials under a lock. It initializes the connection pool, enables built-in authentication,
 * loads the existing table names and widens short key columns, and only then marks the instance
 * authenticated. Each data method checks the operationsAllowed flag, which only connect sets to
 * true, then checks out a pooled connection, creates the table on first use, runs a prepared
 * statement and checks the connection back in a finally block. The shared tableNames set holds
 * upper-case "T_"-prefixed names and decides whether a table is created or dropped, and SQL
 * failures are logged and rethrown as DerbyAccessError codes.
 */
package com.milerel.webutils.services.software.store;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.response.StoreServiceConfiguration;
import com.milerel.webutils.services.software.store.DerbyAccessError.DerbyErrorType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public final class DerbyStoreServiceDatabaseAccess implements
        StoreServiceDatabaseAccess<String, HashMap, ArrayList<HashMap>, HashMap> {

    private String userName;
    private String dbName;
    private String password;
    private String bootPassword;
    /**
     * The logger is named after the interface, not this class, so its messages go to the
     * interface's logger category.
     */
    private static final Logger LOG = Logger.getLogger(StoreServiceDatabaseAccess.class.getName());
    private DerbyConnectionPool connectionPool;
    /**
     * Becomes true only at the end of a successful setConnectionCredentials, and goes back to
     * false on a failed setup or through setClose.
     */
    private volatile Boolean authenticated = false;
    /**
     * Guards credential setup, deAuthenticate, createTable and clearStorage, and is reentrant, so
     * createTable can run inside a caller that already holds it.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Cache of table names in their stored form, "T_" plus the upper-cased collection name, and
     * consulted instead of the database before creating or dropping a table.
     */
    private volatile HashSet<String> tableNames;
    /**
     * Gate checked first by the data methods: true only after connect succeeds, and false after
     * shutdown or closeAll.
     */
    private volatile Boolean operationsAllowed;

    public DerbyStoreServiceDatabaseAccess(String dbName, String userName, String password, String bootPass)
            throws DerbyAccessError {

        lock = new ReentrantLock();
        tableNames = new HashSet<>();
        operationsAllowed = false;
        authenticated = false;
        connectionPool = new DerbyConnectionPool();
        // Runs last so the lock, the pool, the name set and the flags already exist when
        // credential setup uses them, and a DerbyAccessError from setup escapes the constructor.
        setConnectionCredentials(dbName, userName, password, bootPass);

    }

    public Boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * True when the instance is unauthenticated or any argument differs from the stored
     * credentials. The database name gets the StoreService.STORAGE_PATH_PREFIX prefix because
     * this.dbName holds a full path. The boot password goes through Objects.equals so null matches
     * null, while userName and password must be non-null when reached.
     */
    public Boolean needAuthentication(String dbName, String userName, String password, String bootPass) {

        return
                !authenticated || !(StoreService.STORAGE_PATH_PREFIX + dbName).equals(this.dbName) || !userName.equals(this.userName)
                || !password.equals(this.password) || !Objects.equals(bootPass, this.bootPassword);
    }

    /**
     * Only clears the flag, leaving the pool and the table cache as they are.
     */
    public void setClose() {
        authenticated = false;
    }

    /**
     * Doubles single quotes so each value stays one SQL string literal, for example user O'Neil
     * becomes 'O''Neil'.
     */
    protected String getAuthStatement() {
        return String.format(
                "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.%s', '%s')",
                userName.replace("'", "''"), password.replace("'", "''"));
    }

    /**
     * Wraps the name as a delimited identifier and doubles any quotes inside it, so a"b becomes
     * "a""b". Delimited identifiers are case-sensitive in Derby, which is why callers upper-case
     * names before quoting.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds the stored form used everywhere else, so " orders " becomes "T_ORDERS", quoted.
     */
    private static String tableIdentifier(String tableName) {
        return quoteIdentifier("T_" + tableName.trim().toUpperCase());
    }

    public String getDriverName() {
        return "org.apache.derby.jdbc.EmbeddedDriver";
    }

    private void setConnectionCredentials(String dbName, String userName, String password, String bootPassword) throws DerbyAccessError {
        lock.lock();
        try {
            // Parent check: "a" yields ../bsn_storage/STORE_a, whose parent must equal
            // StoreService.DATABASE_DIRECTORY. A name holding a separator, such as "a/b", has a
            // deeper parent and is refused.
            this.dbName = "../bsn_storage/STORE_" + dbName;
            if (!new File(StoreService.DATABASE_DIRECTORY).equals(new File(this.dbName).getParentFile())) {
                throw new DerbyAccessError(DerbyErrorType.USER_NOT_AUTHORISED);
            }
            this.userName = userName;
            this.password = password;
            this.bootPassword = bootPassword;
            // Order matters here. Authentication properties need a pooled connection, and
            // upgradeDatabaseKey walks the set filled by readTableNames, so that call must come
            // first. readTableNames also throws RESOURCE_CONFLICT unless connect has already run.
            connectionPool.initialize(30, this);
            setAuthEnabled();
            readTableNames();
            upgradeDatabaseKey();
            // Resets the persisted store-service settings to a fresh StoreServiceConfiguration
            // after a successful setup.
            SettingsPersistence.getInstance().getSettings().setStoreService(new StoreServiceConfiguration());
            authenticated = true;
        } catch (DerbyAccessError ex) {
            authenticated = false;
            throw ex;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the pool and resets the persisted settings but leaves the authenticated flag
     * unchanged. Once closeAll nulls the pool, data methods stop at the operationsAllowed check.
     */
    public void deAuthenticate() throws DerbyAccessError {
        lock.lock();
        try {
            closeAll();
            SettingsPersistence.getInstance().getSettings().setStoreService(new StoreServiceConfiguration());
        } finally {
            lock.unlock();
        }
    }

    /**
     * create=true makes Derby create the database on first boot, and dataEncryption with
     * bootPassword encrypts it, giving for example
     * jdbc:derby:../bsn_storage/STORE_a;create=true;dataEncryption=true;... followed by the
     * credentials.
     */
    public String getConnectionString() {
        return
                "jdbc:derby:"
                + dbName
                + ";create=true;dataEncryption=true;bootPassword="
                + bootPassword
                + ";user="
                + userName
                + ";password="
                + password + ";";
    }

    /**
     * Used by shutdown(). It reuses the path and credentials and adds decryptDatabase=true and
     * shutdown=true.
     */
    public String getShutdownString() {
        return
                "jdbc:derby:" + dbName
                + ";user="
                + userName
                + ";decryptDatabase=true;bootPassword="
                + bootPassword
                + ";password="
                + password
                + ";shutdown=true";
    }

    /**
     * Any connection string built after this embeds the text null, so credentials must be set
     * again before connect.
     */
    public void clearCredentials() {
        dbName = null;
        bootPassword = null;
        userName = null;
        password = null;
    }

    /**
     * Inserts the maps one by one. Only SQL_EXCEPTION stops the loop, while errors such as
     * RESOURCE_CONFLICT or OPERATION_FAILED are dropped and the next map is tried. With
     * autocommit, rows inserted before a failure stay, and an empty list does nothing.
     */
    @Override
    public void createCollection(String tableName, ArrayList<HashMap> data) throws DerbyAccessError, IOException {

        for (HashMap json : data) {
            try {

                createDocument(tableName, json);
            } catch (DerbyAccessError ex) {
                if (ex.getError() == DerbyAccessError.DerbyErrorType.SQL_EXCEPTION) {
                    throw ex;
                }
            }
        }
    }

    @Override
    public void createDocument(String tableName, HashMap data) throws DerbyAccessError, IOException {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        // Checked out before the try, so the finally block always returns this exact connection.
        Connection connection = connectionPool.checkOut(this);
        ObjectMapper mapper = new ObjectMapper();
        try {

            checkTableExistence(tableName);

            // The "code" entry becomes the primary key and must be a String, otherwise a
            // ClassCastException results. A duplicate key, or one longer than 20 characters, makes
            // the insert throw SQLException, reported as SQL_EXCEPTION.
            String objectId = (String) data.get("code");

            try (PreparedStatement pstmt = connection.prepareStatement(String.format(
                    " INSERT INTO APP.%s (C_KEY,C_VALUE)VALUES (?,?)", tableIdentifier(tableName)))) {

                pstmt.setString(1, objectId);
                // Stores the whole map, "code" included, as JSON text, and a Jackson serialization
                // failure propagates as IOException.
                pstmt.setString(2, mapper.writeValueAsString(data));
                Integer updatedRows = pstmt.executeUpdate();

                if (updatedRows == 0) {
                    throw new DerbyAccessError(DerbyErrorType.OPERATION_FAILED);
                }

            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);
        } finally {
            connectionPool.checkIn(connection);

        }

    }

    @Override
    public HashMap readDocument(String tableName, String objectId) throws DerbyAccessError, IOException {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        Connection connection = connectionPool.checkOut(this);
        ObjectMapper mapper = new ObjectMapper();

        try {
            checkTableExistence(tableName);

            tableName = tableName.trim().toUpperCase();
            try (PreparedStatement pstmt = connection.prepareStatement(String.format(
                    "SELECT C_VALUE FROM APP.%s WHERE C_KEY = ?", tableIdentifier(tableName)))) {

                pstmt.setString(1, objectId);
                try (ResultSet rs = pstmt.executeQuery();) {

                    // Keys are primary keys, so at most one row matches. A missing key raises
                    // OBJECT_NOT_FOUND, which passes through because the catch below only handles
                    // SQLException.
                    if (rs.next()) {
                        return mapper.readValue(rs.getString(1), HashMap.class);

                    } else {
                        throw new DerbyAccessError(DerbyErrorType.OBJECT_NOT_FOUND);
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);
        } finally {
            connectionPool.checkIn(connection);
        }
    }

    /**
     * Upsert as delete then insert, and a missing row is tolerated. The delete uses objectId but
     * the insert uses the map's "code", so when they differ the value ends up under the new key.
     */
    @Override
    public void updateDocument(String tableName, HashMap data, String objectId) throws DerbyAccessError, IOException {

        try {
            deleteDocument(tableName, objectId);
        } catch (DerbyAccessError ex) {
            if (ex.getError() != DerbyErrorType.OBJECT_NOT_FOUND) {
                throw ex;
            }
        }
        createDocument(tableName, data);
    }

    /**
     * Returns every row in ascending key order. An empty or newly created table raises
     * OBJECT_NOT_FOUND rather than returning an empty list.
     */
    @Override
    public ArrayList<HashMap> readCollection(String tableName) throws DerbyAccessError, IOException {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        Connection connection = connectionPool.checkOut(this);
        ObjectMapper mapper = new ObjectMapper();

        try {
            checkTableExistence(tableName);
            try (PreparedStatement pstmt = connection.prepareStatement(String.format(
                    "SELECT C_VALUE from APP.%s ORDER BY C_KEY", tableIdentifier(tableName)), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);) {

                try (ResultSet rs = pstmt.executeQuery();) {

                    ArrayList<HashMap> array = new ArrayList<>();
                    if (rs.next()) {

                        do {
                            array.add(mapper.readValue(rs.getString(1), HashMap.class));
                        } while (rs.next());
                        return array;

                    } else {
                        throw new DerbyAccessError(DerbyErrorType.OBJECT_NOT_FOUND);
                    }

                }
            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);
        } finally {
            connectionPool.checkIn(connection);
        }
    }

    @Override
    public ArrayList<HashMap> readCollectionPage(String tableName, int pageNumber, int pageSize)
            throws DerbyAccessError, IOException {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        Connection connection = connectionPool.checkOut(this);
        ObjectMapper mapper = new ObjectMapper();

        try {
            checkTableExistence(tableName);

            // Pages count from 1 in descending key order. Page 3 with size 10 gives OFFSET 20 ROWS
            // FETCH NEXT 10 ROWS ONLY, and a pageNumber below 1 yields a negative offset.
            try (PreparedStatement pstmt = connection.prepareStatement(String.format(
                    "SELECT C_VALUE from APP.%s ORDER BY C_KEY DESC OFFSET %s ROWS FETCH NEXT %s ROWS ONLY",
                    tableIdentifier(tableName), String.valueOf((pageNumber - 1) * pageSize), String.valueOf(pageSize)),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                try (ResultSet rs = pstmt.executeQuery();) {

                    ArrayList<HashMap> array = new ArrayList<>();
                    // A page past the last row returns nothing, which raises OBJECT_NOT_FOUND
                    // rather than an empty list.
                    if (rs.next()) {

                        do {
                            array.add(mapper.readValue(rs.getString(1), HashMap.class));
                        } while (rs.next());
                        return array;

                    } else {
                        throw new DerbyAccessError(DerbyErrorType.OBJECT_NOT_FOUND);
                    }

                }
            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);
        } finally {
            connectionPool.checkIn(connection);
        }
    }

    /**
     * Every call throws WebApplicationException with status 400, so no query-based deletion
     * happens.
     */
    @Override
    public void deleteDocuments(String collectionName, HashMap query) throws Exception {
        throw new WebApplicationException("Operation note supported", 400);
    }

    @Override
    public void deleteDocument(String tableName, String objectId) throws DerbyAccessError {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        Connection connection = connectionPool.checkOut(this);

        try {
            // A missing table is created first, so deleting from an unknown collection leaves an
            // empty table behind.
            checkTableExistence(tableName);
            try (PreparedStatement pstmt = connection.prepareStatement(String.format(
                    "DELETE FROM APP.%s WHERE C_KEY= ?",
                    tableIdentifier(tableName)))) {
                pstmt.setString(1, objectId);
                Integer updatedRows = pstmt.executeUpdate();

                // Zero deleted rows raises OBJECT_NOT_FOUND, which updateDocument treats as the
                // key not yet existing.
                if (updatedRows == 0) {
                    throw new DerbyAccessError(DerbyErrorType.OBJECT_NOT_FOUND);
                }

            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);

        } finally {
            connectionPool.checkIn(connection);
        }

    }

    protected void shutdown() {

        try {
            // Loads and instantiates the embedded driver so DriverManager can resolve the
            // jdbc:derby URL.
            Class.forName(getDriverName()).newInstance();

            try (Connection connection = DriverManager.getConnection(getShutdownString())) {
                // If getConnection returns normally, the gate is still closed. A failure other
                // than 08006 is only logged and leaves operationsAllowed as it was.
                operationsAllowed = false;

            } catch (SQLException ex) {
                // A successful shutdown is reported as SQLState 08006
                if ("08006".equals(ex.getSQLState())) {
                    operationsAllowed = false;
                } else {
                    LOG.severe(ex.getMessage());
                }
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            LOG.severe(ex.getMessage());
        }
    }

    /**
     * The only place operationsAllowed becomes true. Any failure, such as a wrong boot password or
     * bad user credentials, is logged and raised as USER_NOT_AUTHORISED.
     */
    protected Connection connect() throws DerbyAccessError {

        try {
            Class.forName(getDriverName()).newInstance();

            Connection connection = DriverManager.getConnection(getConnectionString());
            connection.setAutoCommit(true);
            // Matches the APP qualifier used by every statement and by the metadata lookups.
            connection.setSchema("APP");
            operationsAllowed = true;
            return connection;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.USER_NOT_AUTHORISED);
        }
    }

    private void createTable(String tableName) throws SQLException, DerbyAccessError {
        lock.lock();
        try {
            // Checked again under the lock, so two threads that both missed the table in
            // checkTableExistence create it only once.
            if (!tableNames.contains("T_" + tableName.trim().toUpperCase())) {
                tableName = tableName.trim().toUpperCase();
                Connection connection = connectionPool.checkOut(this);
                try {
                    try (
                            PreparedStatement pstmt = connection.prepareStatement(String.format(
                            "CREATE TABLE  APP.%s(C_KEY VARCHAR(20) NOT NULL PRIMARY KEY,C_VALUE Long VARCHAR)",
                            quoteIdentifier("T_" + tableName)))) {
                        pstmt.execute();
                        // Added to the cache only after CREATE succeeds. A failed CREATE, such as
                        // a table missing from the cache but present in the database, throws
                        // SQLException to checkTableExistence.
                        tableNames.add("T_" + tableName);
                    }
                } finally {
                    connectionPool.checkIn(connection);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void closeAll() {
        connectionPool.closeAll(this);
        // The pool becomes null, so gated methods rely on operationsAllowed being false to stop
        // before any checkOut.
        connectionPool = null;
        tableNames.clear();
        operationsAllowed = false;
    }

    @Override
    public void clearStorage() throws DerbyAccessError {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        lock.lock();
        try {
            Connection conn = connectionPool.checkOut(this);
            try {

                // Drops every cached table, logging each failed drop and continuing with the rest.
                tableNames.forEach(tableName -> {
                    try (PreparedStatement pstmt = conn.prepareStatement(
                            String.format("DROP TABLE APP.%s", quoteIdentifier(tableName)))) {
                        pstmt.execute();

                    } catch (SQLException ex) {
                        LOG.severe(ex.getMessage());
                    }
                });
            } finally {
                // The cache is cleared even for tables whose drop failed, so such tables stay in
                // the database but disappear from listCollectionNames.
                tableNames.clear();
                connectionPool.checkIn(conn);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void deleteCollection(String tableName) throws DerbyAccessError {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        Connection conn = connectionPool.checkOut(this);

        try {
            String canonicalName = "T_" + tableName.trim().toUpperCase();
            // Only cached names are dropped, so an unknown name returns silently. A failed drop is
            // logged and the name stays cached.
            if (tableNames.contains(canonicalName)) {
                try (PreparedStatement pstmt = conn.prepareStatement(
                            String.format("DROP TABLE APP.%s", quoteIdentifier(canonicalName)))) {
                    pstmt.execute();
                    tableNames.remove(canonicalName);
                } catch (SQLException ex) {
                    LOG.severe(ex.getMessage());
                }
            }
        } finally {
            connectionPool.checkIn(conn);
        }

    }

    @Override
    public ArrayList listCollectionNames() {

        ArrayList<String> tableNamesArray = new ArrayList<>();

        // Turns stored names back into collection names, for example "T_ORDERS" becomes "orders".
        // The order follows HashSet iteration, not any sort.
        tableNames.stream().map(tableName -> tableName.replaceFirst("^T_", "")).map(tableName -> tableName.trim().
                toLowerCase()).forEachOrdered(tableName -> {
                    tableNamesArray.add(tableName);
                });
        ArrayList json = new ArrayList<>();
        json.addAll(tableNamesArray);
        return json;

    }

    @Override
    public void updateCollection(String tableName, ArrayList<HashMap> data) throws DerbyAccessError, IOException {

        for (HashMap obj : data) {

            try {
                // Upserts each map under its own "code". Like createCollection, only SQL_EXCEPTION
                // stops the loop.
                updateDocument(tableName, obj, (String) obj.get("code"));
            } catch (DerbyAccessError ex) {

                if (ex.getError() == DerbyErrorType.SQL_EXCEPTION) {
                    throw ex;
                }
            }

        }
    }

    private void readTableNames() throws DerbyAccessError {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        Connection conn = connectionPool.checkOut(this);

        try {

            DatabaseMetaData dbmd = conn.getMetaData();
            // Null filters list every table, including system tables.
            try (ResultSet rs = dbmd.getTables(null, null, null, null)) {

                while (rs.next()) {

                    String tableName = rs.getString("TABLE_NAME");
                    // Keeps any name containing "T_" anywhere, not only as a prefix. A
                    // SQLException is only logged, which can leave the set partly filled.
                    if (tableName.contains("T_")) {
                        tableNames.add(tableName);
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
        } finally {
            connectionPool.checkIn(conn);
        }
    }

    private void checkTableExistence(String tableName) throws DerbyAccessError {

        // Consults only the cache. A failed create is logged, not thrown, so the caller's own
        // statement then fails with its SQLException.
        if (!tableNames.contains("T_" + tableName.trim().toUpperCase())) {
            try {
                createTable(tableName);
            } catch (SQLException ex) {
                LOG.severe(ex.getMessage());
            }
        }
    }

    private void setAuthEnabled() throws DerbyAccessError {

        Connection conn = connectionPool.checkOut(this);
        try (Statement s = conn.createStatement();) {
            // All four calls share one try, so the first failure skips the rest and is only
            // logged. The user is defined before propertiesOnly makes database-level properties
            // take precedence over system properties.
            s.executeUpdate(
                    "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
            s.executeUpdate(
                    "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')");
            s.executeUpdate(getAuthStatement());
            s.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'true')");

        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
        } finally {
            connectionPool.checkIn(conn);
        }

    }

    @Override
    public ArrayList<HashMap> queryCollection(String collectionName, HashMap queryParam) throws Exception {

        if (!operationsAllowed) {
            throw new DerbyAccessError(DerbyErrorType.RESOURCE_CONFLICT);
        }

        // The value of "query" must be a String. A null gives the pattern "%null%".
        String searchParam = (String) queryParam.get("query");

        ObjectMapper mapper = new ObjectMapper();
        Connection connection = connectionPool.checkOut(this);

        try {
            checkTableExistence(collectionName);
            collectionName = collectionName.trim().toUpperCase();
            // Case-insensitive substring match on the serialized JSON, so it matches field names
            // as well as values. Any % or _ inside searchParam keeps its LIKE meaning.
            String query = String.format(" SELECT * FROM APP.%s WHERE UPPER( C_VALUE) LIKE UPPER(?) ORDER BY C_KEY",
                    tableIdentifier(collectionName));

            try {
                try (
                        CallableStatement pcall = connection.prepareCall(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    pcall.setString(1, "%" + searchParam + "%");
                    try (ResultSet rs = pcall.executeQuery();) {

                        ArrayList<HashMap> array = new ArrayList<>();
                        if (rs.next()) {

                            do {
                                // SELECT * returns C_KEY then C_VALUE, so column 2 holds the JSON.
                                // No match raises OBJECT_NOT_FOUND.
                                array.add(mapper.readValue(rs.getString(2), HashMap.class));
                            } while (rs.next());
                            return array;
                        } else {
                            throw new DerbyAccessError(DerbyErrorType.OBJECT_NOT_FOUND);
                        }
                    }
                }
            } catch (SQLException ex) {
                LOG.severe(ex.getMessage());
                throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);
            }
        } finally {
            connectionPool.checkIn(connection);
        }
    }

    // Widens key columns shorter than 20 characters to VARCHAR(20)
    private void upgradeDatabaseKey() throws DerbyAccessError {

        Connection connection = connectionPool.checkOut(this);

        try {

            for (String tableName : tableNames) {
                Boolean tableNeedUpgrade = false;
                // Metadata lookup uses the cached upper-case name and schema APP, matching how the
                // tables were created.
                try (ResultSet rs = connection.getMetaData().getColumns(null, "APP", tableName, "C_KEY");) {

                    while (rs.next()) {

                        if (rs.getInt("COLUMN_SIZE") < 20) {
                            tableNeedUpgrade = true;
                        }
                    }
                }

                // The first failing ALTER ends the loop with SQL_EXCEPTION, which makes
                // setConnectionCredentials fail and clears authenticated.
                if (tableNeedUpgrade) {
                    try (PreparedStatement pstmt = connection.prepareStatement(
                            String.format("ALTER TABLE APP.%s ALTER C_KEY SET DATA TYPE VARCHAR(20)",
                                    quoteIdentifier(tableName)));) {

                        pstmt.executeUpdate();
                    }

                }
            }
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
            throw new DerbyAccessError(DerbyErrorType.SQL_EXCEPTION);
        } finally {
            connectionPool.checkIn(connection);
        }
    }
}
