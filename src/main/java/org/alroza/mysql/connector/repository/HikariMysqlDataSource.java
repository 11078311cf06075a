package org.alroza.mysql.connector.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import org.alroza.tools.exception.AlrozaException;
import org.alroza.tools.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.alroza.mysql.connector.exception.MysqlErrorCodes.DATABASE_ACCESS;
import static org.alroza.mysql.connector.exception.MysqlErrorCodes.POJO_SERIALISING_ERROR;
import static org.alroza.tools.exception.UtilsErrorCode.UNKNOWN_ERROR;

/**
 * Default Implementation of the {@link MysqlDataSource} using Hikari Data source
 */
public final class HikariMysqlDataSource implements MysqlDataSource {

    private static final Logger logger = LoggerFactory.getLogger(HikariMysqlDataSource.class);

    private final ObjectMapper mapper;
    private final Validator validation;
    private final HikariDataSource hikariDataSource;

    /**
     * The data source is not checked here; a null one is only reported when getDataSource is first
     * called.
     */
    public HikariMysqlDataSource(final HikariDataSource hikariDataSource, final ObjectMapper mapper) {
        this.hikariDataSource = hikariDataSource;
        this.validation = new Validator();
        this.mapper = mapper;
    }

    /**
     * Runs on container shutdown so the pool is closed with the bean; SneakyThrows lets the
     * checked exception from close pass out undeclared.
     */
    @PreDestroy
    @SneakyThrows
    public void cleanUp() {
        close(); }

    @Override
    public <T> List<T> selectQueryList(final String query, final Class<T> clazz, final Object ... params) {
        return queryExecutor((connection) -> pojoExecutor(fillParams(query, connection, params), clazz), query,
                String.format("Performing a select single row query: {}, in class: %s, params: %s", clazz.getTypeName(), Arrays.toString(params)));
    }

    @Override
    public <T> List<T> selectQueryList(final String query, final Class<T> clazz) {
        return queryExecutor((connection) -> pojoExecutor(fillParams(query, connection, null), clazz), query,
                String.format("Performing a select single row query: {}, in class: %s", clazz.getTypeName()));
    }

    @Override
    public <T> T selectQuery(final String query, final Class<T> clazz, final Object ... params) {
        return queryExecutor((connection) -> {
            final List<T> result = pojoExecutor(fillParams(query, connection, params), clazz);
            // An empty result gives null, not an exception; any rows after the first are read and
            // converted but dropped.
            return result != null && !result.isEmpty() ? result.get(0) : null;
        }, query,
                String.format("Performing a select single row query: {}, in class: %s, params: %s", clazz.getTypeName(), Arrays.toString(params)));
    }

    @Override
    public <T> T selectQuery(final String query, final Class<T> clazz) {
        return queryExecutor((connection) -> {
            final List<T> result = pojoExecutor(fillParams(query, connection, null), clazz);
            return result != null && !result.isEmpty() ? result.get(0) : null;
        }, query,
                String.format("Performing a select single row query: {}, in class: %s", clazz.getTypeName()));
    }

    @Override
    public long selectSingleValue(final String query, final Object ... params) {
        // Both overloads return 0 when the query yields no rows, so an empty result cannot be told
        // apart from a real zero.
        return queryExecutor((connection) -> processSingleValue(connection, query, params), query,
                String.format("Performing a select count row query: {}, with params: %s", Arrays.toString(params)));
    }

    @Override
    public long selectSingleValue(final String query) {
        return queryExecutor((connection) -> processSingleValue(connection, query, null), query,
                "Performing a select count row query: {}");
    }

    /**
     * Commits explicitly, so the work only persists as a unit when the pool hands out connections
     * with autocommit off.
     */
    @Override
    public void executeQuery(final MysqlTransactionExecutor executor) {
        try (Connection connection = this.getDataSource().getConnection()) {
            try {
                // run the executor inside the transaction
                logger.debug("Performing mysql transaction executor");
                // On any failure the transaction is rolled back before the exception leaves. If
                // the rollback itself fails, that error replaces the original one.
                executor.call(connection);
                // if everything went well, commit transaction
                connection.commit();
            } catch (final AlrozaException ex) {
                // roll back; the connection is closed automatically
                rollback(connection); throw ex;
            } catch (final SQLException cause) {
                // roll back; the connection is closed automatically
                rollback(connection); throw new AlrozaException(DATABASE_ACCESS, String.format("Error running mysql query, error '%s'", cause.getMessage()), cause);
            } catch (final Exception cause) {
                // roll back; the connection is closed automatically
                rollback(connection); throw new AlrozaException(UNKNOWN_ERROR, cause.getMessage(), cause);
            }
        } catch (final SQLException cause) {
            // Catches failures to obtain or close the connection, which happen outside the inner
            // try.
            throw new AlrozaException(DATABASE_ACCESS, String.format("Error running mysql query, error '%s'", cause.getMessage()), cause);
        }
    }

