/*
 * Carries a checked exception through code that may only throw unchecked ones.
 */
package com.e1c.base.exception;

public class UncheckedError extends RuntimeException {

    public UncheckedError(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the throwable itself when it is already a RuntimeException, rethrows an Error as it
     * is, and wraps anything else, so callers can write throw wrapError(e).
     */
    public static RuntimeException wrapError(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new UncheckedError(e);
    }
}
