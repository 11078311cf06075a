package org.alroza.mysql.connector.repository;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A functional interface that helps executing multiple transactions
 */
public interface MysqlTransactionExecutor {
    /**
     * Receives the transaction's connection and must not close or commit it; the caller commits,
     * or rolls back if this throws.
     */
    void call(final Connection connection) throws SQLException;
}
