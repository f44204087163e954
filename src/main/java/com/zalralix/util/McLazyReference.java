package com.zalralix.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Runs the initializer once, on the first get(), from any thread; an initializer that throws runs
 * again on the next get().
 */
public final class McLazyReference<T> implements MiLazyReference<T> {
	private final Supplier<T> supplier;

	private McLazyReference(final Supplier<T> supplier) {
		this.supplier = supplier;
	}

	public static <T> MiLazyReference<T> create(final MiReference.MiInitializer<T> initializer) {
		return new McLazyReference<T>(Suppliers.memoize(new Supplier<T>() {
			@Override
			public T get() {
				return initializer.initialize();
			}
		}));
	}

	@Override
	public T get() {
		return supplier.get();
	}
}
