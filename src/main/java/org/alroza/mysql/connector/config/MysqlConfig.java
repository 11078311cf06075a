/*
 * Reads MySQL connection settings from Spring properties, each with a default, and publishes a
 * MysqlDataSource bean built from them. The bean method joins host, port and database into a JDBC
 * URL, puts that URL with the user and password on a Hikari pool, and wraps the pool with an
 * ObjectMapper that turns result rows into objects. The getters expose the stored values, and
 * toString gives a log-friendly summary.
 */
package org.alroza.mysql.connector.config;

import com.zaxxer.hikari.HikariDataSource;
import org.alroza.mysql.connector.repository.HikariMysqlDataSource;
import org.alroza.mysql.connector.repository.MysqlDataSource;
import org.alroza.tools.jackson.factory.ObjectMapperFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Mysql configuration
 */
@Configuration
public class MysqlConfig {

    private final String host;
    private final String database;
    private final String user;
    private final Integer port;
    private final String password;

    @Autowired
    public MysqlConfig(@Value("${mysql.host:localhost}" ) final String host,
                       @Value("${mysql.port:3306}") final Integer port,
                       @Value("${mysql.database:schema}") final String database,
                       @Value("${mysql.user:root}") final String user,
                       @Value("${mysql.password:admin}") final String password) {

        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    /**
     * The pool is created lazily on the first connection, so the context starts even when the
     * server cannot be reached yet.
     */
    @Bean
    public MysqlDataSource mysqlDataSource() {
        final HikariDataSource hikariDataSource = new HikariDataSource();
        hikariDataSource.setJdbcUrl(String.format("jdbc:mysql://%s:%d/%s", host, port, database));
        hikariDataSource.setUsername(user);
        hikariDataSource.setPassword(password);
        return new HikariMysqlDataSource(hikariDataSource, new ObjectMapperFactory().objectMapperFactory());
    }

    public String getHost() {
        return host;
    }

    public String getDatabase() {
        return database;
    }

    public String getUser() {
        return user;
    }

    public Integer getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out, so logging this object does not print it.
        return "MysqlConfig(host=" + this.getHost() + ", database=" + this.getDatabase() + ", user=" + this.getUser() + ", port=" + this.getPort() + ")";
    }
}
