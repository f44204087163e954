package com.zalralix.util.errorhandling;

/**
 * Carries a checked exception where the caller cannot declare it.
 */
public final class McError extends RuntimeException {
	private static final long serialVersionUID = 4630914853167071536L;

	private McError(final Throwable cause) {
		super(cause);
	}

	public static McError create(final Throwable cause) {
		return new McError(cause);
	}
}
