/*
 * Implements ConnectionSource on top of a Spring DataSource. Connections are fetched and released
 * through DataSourceUtils rather than directly. Each transaction-control call first checks isFree.
 * Failures are handled per operation: setAutoCommit, rollback and statement close only log the
 * error, while commit throws JdbcUtilException.
 */
package net.zenviren.cloud.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

import net.zenviren.common.jdbc.ConnectionSource;
import net.zenviren.common.jdbc.JdbcUtilException;

/**
 * 通过Spring的DataSourceUtils取得和释放连接，JdbcUtil因此参与@Transactional事务；
 * 事务中的连接由事务管理，setAutoCommit、commit和rollback不处理
 */
public class SpringConnectionSource implements ConnectionSource {
    private static final Logger log = LoggerFactory.getLogger(SpringConnectionSource.class);

    private final DataSource dataSource;
    /**
     * Only returned by getName; nothing else in this class reads it.
     */
    private final String name;

    public SpringConnectionSource(DataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return DataSourceUtils.getConnection(dataSource);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * True only for a non-null connection that is not bound to a Spring transaction on this
     * DataSource, so a null connection turns every control call into a no-op.
     */
    private boolean isFree(Connection conn) {
        return conn != null && !DataSourceUtils.isConnectionTransactional(conn, dataSource);
    }

    @Override
    public void setAutoCommit(Connection conn, boolean autoCommit) {
        try {
            if (isFree(conn)) {
                conn.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            log.error("setAutoCommit出错！", e);
        }
    }

    @Override
    public void rollback(Connection conn) {
        try {
            if (isFree(conn)) {
                conn.rollback();
            }
        } catch (SQLException e) {
            log.error("rollback出错！", e);
        }
    }

    /**
     * Unlike rollback, a commit failure is rethrown, so the caller learns that the work was not
     * committed.
     */
    @Override
    public void commit(Connection conn) {
        try {
            if (isFree(conn)) {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new JdbcUtilException("commit出错！", e);
        }
    }

    /**
     * Releasing through DataSourceUtils instead of calling conn.close() leaves a transaction-bound
     * connection open until its transaction finishes.
     */
    @Override
    public void close(Connection conn) {
        if (conn != null) {
            DataSourceUtils.releaseConnection(conn, dataSource);
        }
    }

    @Override
    public void close(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("close Statement出错！", e);
        }
    }

    @Override
    public void close(Statement stmt, Connection conn) {
        close(stmt);
        close(conn);
    }
}
