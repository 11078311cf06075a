/*
 * Tests HikariMysqlDataSource without a database by mocking the Hikari pool and the whole JDBC
 * chain: pool, connection, prepared statement, result set and metadata. Each test stubs that chain
 * up to the step it wants to succeed or fail. It then calls selectQueryList, selectQuery,
 * selectSingleValue or executeQuery through the MysqlDataSource interface. Happy-path tests check
 * that rows become PojoClassBeanTest objects matched by column label, or a long for single values.
 * Failure tests check that each error surfaces as an AlrozaException with an error code, a message
 * prefix and, where expected, the original cause. One set of mocks serves all calls inside a test,
 * so stubbed answer sequences are consumed across those calls in order.
 */
package org.alroza.mysql.connector.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lombok.SneakyThrows;
import org.assertj.core.api.AbstractThrowableAssert;
import org.alroza.mysql.connector.exception.MysqlErrorCodes;
import org.alroza.tools.exception.ErrorCode;
import org.alroza.tools.exception.AlrozaException;
import org.alroza.tools.exception.UtilsErrorCode;
import org.alroza.tools.jackson.factory.ObjectMapperFactory;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class HikariMysqlDataSourceTest {

    /**
     * One ObjectMapper from the project's factory is shared by every test instance and is the only
     * mapper handed to the data source under test.
     */
    private static ObjectMapper mapper = new ObjectMapperFactory().objectMapperFactory();

    /**
     * The pool mock is the data source's only way to reach the JDBC chain. Each test that expects
     * work to happen stubs getConnection first; an unstubbed Mockito mock answers null.
     */
    private HikariDataSource dataSource;

    /**
     * Returned by the getConnection stub. The executeQuery tests assert that their consumer lambda
     * receives this very instance.
     */
    private Connection connection;

    /**
     * Returned by prepareStatement for any SQL text. The select tests stub executeQuery on it, and
     * one test verifies the setObject calls made on it.
     */
    private PreparedStatement preparedStatement;

    private ResultSet resultSet;

    /**
     * Supplies the column count and the per-index column labels. JDBC indexes start at 1, so
     * labels 1 to 3 pair with getObject(1) to getObject(3).
     */
    private ResultSetMetaData metaData;

    /**
     * Typed as the MysqlDataSource interface, so the tests reach the implementation only through
     * the interface's methods.
     */
    private MysqlDataSource hikariMysqlConnector;

    public HikariMysqlDataSourceTest() {
        this.dataSource = mock(HikariDataSource.class);
        this.connection = mock(Connection.class);
        this.preparedStatement = mock(PreparedStatement.class);
        this.resultSet = mock(ResultSet.class);
        this.metaData = mock(ResultSetMetaData.class);
        this.hikariMysqlConnector = new HikariMysqlDataSource(dataSource, mapper);
    }

    /**
     * Maps a two-row result into a list of pojos with no parameters.
     */
    @Test
    @SneakyThrows
    public void whenSelectListQuery_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        // next answers true, true and then false, so exactly two rows are read. After its answers
        // run out, Mockito keeps repeating the last one, false.
        when(resultSet.next())
                .thenReturn(true, true, false);

        when(metaData.getColumnLabel(eq(1))).thenReturn("id");
        when(metaData.getColumnLabel(eq(2))).thenReturn("name");
        when(metaData.getColumnLabel(eq(3))).thenReturn("value");

        // Each getObject stub answers one value per call, in order, so row one reads 5, "yy", 15.5
        // and row two reads 4, "xx", 33.6.
        when(resultSet.getObject(eq(1)))
                .thenReturn(5L, 4L);
        when(resultSet.getObject(eq(2)))
                .thenReturn("yy", "xx");
        when(resultSet.getObject(eq(3)))
                .thenReturn(15.5D, 33.6D);

        // contains requires both pojos, compared by equals, to be present. It fixes neither their
        // order nor the absence of extra entries.
        assertThat(hikariMysqlConnector.selectQueryList("my query", PojoClassBeanTest.class)).contains(
                PojoClassBeanTest.builder()
                        .id(5L)
                        .name("yy")
                        .value(15.5D)
                        .build(),
                PojoClassBeanTest.builder()
                        .id(4L)
                        .name("xx")
                        .value(33.6D)
                        .build()
        );

    }

    /**
     * Same two rows as the previous test, but passed through the overload that takes a parameter
     * array.
     */
    @Test
    @SneakyThrows
    public void whenSelectListQueryWithParams_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next())
                .thenReturn(true, true, false);

        when(metaData.getColumnLabel(eq(1))).thenReturn("id");
        when(metaData.getColumnLabel(eq(2))).thenReturn("name");
        when(metaData.getColumnLabel(eq(3))).thenReturn("value");

        when(resultSet.getObject(eq(1)))
                .thenReturn(5L, 4L);
        when(resultSet.getObject(eq(2)))
                .thenReturn("yy", "xx");
        when(resultSet.getObject(eq(3)))
                .thenReturn(15.5D, 33.6D);

        // A null parameter binds SQL NULL at its own position, so the parameters after it keep
        // theirs.
        assertThat(
                hikariMysqlConnector.selectQueryList("my query", PojoClassBeanTest.class, new Object[]{"1", null, "2"}))
                .contains(
                        PojoClassBeanTest.builder()
                                .id(5L)
                                .name("yy")
                                .value(15.5D)
                                .build(),
                        PojoClassBeanTest.builder()
                                .id(4L)
                                .name("xx")
                                .value(33.6D)
                                .build()
                );

        // Array positions start at 0 and JDBC indexes at 1. The null at position 1 must be bound
        // at index 2, and "2" at position 2 at index 3. The binding of "1" at index 1 is not
        // verified.
        verify(preparedStatement).setObject(2, null);
        verify(preparedStatement).setObject(3, "2");
    }

    /**
     * selectQuery returns one pojo rather than a list. next answers true then false, so the result
     * set holds a single row.
     */
    @Test
    @SneakyThrows
    public void whenSelectQuery_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next())
                .thenReturn(true, false);

        // The query renames its columns with aliases; the labels, not the names, match the pojo.
        when(metaData.getColumnName(anyInt())).thenReturn("other");
        when(metaData.getColumnLabel(eq(1))).thenReturn("id");
        when(metaData.getColumnLabel(eq(2))).thenReturn("name");
        when(metaData.getColumnLabel(eq(3))).thenReturn("value");

        when(resultSet.getObject(eq(1)))
                .thenReturn(5L);
        when(resultSet.getObject(eq(2)))
                .thenReturn("yy");
        when(resultSet.getObject(eq(3)))
                .thenReturn(15.5D);

        // isEqualTo compares the returned pojo to the built one through equals, so all three
        // fields must match.
        assertThat(hikariMysqlConnector.selectQuery("my query", PojoClassBeanTest.class)).isEqualTo(
                PojoClassBeanTest.builder()
                        .id(5L)
                        .name("yy")
                        .value(15.5D)
                        .build()
        );
    }

    /**
     * One row with two parameters. Only the mapped result is checked here, not how the parameters
     * were bound.
     */
    @Test
    @SneakyThrows
    public void whenSelectQueryWithParams_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next())
                .thenReturn(true, false);

        when(metaData.getColumnLabel(eq(1))).thenReturn("id");
        when(metaData.getColumnLabel(eq(2))).thenReturn("name");
        when(metaData.getColumnLabel(eq(3))).thenReturn("value");

        when(resultSet.getObject(eq(1)))
                .thenReturn(5L);
        when(resultSet.getObject(eq(2)))
                .thenReturn("yy");
        when(resultSet.getObject(eq(3)))
                .thenReturn(15.5D);

        assertThat(hikariMysqlConnector.selectQuery("my query", PojoClassBeanTest.class, new Object[]{"1", "2"}))
                .isEqualTo(
                        PojoClassBeanTest.builder()
                                .id(5L)
                                .name("yy")
                                .value(15.5D)
                                .build()
                );
    }

    /**
     * selectSingleValue returns a plain long instead of a pojo. Metadata and column count are
     * stubbed, but no labels and no getObject values.
     */
    @Test
    @SneakyThrows
    public void whenSelectSingleValue_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next())
                .thenReturn(true, false);

        // anyInt makes every getLong call answer 1, whichever column index is read, so this test
        // does not pin the index the value comes from.
        when(resultSet.getLong(anyInt())).thenReturn(1L);

        assertThat(hikariMysqlConnector.selectSingleValue("my query")).isEqualTo(1L);

    }

    /**
     * The parameters mix a String and an Integer. The expected 1000 comes straight from the
     * getLong stub, so only the parameter path and the result are exercised.
     */
    @Test
    @SneakyThrows
    public void whenSelectSingleValueWithParams_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next())
                .thenReturn(true, false);

        when(resultSet.getLong(anyInt())).thenReturn(1000L);

        assertThat(
                hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", 2}))
                .isEqualTo(1000L);

    }

    /**
     * A failing getConnection must surface as AlrozaException with DATABASE_ACCESS and the
     * SQLException as its cause, for every select variant and for executeQuery.
     */
    @Test
    @SneakyThrows
    public void whenGetConnectionException_thenException() {
        String exceptionMessage = "connection exception!!!";
        // For "my query" the expected prefix reads: Error selecting query: 'my query', error
        // 'connection exception!!!'. The query text passed to String.format must match the query
        // each call uses.
        String message = "Error selecting query: '%s', error '" + exceptionMessage + "'";

        when(dataSource.getConnection()).thenThrow(new SQLException(exceptionMessage));

        // The first check runs the parameterless overload with "my query"; the next passes "with
        // params" plus two parameters. Because the two texts differ, each message also proves the
        // failing query text is echoed back.
        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // executeQuery takes a consumer instead of query text, so its message carries only the
        // SQLException's own message after a different fixed prefix.
        message = "Error running mysql query, error '" + exceptionMessage + "'";

        assertThatThrownByExecuteQuery(MysqlErrorCodes.DATABASE_ACCESS, message, "my query")
                .hasCauseInstanceOf(SQLException.class);

    }

    /**
     * The failure moves one step later: a connection is obtained, but preparing the statement
     * throws. Each variant must still report DATABASE_ACCESS, with the same message shapes as a
     * connection failure.
     */
    @Test
    @SneakyThrows
    public void whenPrepareStatementException_thenException() {
        String exceptionMessage = "prepare statement exception!!!";
        String message = "Error selecting query: '%s', error '" + exceptionMessage + "'";

        when(dataSource.getConnection()).thenReturn(connection);

        // any(String.class) makes preparation fail for every query text, including the one the
        // executeQuery helper prepares.
        when(connection.prepareStatement(any(String.class))).thenThrow(new SQLException(exceptionMessage));

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        message = "Error running mysql query, error '" + exceptionMessage + "'";

        assertThatThrownByExecuteQuery(MysqlErrorCodes.DATABASE_ACCESS, message, "my query")
                .hasCauseInstanceOf(SQLException.class);
    }

    /**
     * Binding any parameter throws. The parameterless calls are expected to complete, which shows
     * they call no setObject, while each with-params call must fail.
     */
    @Test
    @SneakyThrows
    public void whenSetObjectException_then() {
        String message = "Error selecting query: '%s', error 'setObject exception!!!'";
        String exceptionMessage = "setObject exception!!!";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        doThrow(new SQLException(exceptionMessage)).when(preparedStatement).setObject(anyInt(), any(Object.class));

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        // next answers false, so the parameterless selects find an empty result and have no row to
        // map.
        when(resultSet.next()).thenReturn(false);

        // No exception is expected: there are no parameters to bind and no rows to read.
        hikariMysqlConnector.selectQueryList("my query", PojoClassBeanTest.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        hikariMysqlConnector.selectQuery("my query", PojoClassBeanTest.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // The parameterless single-value call must also finish without touching setObject, even
        // though it finds no row.
        hikariMysqlConnector.selectSingleValue("my query");

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // This consumer only prepares a statement, so the failing setObject stub is never reached.
        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));
    }

    /**
     * Running the statement throws. All six select checks must fail with the query echoed in the
     * message.
     */
    @Test
    @SneakyThrows
    public void whenExecuteQueryException_then() {
        String message = "Error selecting query: '%s', error 'execute query exception!!!'";
        String exceptionMessage = "execute query exception!!!";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenThrow(new SQLException(exceptionMessage));

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // The data source's executeQuery is expected to pass here: its consumer only prepares a
        // statement and never executes it, so the executeQuery stub is never hit.
        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));
    }

    /**
     * Reading the metadata throws. The pojo variants must fail, while both selectSingleValue calls
     * are expected to complete, so the single-value path must not need the result set's metadata.
     */
    @Test
    @SneakyThrows
    public void whenGetMetadataException_then() {
        String message = "Error selecting query: '%s', error 'get metadata exception!!!'";
        String exceptionMessage = "get metadata exception!!!";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenThrow(new SQLException(exceptionMessage));

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // Returns without an exception; next answers false, so no row is read in this call.
        hikariMysqlConnector.selectSingleValue("my query");

        hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", "2"});

        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));
    }

    /**
     * Reading the column count throws. As with metadata, only the pojo-mapping variants are
     * expected to fail.
     */
    @Test
    @SneakyThrows
    public void whenGetColumnCountException_then() {
        String message = "Error selecting query: '%s', error 'getcolumnCount exception!!!'";
        String exceptionMessage = "getcolumnCount exception!!!";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenThrow(new SQLException(exceptionMessage));

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // Both single-value calls and the executeQuery call must get past the failing
        // getColumnCount stub without reaching it.
        hikariMysqlConnector.selectSingleValue("my query");

        hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", "2"});

        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));
    }

    /**
     * Moving the cursor throws, and here every select variant must fail, single-value calls
     * included. All of them are therefore expected to call next.
     */
    @Test
    @SneakyThrows
    public void whenGetNextRowException_then() {
        String message = "Error selecting query: '%s', error 'next exception!!!'";
        String exceptionMessage = "next exception!!!";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next()).thenThrow(new SQLException(exceptionMessage));

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySingleValue(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        // The consumer never reads rows, so the failing next stub does not affect executeQuery.
        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));

    }

    /**
     * Reading any column label throws. The pojo variants must fail with the label error wrapped as
     * DATABASE_ACCESS and the SQLException kept as cause.
     */
    @Test
    @SneakyThrows
    public void whenColumnNameException_then() {
        String message = "Error selecting query: '%s', error 'getColumnLabel exception!!!'";
        String exceptionMessage = "getColumnLabel exception!!!";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        // These answers are consumed in order by every select call below, not per call. Once they
        // are used up, Mockito repeats the last answer, false.
        when(resultSet.next()).thenReturn(true, true, true, true, false, true, false);

        // Every column name lookup fails. This breaks the pojo mapping but is expected not to
        // touch selectSingleValue, which is stubbed through getLong below.
        when(metaData.getColumnLabel(anyInt())).thenThrow(new SQLException(exceptionMessage));

        // getLong answers 1 for any index, so the single-value calls have a value whenever next
        // reports a row.
        when(resultSet.getLong(anyInt())).thenReturn(1L);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "my query"), "my query")
                .hasCauseInstanceOf(SQLException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.DATABASE_ACCESS, String.format(message, "with params"), "with params", "1", "2")
                .hasCauseInstanceOf(SQLException.class);

        hikariMysqlConnector.selectSingleValue("my query");

        hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", "2"});

        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));

    }

    /**
     * A null label at index 1 must fail with POJO_SERIALISING_ERROR and, as hasNoCause checks, no
     * underlying exception.
     */
    @Test
    @SneakyThrows
    public void whenGetColumnNameNullException_then() {
        // The message carries no query text, so the same string is expected from every pojo
        // variant. It names the column by its 1-based index.
        String message = "Error serialising pojo object, column name cannot be blank in index '1'";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next()).thenReturn(true, true, true, true, false, true, false);

        // Labels 2 and 3 are left unstubbed and so also answer null. The expected message still
        // names index 1.
        when(metaData.getColumnLabel(eq(1))).thenReturn(null);

        when(resultSet.getLong(anyInt())).thenReturn(1L);

        // Both overloads of each pojo variant must raise the same error code, message and absence
        // of a cause.
        assertThatThrownBySelectQueryList(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query")
                .hasNoCause();

        assertThatThrownBySelectQueryList(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "with params", "1", "2")
                .hasNoCause();

        assertThatThrownBySelectQuery(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query")
                .hasNoCause();

        assertThatThrownBySelectQuery(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "with params", "1", "2")
                .hasNoCause();

        // Single-value calls are expected to complete, so a blank label is rejected only where
        // rows are mapped onto pojos.
        hikariMysqlConnector.selectSingleValue("my query");

        hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", "2"});

        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));
    }

    /**
     * An empty label is rejected exactly like a null one, with the identical message, error code
     * and no cause.
     */
    @Test
    @SneakyThrows
    public void whenGetColumnEmptyException_then() {
        String message = "Error serialising pojo object, column name cannot be blank in index '1'";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next()).thenReturn(true, true, true, true, false, true, false);

        // Only index 1 is stubbed. The empty string there must already trigger the blank-name
        // check.
        when(metaData.getColumnLabel(eq(1))).thenReturn("");

        when(resultSet.getLong(anyInt())).thenReturn(1L);

        assertThatThrownBySelectQueryList(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query")
                .hasNoCause();

        assertThatThrownBySelectQueryList(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "with params", "1", "2")
                .hasNoCause();

        assertThatThrownBySelectQuery(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query")
                .hasNoCause();

        assertThatThrownBySelectQuery(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "with params", "1", "2")
                .hasNoCause();

        // As with the null label, the single-value calls and executeQuery are expected to run past
        // the blank label without error.
        hikariMysqlConnector.selectSingleValue("my query");

        hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", "2"});

        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));

    }

    /**
     * The id column yields the string "fff", while the builder takes a numeric id, so converting
     * the row into a pojo fails.
     */
    @Test
    @SneakyThrows
    public void whenConvertValueException_then() {
        // This prefix embeds the query text and ends partway into the mapping library's own error
        // text, leaving the type names after it unpinned.
        String message = "Error pojo deserializer query: 'my query', error 'Can not deserialize value of type ";

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next()).thenReturn(true, true, true, true, false, true, false);

        when(metaData.getColumnLabel(eq(1))).thenReturn("id");
        when(metaData.getColumnLabel(eq(2))).thenReturn("name");
        when(metaData.getColumnLabel(eq(3))).thenReturn("value");

        when(resultSet.getObject(eq(1)))
                .thenReturn("fff");
        when(resultSet.getObject(eq(2)))
                .thenReturn("yy");
        when(resultSet.getObject(eq(3)))
                .thenReturn(15.5D);
        when(resultSet.getLong(anyInt())).thenReturn(1L);

        // The cause must be an IllegalArgumentException, the type Jackson's
        // ObjectMapper.convertValue raises when a value cannot be converted.
        assertThatThrownBySelectQueryList(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query")
                .hasCauseInstanceOf(IllegalArgumentException.class);

        // The query text is kept as "my query" here because the expected message at the top of
        // this test contains it literally.
        assertThatThrownBySelectQueryList(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query", "1", "2")
                .hasCauseInstanceOf(IllegalArgumentException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query")
                .hasCauseInstanceOf(IllegalArgumentException.class);

        assertThatThrownBySelectQuery(MysqlErrorCodes.POJO_SERIALISING_ERROR, message, "my query", "1", "2")
                .hasCauseInstanceOf(IllegalArgumentException.class);

        // These calls read through getLong, stubbed to 1, so the bad id value never reaches them.
        hikariMysqlConnector.selectSingleValue("my query");

        hikariMysqlConnector.selectSingleValue("my query", new Object[]{"1", "2"});

        hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement("my query"));
    }

    /**
     * A null column value is mapped rather than rejected: getObject answers null for name in the
     * first row.
     */
    @Test
    @SneakyThrows
    public void whenSelectQueryListWithValueNull_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        when(preparedStatement.executeQuery()).thenReturn(resultSet);

        when(resultSet.getMetaData()).thenReturn(metaData);

        when(metaData.getColumnCount()).thenReturn(3);

        when(resultSet.next())
                .thenReturn(true, true, false);

        when(metaData.getColumnLabel(eq(1))).thenReturn("id");
        when(metaData.getColumnLabel(eq(2))).thenReturn("name");
        when(metaData.getColumnLabel(eq(3))).thenReturn("value");

        when(resultSet.getObject(eq(1)))
                .thenReturn(5L, 4L);
        when(resultSet.getObject(eq(2)))
                .thenReturn(null, "xx");
        when(resultSet.getObject(eq(3)))
                .thenReturn(15.5D, 33.6D);

        // The first expected pojo is built without calling name, so a row holding a null name must
        // still equal it.
        assertThat(hikariMysqlConnector.selectQueryList("my query", PojoClassBeanTest.class)).contains(
                PojoClassBeanTest.builder()
                        .id(5L)
                        .value(15.5D)
                        .build(),
                PojoClassBeanTest.builder()
                        .id(4L)
                        .name("xx")
                        .value(33.6D)
                        .build()
        );

    }

    /**
     * A data source built around a null pool must refuse close with DATABASE_ACCESS, a fixed
     * message and no cause.
     */
    @Test
    @SneakyThrows
    public void whenCloseConnectorNull_then() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.prepareStatement(any(String.class))).thenReturn(preparedStatement);

        // The exact-message check uses hasMessage, not a prefix, so any change to this wording
        // breaks the test.
        assertThatThrownBy(() -> new HikariMysqlDataSource(null, mapper).close())
                .isInstanceOf(AlrozaException.class)
                .hasMessage("Mysql was not initialized properly, It cannot be null")
                .hasFieldOrPropertyWithValue("errorCode", MysqlErrorCodes.DATABASE_ACCESS)
                .hasNoCause();
    }

    /**
     * executeQuery hands the pooled connection itself to the consumer, which isSameAs asserts.
     * With auto-commit reported as true, the test passes when no exception escapes.
     */
    @Test
    @SneakyThrows
    public void whenExecuteQuery_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.getAutoCommit()).thenReturn(true);

        PreparedStatement statement = mock(PreparedStatement.class);

        when(connection.prepareStatement(any(String.class))).thenReturn(statement);

        hikariMysqlConnector.executeQuery(conn -> {
            conn.prepareStatement("query");
            assertThat(conn).isSameAs(connection);
            // Closes the separate statement mock the consumer received, so the consumer itself
            // releases what it prepared.
            statement.close();
        });

    }

    /**
     * The same consumer must also complete when the connection reports auto-commit off.
     */
    @Test
    @SneakyThrows
    public void whenExecuteQueryAutoCommitFalse_thenOk() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.getAutoCommit()).thenReturn(false);

        PreparedStatement statement = mock(PreparedStatement.class);

        when(connection.prepareStatement(any(String.class))).thenReturn(statement);

        hikariMysqlConnector.executeQuery(conn -> {
            conn.prepareStatement("query");
            assertThat(conn).isSameAs(connection);
            statement.close();
        });

    }

    /**
     * A SQLException thrown inside the consumer must come back as DATABASE_ACCESS, with the
     * original message quoted after a fixed prefix and the SQLException kept as cause.
     */
    @Test
    @SneakyThrows
    public void whenExecuteQueryFail_then() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.getAutoCommit()).thenReturn(false);

        PreparedStatement statement = mock(PreparedStatement.class);

        when(connection.prepareStatement(any(String.class))).thenReturn(statement);

        // The failure sits on the statement mock the consumer calls directly, not on the shared
        // preparedStatement field.
        doThrow(new SQLException("rolling back!!!")).when(statement).execute();
        assertThatThrownBy(() -> hikariMysqlConnector.executeQuery(conn -> {
            conn.prepareStatement("query");
            assertThat(conn).isSameAs(connection);
            statement.execute();
        }))
                .isInstanceOf(AlrozaException.class)
                .hasMessage("Error running mysql query, error 'rolling back!!!'")
                .hasFieldOrPropertyWithValue("errorCode", MysqlErrorCodes.DATABASE_ACCESS)
                .hasCauseInstanceOf(SQLException.class);

    }

    /**
     * Any exception from the consumer that is not a SQLException is wrapped with UNKNOWN_ERROR.
     * The wrapper keeps the cause's own message unchanged, here the NumberFormatException text for
     * parsing "throw exception".
     */
    @Test
    @SneakyThrows
    public void whenExecuteQueryFailNotSqlException_then() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.getAutoCommit()).thenReturn(false);

        PreparedStatement statement = mock(PreparedStatement.class);

        when(connection.prepareStatement(any(String.class))).thenReturn(statement);

        assertThatThrownBy(() -> hikariMysqlConnector.executeQuery(conn -> {
            conn.prepareStatement("query");
            assertThat(conn).isSameAs(connection);
            Integer.parseInt("throw exception");
        }))
                .isInstanceOf(AlrozaException.class)
                .hasMessage("For input string: \"throw exception\"")
                .hasFieldOrPropertyWithValue("errorCode", UtilsErrorCode.UNKNOWN_ERROR)
                .hasCauseInstanceOf(NumberFormatException.class);

    }

    /**
     * With auto-commit off, a failing consumer leads to a rollback. When that rollback also
     * throws, the reported error is the rollback's, "Error rolling back transaction, " plus its
     * message, instead of the consumer's "rolling back!!!".
     */
    @Test
    @SneakyThrows
    public void whenExecuteQueryFailRollbackFail_then() {

        when(dataSource.getConnection()).thenReturn(connection);

        when(connection.getAutoCommit()).thenReturn(false);

        // Making rollback throw is what changes the outcome, which shows the failure path calls
        // rollback on the same connection.
        doThrow(new SQLException("rollback error!!!")).when(connection).rollback();

        PreparedStatement statement = mock(PreparedStatement.class);

        when(connection.prepareStatement(any(String.class))).thenReturn(statement);

        doThrow(new SQLException("rolling back!!!")).when(statement).execute();
        assertThatThrownBy(() -> hikariMysqlConnector.executeQuery(conn -> {
            conn.prepareStatement("query");
            assertThat(conn).isSameAs(connection);
            statement.execute();
        }))
                .isInstanceOf(AlrozaException.class)
                .hasMessage("Error rolling back transaction, rollback error!!!")
                .hasFieldOrPropertyWithValue("errorCode", MysqlErrorCodes.DATABASE_ACCESS)
                .hasCauseInstanceOf(SQLException.class);

    }

    /**
     * Shared throw-check for the parameterless list query. The call must throw AlrozaException
     * whose message starts with the prefix and whose errorCode, read by AssertJ through a getter
     * or field, equals the code. The returned assert lets callers chain a cause check.
     */
    private AbstractThrowableAssert assertThatThrownBySelectQueryList(
            ErrorCode errorCode, String exceptionMessage, String query) {
        return assertThatThrownBy(() -> hikariMysqlConnector.selectQueryList(query, PojoClassBeanTest.class))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

    /**
     * A call with exactly three arguments resolves to the fixed-arity overload above, because Java
     * tries non-varargs matches first. So "my query" alone tests the parameterless method, while
     * "with params", "1", "2" reaches this one with params {"1", "2"}.
     */
    private AbstractThrowableAssert assertThatThrownBySelectQueryList(
            ErrorCode errorCode, String exceptionMessage, String query, Object... params) {
        return assertThatThrownBy(() -> hikariMysqlConnector.selectQueryList(query, PojoClassBeanTest.class, params))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

    /**
     * Same check for the single-pojo query without parameters. A prefix match leaves the tail of
     * the message, such as the driver's text, unpinned.
     */
    private AbstractThrowableAssert assertThatThrownBySelectQuery(
            ErrorCode errorCode, String exceptionMessage, String query) {
        return assertThatThrownBy(() -> hikariMysqlConnector.selectQuery(query, PojoClassBeanTest.class))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

    /**
     * Same check for the single-pojo query, passing the trailing arguments as its parameter array.
     */
    private AbstractThrowableAssert assertThatThrownBySelectQuery(
            ErrorCode errorCode, String exceptionMessage, String query, Object... params) {
        return assertThatThrownBy(() -> hikariMysqlConnector.selectQuery(query, PojoClassBeanTest.class, params))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

    /**
     * Same check for the single-value query without parameters. The error code is compared by
     * equality against the given ErrorCode.
     */
    private AbstractThrowableAssert assertThatThrownBySingleValue(
            ErrorCode errorCode, String exceptionMessage, String query) {
        return assertThatThrownBy(() -> hikariMysqlConnector.selectSingleValue(query))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);

    }

    /**
     * Same check for the single-value query with a parameter array, chosen by the same overload
     * rule as the other varargs helpers.
     */
    private AbstractThrowableAssert assertThatThrownBySingleValue(
            ErrorCode errorCode, String exceptionMessage, String query, Object... params) {
        return assertThatThrownBy(() -> hikariMysqlConnector.selectSingleValue(query, params))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

    /**
     * Runs executeQuery with a consumer that only prepares the given query, so a failure can come
     * only from getting the connection or from preparing the statement.
     */
    private AbstractThrowableAssert assertThatThrownByExecuteQuery(ErrorCode errorCode, String exceptionMessage, String query) {
        return assertThatThrownBy(() -> hikariMysqlConnector.executeQuery(connection -> connection.prepareStatement(query)))
                .isInstanceOf(AlrozaException.class)
                .hasMessageStartingWith(exceptionMessage)
                .hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

}
