/*
 * Thrown for input refused before any server call, such as an out-of-range consumption delta.
 */
package com.zallavik.model.exceptions.validation;

import com.zallavik.model.exceptions.ZallaVikException;

public class ClientValidationException extends ZallaVikException {
    public ClientValidationException(String message) {
        super(message);
    }
}
