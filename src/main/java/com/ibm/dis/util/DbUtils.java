package com.ibm.dis.util;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Small JDBC helpers shared by the persistence managers.
 */
public class DbUtils {

    /**
     * Returns the current time as a SQL timestamp.
     */
    public static Timestamp currentTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Closes each statement that is not null. A failure to close one is ignored, so the others
     * are still closed and no exception replaces one already thrown by the caller.
     */
    public static void closeStatements(Statement[] statements) {
        for (Statement statement : statements) {
            if (null != statement) {
                try {
                    statement.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }
}
