/*
 * A product identified by its code.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class Product {
    private final String code;
}
