/*
 * Supplies the read timeout, and McWebSocketConnection.nextSegment treats zero or less as no
 * limit.
 */
package com.zalralix.jetty.websockets.common.internal;

public interface MiReadTimeoutProvider {

	int getReadTimeoutMilliseconds();
}
