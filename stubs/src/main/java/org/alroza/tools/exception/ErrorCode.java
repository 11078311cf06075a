package org.alroza.tools.exception;

import org.alroza.tools.model.HttpStatus;

/**
 * Stand-in for the maker's tools library, which no registry serves: an error code and the HTTP
 * status it maps to
 */
public interface ErrorCode {
    HttpStatus getHttpStatus();
}
