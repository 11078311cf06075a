package org.alroza.mysql.connector.repository;

import java.util.List;

import javax.sql.DataSource;

/**
 * Data source to deal with mysql repos
 */
public interface MysqlDataSource extends AutoCloseable {
    // returns javax sql data source object
    public DataSource getDataSource();
    // run the executor in a mysql transaction
    public void executeQuery(final MysqlTransactionExecutor executor);
    // select from query String List of serialized pojo
    public <T> List<T> selectQueryList(final String query, final Class<T> clazz, final Object ... params);
    // select from query String List of serialized pojo
    public <T> List<T> selectQueryList(final String query, final Class<T> clazz);
    // select from query String serialized pojo
    public <T> T selectQuery(final String query, final Class<T> clazz, final Object ... params);
    // select from query String serialized pojo
    public <T> T selectQuery(final String query, final Class<T> clazz);
    // select single value
    public long selectSingleValue(final String query, final Object ... params);
    // select single value
    public long selectSingleValue(final String query);
    // check if autocommit is active
    public boolean isAutocommit();
    // setting autocommit to true or false
    public void setAutocommit(final boolean autocommit);
}
