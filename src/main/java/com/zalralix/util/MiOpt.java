package com.zalralix.util;

/**
 * A value that may be absent (null).
 */
public interface MiOpt<T> {

	T getElse(T other);
}
