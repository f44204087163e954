/*
 * Holds one value that may be null and answers getElse with a fallback.
 */
package com.zalralix.util;

public final class McOpt<T> implements MiOpt<T> {
	private final T value;

	private McOpt(final T value) {
		this.value = value;
	}

	public static <T> MiOpt<T> opt(final T value) {
		return new McOpt<T>(value);
	}

	@Override
	public T getElse(final T other) {
		return (value == null) ? other : value;
	}

	@Override
	public String toString() {
		// An absent value prints as the text null.
		return String.valueOf(value);
	}
}
