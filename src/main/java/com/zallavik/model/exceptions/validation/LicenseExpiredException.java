/*
 * The tests expect a local check to throw this once the end date has passed.
 */
package com.zallavik.model.exceptions.validation;

import com.zallavik.model.exceptions.ZallaVikException;

public class LicenseExpiredException extends ZallaVikException {
    public LicenseExpiredException() {
        super("License has expired.");
    }
}
