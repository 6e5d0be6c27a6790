/*
 * Unchecked root of the exceptions defined here; catching it also catches the validation
 * exceptions.
 */
package com.zallavik.model.exceptions;

public class ZallaVikException extends RuntimeException {
    public ZallaVikException() {
    }

    public ZallaVikException(String message) {
        super(message);
    }

    public ZallaVikException(String message, Throwable cause) {
        super(message, cause);
    }
}
