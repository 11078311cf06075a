package org.alroza.tools.validation;

import org.alroza.tools.exception.AlrozaException;
import org.alroza.tools.exception.ErrorCode;

/**
 * Stand-in for the maker's tools library, which no registry serves: value checks that fail with
 * an {@link AlrozaException}
 */
public class Validator {

    /**
     * Throws with the given code and message when the value is null, empty or only whitespace.
     */
    public void throwIfInstanceBlank(final String value, final String message, final ErrorCode code) {
        if (value == null || value.trim().isEmpty()) {
            throw new AlrozaException(code, message);
        }
    }
}
