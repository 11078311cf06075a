package org.alroza.tools.exception;

/**
 * Stand-in for the maker's tools library, which no registry serves: an unchecked exception that
 * carries its error code
 */
public class AlrozaException extends RuntimeException {

    private final ErrorCode errorCode;

    public AlrozaException(final ErrorCode errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AlrozaException(final ErrorCode errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
