/*
 * A javax.net SocketFactory for WebSocket clients. Each no-argument createSocket call builds a
 * fresh unconnected socket that shares the one Jetty client and byte limit; the caller then
 * connects it with an McWebSocketAddress. Every overload taking a host and port throws
 * UnsupportedOperationException, because these sockets have no host or port to dial.
 */
package com.zalralix.jetty.websockets.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.eclipse.jetty.websocket.WebSocketClient;

public final class McWebSocketSocketFactory extends SocketFactory {
	private final WebSocketClient webSocketClient;
	/**
	 * Passed unchanged to each new socket's deferred connection; the factory does not check its
	 * range.
	 */
	private final int maxUnconsumedBytes;

	public McWebSocketSocketFactory(final WebSocketClient webSocketClient, final int maxUnconsumedBytes) {
		this.webSocketClient = webSocketClient;
		this.maxUnconsumedBytes = maxUnconsumedBytes;
	}

	@Override
	public Socket createSocket() throws IOException {
		// No connection is made here; connect on the returned socket opens the WebSocket and
		// blocks until the connection opens or fails.
		return McWebSocket.forConnect(webSocketClient, maxUnconsumedBytes);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException,
			UnknownHostException {
		// The exception is unchecked, so callers that catch only the declared IOException will see
		// it propagate.
		throw new UnsupportedOperationException("WebSockets SocketFactory does not support creating a socket connected to a port. Call createSocket() and connect to a WebSockets address");
	}

	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		throw new UnsupportedOperationException("WebSockets SocketFactory does not support creating a socket connected to a port. Call createSocket() and connect to a WebSockets address");
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
			throws IOException, UnknownHostException {
		throw new UnsupportedOperationException("WebSockets SocketFactory does not support creating a socket connected to a port. Call createSocket() and connect to a WebSockets address");
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
			throws IOException {
		throw new UnsupportedOperationException("WebSockets SocketFactory does not support creating a socket connected to a port. Call createSocket() and connect to a WebSockets address");
	}
}
