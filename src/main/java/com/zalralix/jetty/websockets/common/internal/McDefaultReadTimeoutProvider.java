/*
 * A read-timeout provider that always reports zero milliseconds, reached through its single enum
 * constant.
 */
package com.zalralix.jetty.websockets.common.internal;

public enum McDefaultReadTimeoutProvider implements MiReadTimeoutProvider {
	@Deprecated
	INSTANCE;

	public static MiReadTimeoutProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public int getReadTimeoutMilliseconds() {
		return 0;
	}
}
