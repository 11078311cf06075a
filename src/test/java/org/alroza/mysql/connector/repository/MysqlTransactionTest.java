/*
 * Drives executeQuery with a mocked Hikari pool that hands out one mocked Connection, then
 * verifies the transaction calls made on it. A successful executor must lead to commit and no
 * rollback. An executor throwing SQLException must surface as AlrozaException, with rollback and
 * no commit. Both paths must close the connection.
 */
package org.alroza.mysql.connector.repository;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.alroza.tools.exception.AlrozaException;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * executeQuery commits the work of a successful executor, and rolls back without committing when
 * the executor fails.
 */
public class MysqlTransactionTest {

    @Test
    public void whenExecutorSucceeds_thenCommit() throws SQLException {
        final Connection connection = mock(Connection.class);
        // On a Mockito mock, prepareStatement returns null; the executor only needs to touch the
        // connection without throwing.
        dataSource(connection).executeQuery(conn -> conn.prepareStatement("INSERT"));
        verify(connection).commit();
        verify(connection, never()).rollback();
        verify(connection).close();
    }

    @Test
    public void whenExecutorFails_thenRollbackWithoutCommit() throws SQLException {
        final Connection connection = mock(Connection.class);
        assertThatThrownBy(() -> dataSource(connection).executeQuery(conn -> {
            throw new SQLException("failed");
        })).isInstanceOf(AlrozaException.class);
        verify(connection).rollback();
        verify(connection, never()).commit();
        verify(connection).close();
    }

    private static MysqlDataSource dataSource(final Connection connection) throws SQLException {
        final HikariDataSource pool = mock(HikariDataSource.class);
        // Every getConnection call returns this same mock, so the verifications see each call the
        // code makes on it.
        when(pool.getConnection()).thenReturn(connection);
        return new HikariMysqlDataSource(pool, null);
    }
}
