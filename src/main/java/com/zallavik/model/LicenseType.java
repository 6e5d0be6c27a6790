/*
 * Kinds of license; the tests expect PERPETUAL to refuse license-level consumption.
 */
package com.zallavik.model;

public enum LicenseType {
    PERPETUAL, TIME_LIMITED, SUBSCRIPTION, CONSUMPTION
}
