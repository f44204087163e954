/*
 * A SocketAddress that carries the WebSocket URI to connect to; the client socket's connect
 * accepts only this address type. Equality and hash depend only on that URI, and a null URI is
 * allowed and equals another null one.
 */
package com.zalralix.jetty.websockets.common;

import java.net.SocketAddress;
import java.net.URI;

public final class McWebSocketAddress extends SocketAddress {
	private static final long serialVersionUID = -7219061720145429085L;

	private final URI remoteEndpoint;

	public McWebSocketAddress(final URI remoteEndpoint) {
		this.remoteEndpoint = remoteEndpoint;
	}

	public URI getRemoteEndpoint() {
		return remoteEndpoint;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null URI the result is 31 * 1 + 0 = 31, so all null-URI addresses share one hash.
		result = prime * result + ((remoteEndpoint == null) ? 0 : remoteEndpoint.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final McWebSocketAddress other = (McWebSocketAddress) obj;
		if (remoteEndpoint == null) {
			if (other.remoteEndpoint != null) {
				return false;
			}
		} else if (!remoteEndpoint.equals(other.remoteEndpoint)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("McWebSocketAddress [remoteEndpoint=").append(remoteEndpoint).append("]").toString();
	}
}
