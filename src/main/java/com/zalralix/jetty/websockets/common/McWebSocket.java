/*
 * Builds java.net.Socket views over Jetty WebSocket connections, one for the client side and one
 * for the server side. forConnect returns an unconnected socket that dials when connect is called.
 * forAccept gives Jetty a WebSocket handler and passes the socket to the callback once the
 * connection opens.
 */
package com.zalralix.jetty.websockets.common;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zalralix.jetty.websockets.common.internal.McDeferredWebSocketConnection;
import com.zalralix.jetty.websockets.common.internal.McWebSocketAdapter;
import com.zalralix.jetty.websockets.common.internal.McWebSocketConnection;

import java.net.Socket;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;

public final class McWebSocket {
	private McWebSocket() {}

	public static final Socket forConnect(final WebSocketClient client, final int maxUnconsumedBytes) {
		return McWebSocketAdapter.forConnect(client, maxUnconsumedBytes);
	}

	/**
	 * The returned handler must be handed to Jetty, since only its callbacks complete the future.
	 * The callback then gets the socket after open, or a failure if Jetty closes before the
	 * handshake.
	 */
	public static final WebSocket forAccept(final FutureCallback<Socket> callback, final int maxUnconsumedBytes) {
		final McDeferredWebSocketConnection deferred = new McDeferredWebSocketConnection(maxUnconsumedBytes);
		final ListenableFuture<Socket> socketFuture = Futures.transform(deferred.connection(), AdaptToSocket.INSTANCE);
		Futures.addCallback(socketFuture, callback);
		return deferred.websocket();
	}

	private enum AdaptToSocket implements Function<McWebSocketConnection, Socket> {
		INSTANCE;

		@Override
		public Socket apply(final McWebSocketConnection connection) {
			return McWebSocketAdapter.forAccept(connection);
		}
	}
}
