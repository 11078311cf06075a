/*
 * Runs the library end to end against a live MySQL server. A Spring context built from MysqlConfig
 * supplies the MysqlDataSource bean, one executor call recreates and fills a table, and three read
 * helpers print what they return.
 */
package org.alroza.mysql.connector;

import java.sql.Statement;

import org.alroza.mysql.connector.config.MysqlConfig;
import org.alroza.mysql.connector.repository.MysqlDataSource;
import org.alroza.mysql.connector.repository.PojoClassBeanTest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example of the library against a running server; the mysql.* settings come as system
 * properties. Run it as the README says.
 */
public class MysqlExample {

    public static void main(final String[] args) {
        // Try-with-resources closes the context at the end, and the config test shows that closing
        // it also closes the pool.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MysqlConfig.class)) {
            final MysqlDataSource mysql = context.getBean(MysqlDataSource.class);
            // create the table and insert the rows in one transaction
            mysql.executeQuery(connection -> {
                try (Statement statement = connection.createStatement()) {
                    // Dropping the table first lets the example run again on the same database
                    // without a table-exists or duplicate-key failure.
                    statement.execute("DROP TABLE IF EXISTS example");
                    statement.execute("CREATE TABLE example (id BIGINT PRIMARY KEY, name VARCHAR(32), value DOUBLE)");
                    statement.execute("INSERT INTO example VALUES (1, 'one', 1.5), (2, 'two', 2.5), (3, 'three', 3.5)");
                }
            });
            // The argument 2 binds to the ? placeholder, so rows 2 and 3 come back in id order,
            // each mapped into a PojoClassBeanTest.
            System.out.println("selectQueryList: " + mysql.selectQueryList(
                    "SELECT id, name, value FROM example WHERE id >= ? ORDER BY id", PojoClassBeanTest.class, 2));
            System.out.println("selectQuery: " + mysql.selectQuery(
                    "SELECT id, name, value FROM example WHERE id = 1", PojoClassBeanTest.class));
            System.out.println("selectSingleValue: " + mysql.selectSingleValue("SELECT COUNT(*) FROM example"));
        }
    }
}
