/*
 * Signals a reached consumption limit, either for the whole license or, through the constructor
 * that takes a code, for one feature.
 */
package com.zallavik.model.exceptions.validation;

import com.zallavik.model.exceptions.ZallaVikException;

public class ConsumptionException extends ZallaVikException {
    public ConsumptionException() {
        super("License consumption limit reached.");
    }

    public ConsumptionException(String featureCode) {
        super("Consumption limit reached for feature " + featureCode + ".");
    }
}
