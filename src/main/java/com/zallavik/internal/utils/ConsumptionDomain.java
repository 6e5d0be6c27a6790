package com.zallavik.internal.utils;

import com.zallavik.model.exceptions.validation.ClientValidationException;

// Consumption values lie in +-(2^53 - 1), the largest whole number a JSON number keeps exactly.
public class ConsumptionDomain {
    public static final long MAX = 9007199254740991L;

    private ConsumptionDomain() {
    }

    public static long saturate(long value) {
        return Math.max(-MAX, Math.min(MAX, value));
    }

    public static long add(long a, long b) {
        try {
            return saturate(Math.addExact(a, b));
        } catch (ArithmeticException e) {
            // Only two values of the same sign overflow.
            return a < 0 ? -MAX : MAX;
        }
    }

    public static void validateDelta(long delta) {
        if (delta < -MAX || delta > MAX) {
            throw new ClientValidationException("Consumption delta " + delta + " is out of range.");
        }
    }
}
