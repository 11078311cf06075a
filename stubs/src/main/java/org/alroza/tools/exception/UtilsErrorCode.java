package org.alroza.tools.exception;

import org.alroza.tools.model.HttpStatus;

/**
 * Stand-in for the maker's tools library, which no registry serves: general error codes
 */
public enum UtilsErrorCode implements ErrorCode {

    UNKNOWN_ERROR(HttpStatus.INTERNAL_SERVER_ERROR);

    private final HttpStatus httpStatus;

    UtilsErrorCode(final HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
