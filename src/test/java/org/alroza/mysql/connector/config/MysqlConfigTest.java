/*
 * Checks MysqlConfig's wiring without a server. One test feeds mysql.* settings through a map
 * property source and reads the Hikari pool's URL and user. Another sets autocommit through the
 * bean, and the last shows that closing the context closes the pool.
 */
package org.alroza.mysql.connector.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import org.alroza.mysql.connector.repository.MysqlDataSource;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * MysqlConfig in a Spring context gives the data source bean built from the mysql.* settings; no
 * server is needed, since the pool only connects on first use.
 */
public class MysqlConfigTest {

    @Test
    public void whenMysqlProperties_thenDataSourceUsesThem() {
        final Map<String, Object> settings = new HashMap<>();
        settings.put("mysql.host", "dbhost");
        settings.put("mysql.port", "3307");
        settings.put("mysql.database", "shop");
        settings.put("mysql.user", "shop_user");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst puts the map ahead of system properties and environment variables, so these
            // values win; it must come before refresh, which creates the beans.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("mysql", settings));
            context.register(MysqlConfig.class);
            context.refresh();
            final HikariDataSource pool = (HikariDataSource) context.getBean(MysqlDataSource.class).getDataSource();
            assertThat(pool.getJdbcUrl()).isEqualTo("jdbc:mysql://dbhost:3307/shop");
            assertThat(pool.getUsername()).isEqualTo("shop_user");
        }
    }

    @Test
    public void whenSetAutocommit_thenPoolSettingFollows() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MysqlConfig.class)) {
            final MysqlDataSource mysql = context.getBean(MysqlDataSource.class);
            // isAutocommit is expected to read back the value just set, here false.
            mysql.setAutocommit(false);
            assertThat(mysql.isAutocommit()).isFalse();
        }
    }

    @Test
    public void whenContextCloses_thenPoolIsClosed() {
        // The context is closed by hand rather than in try-with-resources, so the pool can still
        // be checked after close.
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MysqlConfig.class);
        final HikariDataSource pool = (HikariDataSource) context.getBean(MysqlDataSource.class).getDataSource();
        context.close();
        assertThat(pool.isClosed()).isTrue();
    }
}
