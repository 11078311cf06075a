/*
 * Error codes for the MySQL connector, each carrying the HTTP status reported with it; all four
 * constants map to internal server error.
 */
package org.alroza.mysql.connector.exception;

import org.alroza.tools.exception.ErrorCode;
import org.alroza.tools.model.HttpStatus;

/**
 * Error codes for the mysql connection library
 */
public enum MysqlErrorCodes implements ErrorCode {

    DATABASE_SCHEMA_ERROR(HttpStatus.INTERNAL_SERVER_ERROR),
    POJO_SERIALISING_ERROR(HttpStatus.INTERNAL_SERVER_ERROR),
    WRONG_MYSQL_CONFIG(HttpStatus.INTERNAL_SERVER_ERROR),
    DATABASE_ACCESS(HttpStatus.INTERNAL_SERVER_ERROR);

    private final HttpStatus httpStatus;

    MysqlErrorCodes(final HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    /**
     * Returns the status fixed for the constant when it was declared.
     */
    @Override
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
