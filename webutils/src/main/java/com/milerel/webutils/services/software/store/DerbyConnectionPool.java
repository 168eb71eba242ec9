package com.milerel.webutils.services.software.store;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public final class DerbyConnectionPool {

    private static final Logger LOG = Logger.getLogger(DerbyConnectionPool.class.getName());
    private Set<Connection> available = new HashSet<>();
    private Set<Connection> inUse = new HashSet<>();
    private Boolean giving = true;

    /**
     * Close down all available connections
     * @param dba store service database access
     */
    public synchronized void closeAll(DerbyStoreServiceDatabaseAccess dba) {
        if (this.inUse == null || this.available == null) {
            return;
        }
        this.giving = false;
        try {
            while (!inUse.isEmpty()) {
                wait(200);
            }
            Iterator<Connection> iter = this.available.iterator();
            while (iter.hasNext()) {
                destroy(iter.next());
                iter.remove();
            }
            if (dba.isAuthenticated()) {
                dba.shutdown();
                dba.setClose();
                dba.clearCredentials();
            }
        } catch (InterruptedException ex) {
            LOG.severe(ex.getMessage());
        } finally {
            this.inUse.clear();
            this.available.clear();
            this.giving = true;
        }
    }

    /**
     * Safely close and destroy a database connection
     * @param conn to close
     */
    protected void destroy(Connection conn) {
        try {
            conn.close();
        } catch (SQLException ex) {
            LOG.severe(ex.getMessage());
        }
    }

    /**
     * Create a new connection
     *
     * @param dba
     * @return Connection
     * @throws com.milerel.webutils.services.software.store.DerbyAccessError
     */
    protected Connection create(DerbyStoreServiceDatabaseAccess dba) throws DerbyAccessError {
        return dba.connect();
    }

    /**
     * Validate connection
     *
     * @param conn
     * @return connection validation status
     */
    protected static Boolean isValid(Connection conn) {
        try {
            return conn.isValid(1);
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Check out a connection from the available connections
     *
     * @param dba
     * @return a valid connection, or a new connection
     * @throws
     * com.milerel.webutils.services.software.store.DerbyAccessError if
     * acquisition fails.
     */
    public synchronized Connection checkOut(DerbyStoreServiceDatabaseAccess dba) throws DerbyAccessError {
        if (this.giving) {
            if (this.available.isEmpty()) {
                this.available.add(create(dba));
            }
            Connection conn = available.iterator().next();
            this.available.remove(conn);
            if (isValid(conn)) {
                this.inUse.add(conn);
                return conn;
            }
            destroy(conn);
            return checkOut(dba);
        } else {
            throw new DerbyAccessError(DerbyAccessError.DerbyErrorType.OPERATION_FAILED);
        }
    }

    /**
     * Check in a connection
     *
     * @param conn to check in
     */
    public synchronized void checkIn(Connection conn) {
        this.inUse.remove(conn);
        if (isValid(conn)) {
            this.available.add(conn);
        } else {
            destroy(conn);
        }
    }

    /**
     * Initialize a numberOfConns connections to DB
     *
     * @param numberOfConns to open
     * @param dba
     * @throws com.milerel.webutils.services.software.store.DerbyAccessError on
     * creation error
     */
    public void initialize(Integer numberOfConns, DerbyStoreServiceDatabaseAccess dba) throws DerbyAccessError {
        ArrayList<Connection> conns = new ArrayList<>();
        for (Integer i = 0; i < numberOfConns; i++) {
            conns.add(checkOut(dba));
        }
        conns.forEach(conn -> checkIn(conn));
    }

    @Override
    public synchronized String toString() {
        return String.format("Pool available=%d inUse=%d", this.available.size(), this.inUse.size());
    }

}
