package org.alroza.tools.model;

/**
 * Stand-in for the maker's tools library, which no registry serves: the HTTP statuses in use
 */
public enum HttpStatus {
    INTERNAL_SERVER_ERROR
}
