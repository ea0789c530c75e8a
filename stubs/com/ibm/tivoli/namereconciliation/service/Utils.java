package com.ibm.tivoli.namereconciliation.service;

import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsDatabaseException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the name reconciliation service's connection helper.
 */
public class Utils {

    /**
     * Loads the driver class, opens the connection and sets the schema when it is not null.
     */
    public static Connection createConnection(String driver, String url, String schema, String user, String password)
            throws NrsApiException, NrsDatabaseException {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new NrsApiException(1007, "JDBC driver not found: " + driver);
        }
        try {
            Connection conn = DriverManager.getConnection(url, user, password);
            if (null != schema) {
                conn.setSchema(schema);
            }
            return conn;
        } catch (SQLException e) {
            NrsDatabaseException error = new NrsDatabaseException(2001);
            error.initCause(e);
            throw error;
        }
    }
}
