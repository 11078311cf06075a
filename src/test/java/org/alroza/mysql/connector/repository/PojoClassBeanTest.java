package org.alroza.mysql.connector.repository;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row pojo the tests map into through Jackson
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PojoClassBeanTest {
    /**
     * Boxed types keep a SQL NULL column as null rather than zero.
     */
    private Long id;
    private String name;
    private Double value;
}
