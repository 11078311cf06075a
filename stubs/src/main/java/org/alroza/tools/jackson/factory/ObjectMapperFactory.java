package org.alroza.tools.jackson.factory;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's tools library, which no registry serves: builds the Jackson mapper
 */
public class ObjectMapperFactory {

    public ObjectMapper objectMapperFactory() {
        return new ObjectMapper();
    }
}
