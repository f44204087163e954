package com.zalralix.util;

public interface MiReference<T> {

	T get();

	/**
	 * Creates the value of a reference.
	 */
	interface MiInitializer<T> {

		T initialize();
	}
}