    @Override
    public void close() throws Exception {
        this.getDataSource().close(); logger.debug("closing mysql connection");
    }

    @Override
    public HikariDataSource getDataSource() {
        // Turns a missing data source into a library error instead of a NullPointerException
        // deeper in a call.
        if (this.hikariDataSource != null) {
            return this.hikariDataSource;
        } throw new AlrozaException(DATABASE_ACCESS, "Mysql was not initialized properly, It cannot be null");
    }

    @Override
    public boolean isAutocommit() {
        return this.getDataSource().isAutoCommit();
    }

    @Override
    public void setAutocommit(final boolean autocommit) {
        // Changes the pool setting, so it affects connections handed out afterwards and also
        // decides whether executeQuery's commit is needed.
        this.getDataSource().setAutoCommit(autocommit);
    }

    @SneakyThrows
    private <T> List<T> pojoExecutor(final PreparedStatement selectStatement, final Class<T> clazz) {
        // execute the query and read its result set
        final ResultSet resultSet = selectStatement.executeQuery();
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final int columns = metaData.getColumnCount();
        final List<T> list = new ArrayList<>();
        // serialize the result set into concrete pojo object
        while (resultSet.next()) {
            final Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columns; ++i) {
                // A blank column name would give an unusable map key, so conversion stops with
                // POJO_SERIALISING_ERROR.
                this.validation.throwIfInstanceBlank(metaData.getColumnLabel(i), String.format("Error serialising pojo object, column name cannot be blank in index '%d'", i), POJO_SERIALISING_ERROR);
                // Keys are column labels (the alias where the query gives one), so if two columns
                // share a label the later one overwrites the earlier.
                row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
            }
            // Jackson maps the keys onto the class properties. A mismatch raises
            // IllegalArgumentException, which queryExecutor reports as POJO_SERIALISING_ERROR.
            list.add(mapper.convertValue(row, clazz));
        } return list;
    }

    @SneakyThrows
    private Long processSingleValue(final Connection connection, final String query, final Object [] params) {
        // once connected, process the query
        long count = 0;
        final PreparedStatement stmt = fillParams(query, connection, params);
        final ResultSet resultSet = stmt.executeQuery();
        // Every row is read and the last value wins, so only a single-row, single-column query
        // gives a meaningful result.
        while (resultSet.next()) {
            // get the count, and store it
            count = resultSet.getLong(1);
        }
        return count;
    }

    @SneakyThrows
    private PreparedStatement fillParams(final String query, final Connection connection, final Object [] params) {
        // prepare statement and set the parameters
        final PreparedStatement preparedStatement = connection.prepareStatement(query);
        if (params != null) {
            // A null parameter binds SQL NULL at its own position. For example, (a, null, b)
            // binds a to 1, NULL to 2 and b to 3.
            int index = 1;  // mysql index starts with 1, not with 0
            for (final Object param : params) {
                preparedStatement.setObject(index++, param);
            }
        } return preparedStatement;
    }

    /**
     * A failed rollback is rethrown as DATABASE_ACCESS, hiding whatever caused the rollback.
     */
    private void rollback(final Connection connection)  {
        try {
            // and perform the rollback
            connection.rollback();
        } catch (final Exception cause) { throw new AlrozaException(DATABASE_ACCESS, String.format("Error rolling back transaction, %s", cause.getMessage()), cause); }
    }

    /**
     * The connection is always closed on return or on failure. AlrozaException is caught first so
     * that errors already classified are not wrapped again.
     */
    private <T> T queryExecutor(final QueryExecutor<T> queryExecutor, final String query, final String message) {
        try (final Connection connection = getDataSource().getConnection()) {
            // if everything went well, return the query result
            logger.debug(message, query);
            return queryExecutor.runQuery(connection);
        } catch (final AlrozaException ex) {
            // re-caught if error serializing
            throw ex;
        } catch (final SQLException cause) {
            // catch if error querying sql
            throw new AlrozaException(DATABASE_ACCESS, String.format("Error selecting query: '%s', error '%s'", query, cause.getMessage()), cause);
        } catch (final IllegalArgumentException cause) {
            // catch if error serializing string to pojo
            throw new AlrozaException(POJO_SERIALISING_ERROR, String.format("Error pojo deserializer query: '%s', error '%s'", query, cause.getMessage()), cause);
        } catch (final Exception cause) {
            // catch if unknown error happened
            throw new AlrozaException(UNKNOWN_ERROR, String.format("Error selecting query: '%s', error '%s'", query, cause.getMessage()), cause);
        }
    }

    /**
     * Unlike MysqlTransactionExecutor, this declares no checked exceptions, so the lambdas rely on
     * the SneakyThrows helpers.
     */
    @FunctionalInterface
    private interface QueryExecutor<T> { public T runQuery(final Connection connection); }
}
