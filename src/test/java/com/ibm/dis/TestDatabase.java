package com.ibm.dis;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new in-memory H2 database per test, created from the shipped SQL and kept until the JVM
 * ends, so that a second connection sees what the first committed.
 */
public final class TestDatabase {

    public static final String DRIVER = "org.h2.Driver";
    public static final String USER = "sa";
    public static final String PASSWORD = "sa";

    private static final String[] SCRIPTS = {
        "com/ibm/tivoli/namereconciliation/api/nrs.sql",
        "com/ibm/tivoli/dataintegration/metadata/metadata.sql",
        "dis.sql"
    };
    private static final AtomicInteger COUNT = new AtomicInteger();

    public final String url;

    public TestDatabase() throws SQLException {
        url = "jdbc:h2:mem:dis" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        try (Connection conn = open(); Statement stmt = conn.createStatement()) {
            for (String script : SCRIPTS) {
                stmt.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
            }
        }
    }

    public Connection open() throws SQLException {
        return DriverManager.getConnection(url, USER, PASSWORD);
    }
}
