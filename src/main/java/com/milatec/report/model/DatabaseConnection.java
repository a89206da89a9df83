/*
 * Spring component that takes the configured DataSource through its constructor and returns a
 * connection from it on each getConnection call, passing any SQLException straight through.
 */
package com.milatec.report.model;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

@Component
public class DatabaseConnection {
    private final DataSource dataSource;

    public DatabaseConnection(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    // Conexión del datasource configurado; quien la pide la cierra
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
