/*
 * Abstraction over a named JDBC connection provider with transaction and cleanup helpers; only
 * getConnection declares SQLException, so implementations must handle the others' SQL errors
 * internally.
 */
package net.zenviren.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public interface ConnectionSource {
    Connection getConnection() throws SQLException;

    String getName();

    void setAutoCommit(Connection conn, boolean autoCommit);

    void rollback(Connection conn);

    void commit(Connection conn);

    void close(Connection conn);

    void close(Statement stmt);

    void close(Statement stmt, Connection conn);
}
