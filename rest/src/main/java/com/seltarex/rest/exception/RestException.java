/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.seltarex.rest.exception;

public class RestException extends Exception {

    private static final long serialVersionUID = -7584955748703698840L;

    public RestException(String message) {
        super(message);
    }
}
