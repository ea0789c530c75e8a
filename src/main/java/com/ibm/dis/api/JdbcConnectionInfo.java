package com.ibm.dis.api;

import java.sql.Connection;

/**
 * What a {@link DisRegistrationClient} needs to reach the database: either a connection the
 * caller owns, or the driver, URL, schema and credentials to open one of its own.
 */
public class JdbcConnectionInfo {

    private Connection connection;
    private String driver;
    private String url;
    private String schema;
    private String user;
    private String password;

    /**
     * Uses the caller's connection. The client neither commits it on its own nor closes it.
     */
    public JdbcConnectionInfo(Connection connection) {
        this.connection = connection;
    }

    /**
     * The client opens and owns its connection. The schema may be null.
     */
    public JdbcConnectionInfo(String driver, String url, String schema, String user, String password) {
        this.driver = driver;
        this.url = url;
        this.schema = schema;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getSchema() {
        return schema;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
