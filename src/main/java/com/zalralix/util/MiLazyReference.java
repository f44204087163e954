package com.zalralix.util;

/**
 * A reference whose value is created on the first get().
 */
public interface MiLazyReference<T> extends MiReference<T> {
}
