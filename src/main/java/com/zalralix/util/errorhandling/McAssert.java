package com.zalralix.util.errorhandling;

/**
 * Checks of internal state; a failed check throws IllegalStateException with the message.
 */
public final class McAssert {
	private McAssert() {}

	public static void assertTrue(final boolean condition, final String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}

	public static void assertNull(final Object object, final String message) {
		assertTrue(object == null, message);
	}

	public static void assertNotNull(final Object object, final String message) {
		assertTrue(object != null, message);
	}
}
