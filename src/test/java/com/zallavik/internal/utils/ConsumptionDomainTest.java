/*
 * Pins the clamping range of ConsumptionDomain at +-(2^53 - 1) for saturate, add and
 * validateDelta.
 */
package com.zallavik.internal.utils;

import com.zallavik.model.exceptions.validation.ClientValidationException;

import org.junit.jupiter.api.Test;

import static com.zallavik.internal.utils.ConsumptionDomain.MAX;
import static org.junit.jupiter.api.Assertions.*;

class ConsumptionDomainTest {
    @Test
    void saturateAndAddClampAtBothEndsWithoutOverflow() {
        assertEquals(MAX, ConsumptionDomain.saturate(Long.MAX_VALUE));
        assertEquals(-MAX, ConsumptionDomain.saturate(Long.MIN_VALUE));
        assertEquals(MAX, ConsumptionDomain.add(Long.MAX_VALUE, Long.MAX_VALUE));
        assertEquals(-MAX, ConsumptionDomain.add(Long.MIN_VALUE, Long.MIN_VALUE));
        // Long.MAX_VALUE - 10 does not overflow, so saturate does the clamping here, not the
        // overflow branch.
        assertEquals(MAX, ConsumptionDomain.add(Long.MAX_VALUE, -10));
        // Opposite signs never overflow: MAX_VALUE + MIN_VALUE is exactly -1.
        assertEquals(-1, ConsumptionDomain.add(Long.MAX_VALUE, Long.MIN_VALUE));
        assertEquals(MAX, ConsumptionDomain.add(MAX, 1));
    }

    @Test
    void validateDeltaRefusesValuesOutsideTheDomain() {
        ConsumptionDomain.validateDelta(MAX);
        ConsumptionDomain.validateDelta(-MAX);
        // The bounds are inclusive: MAX and -MAX pass, and one step beyond throws.
        assertThrows(ClientValidationException.class, () -> ConsumptionDomain.validateDelta(MAX + 1));
        assertThrows(ClientValidationException.class, () -> ConsumptionDomain.validateDelta(-MAX - 1));
    }
}
