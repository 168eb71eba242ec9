package com.milerel.webutils.services.software.store;

public final class DerbyStoreServiceConstants {

    private DerbyStoreServiceConstants() {
        throw new IllegalStateException("Utility class");
    }
    /**
     * JDBC Derby driver
     */
    protected static final String DRIVER_NAME = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * JDBC Derby protocol
     */
    protected static final String PROTOCOL = "jdbc:derby:";
    /**
     * Table prefix
     */
    protected static final String TABLE_PREFIX = "T_";
    /**
     * Column prefix
     */
    protected static final String COLUMN_PREFIX = "C_";
    //SQL Templates
    /**
     * Default schema for Derby
     */
    protected static final String SET_SCHEMA_SQL = "SET SCHEMA = APP";
    /**
     * Template for creating a table with %s
     */
    protected static final String TABLE_CONSTRUCTION_SQL = "CREATE TABLE  APP.T_%s(C_KEY VARCHAR(12) NOT NULL PRIMARY KEY,C_VALUE Long VARCHAR)";
    /**
     * Template for listing objects
     */
    protected static final String LIST_OBJECT_SQL = "SELECT C_VALUE from APP.T_%s ORDER BY C_KEY";
    /**
     * Template for listing count limited objects
     */
    protected static final String LIST_OBJECT_LIMITED_SQL = "SELECT C_VALUE from APP.T_%s ORDER BY C_KEY DESC OFFSET %s ROWS FETCH NEXT %s ROWS ONLY";
    /**
     * Template for creating an object with %s
     */
    protected static final String CREATE_OBJECT_SQL = " INSERT INTO APP.T_%s (C_KEY,C_VALUE)VALUES (?,?)";
    /**
     * Template select object based on identifier
     */
    protected static final String READ_OBJECT_SQL = "SELECT C_VALUE FROM APP.T_%s WHERE C_KEY = ?";
    /**
     * Template update object based on identifier
     */
    protected static final String UPDATE_OBJECT_SQL = "UPDATE APP.T_%s SET C_VALUE = ? WHERE C_KEY = ?";
    /**
     * Template delete an object based on identifier
     */
    protected static final String DELETE_OBJECT_SQL = "DELETE FROM APP.T_%s WHERE C_KEY= ?";
    /**
     * List all user tables
     */
    protected static final String LIST_TABLES_SQL = "select st.tablename  from sys.systables st LEFT OUTER join sys.sysschemas ss on (st.schemaid = ss.schemaid) where ss.schemaname ='APP'";
    /**
     * Template to drop a table
     */
    protected static final String DROP_TABLE_SQL = "DROP TABLE APP.%s";
    /**
     * Search table
     */
    protected static final String SEARCH_TABLE_SQL = " SELECT * FROM APP.T_%s WHERE UPPER( C_VALUE) LIKE UPPER(%s) ORDER BY C_KEY";
    /**
     * Enable authentication
     */
    protected static final String REQUIRE_AUTH_SQL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')";
    /**
     * Built in SQL authentication
     */
    protected static final String SET_AUTH_PROVIDER_SQL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')";
    /**
     * Set username and password in template
     */
    protected static final String SET_USERNAME_AND_PASSWORD_SQL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.%s', '%s')";
    /**
     * Lock down changes to other db properties
     */
    protected static final String SET_PROPS_ONLY_SQL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'true')";
    /**
     * Alter key length
     */
    protected static final String ALTER_KEY_SIZE_SQL = "ALTER TABLE APP.%s ALTER C_KEY SET DATA TYPE VARCHAR(20)";
    // Authentication constants
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String BOOT_KEY = "key";
    // general constant
    public static final String CODE = "code";

}
