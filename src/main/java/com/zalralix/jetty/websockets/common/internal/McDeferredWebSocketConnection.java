/*
 * Bridges Jetty's WebSocket callbacks to a future. The handler is given to Jetty, and the future
 * completes with the connection after handshake and open, or fails if Jetty closes before any
 * handshake. The callbacks must arrive in the order handshake, open, then frames and close,
 * because the handshake sets the shared connection field that the later ones read. If the future
 * was cancelled before open, the new connection is closed instead of returned.
 */
package com.zalralix.jetty.websockets.common.internal;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zalralix.util.McOpt;
import com.zalralix.util.errorhandling.McAssert;

import org.eclipse.jetty.websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a WebSocket where the connection has not been established yet.
 */
public final class McDeferredWebSocketConnection {
	private static final Logger logger = LoggerFactory.getLogger(McDeferredWebSocketConnection.class);

	private final WebSocketHandler handler;

	public McDeferredWebSocketConnection(final int maxUnconsumedBytes) {
		this.handler = new WebSocketHandler(maxUnconsumedBytes);
	}

	public WebSocket websocket() {
		return handler;
	}

	public ListenableFuture<McWebSocketConnection> connection() {
		return handler.connectionFuture;
	}

	private static final class WebSocketHandler implements WebSocket.OnFrame {
		/**
		 * Completed at most once: set on open, failed on a close that comes before any handshake,
		 * or cancelled by whoever holds it.
		 */
		private final SettableFuture<McWebSocketConnection> connectionFuture = SettableFuture.create();
		private final int maxUnconsumedBytes;

		// Volatile ensures the connection is visible across threads
		private volatile McWebSocketConnection connection = null;

		WebSocketHandler(final int maxUnconsumedBytes) {
			this.maxUnconsumedBytes = maxUnconsumedBytes;
		}

		@Override
		public void onHandshake(final FrameConnection frameConnection) {
			McAssert.assertNull(connection, "Illegal state: Connection was already established when receiving the handshake message");
			connection = new McWebSocketConnection(frameConnection, maxUnconsumedBytes);
			// Zero turns off Jetty's idle timeout for this connection, so a quiet link is not
			// dropped by Jetty itself.
			frameConnection.setMaxIdleTime(0);
		}

		@Override
		public void onOpen(final Connection unused) {
			McAssert.assertNotNull(connection, "Illegal state: Connection was not established when receiving the open message");
			// set returns false only if the future is already done, which here means it was
			// cancelled; the connection is then closed so it is not left open with no owner.
			final boolean completionSuccessful = connectionFuture.set(connection);
			if (completionSuccessful) {
				connection.opened();
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Future was cancelled before completion. Closing connection: {}", connection);
				}
				try {
					connection.close();
				} catch (final Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("WebSocket connection did not close cleanly");
					}
				}
			}
		}

		@Override
		public void onClose(final int statusCode, final String message) {
			final String msg = McOpt.opt(message).getElse("");
			if (connection == null) {
				if (logger.isErrorEnabled()) {
					logger.error("Connection could not be established: {} ({})", msg, statusCode);
				}
				// Failing the future is how a waiting connect learns the handshake never happened;
				// if the future was already cancelled, the method falls through with connection
				// still null and does nothing more.
				final boolean completionSuccessful = connectionFuture.setException(new Exception(String.format("Connection could not be established: %s (%s)", msg, statusCode)));
				if (completionSuccessful) {
					return;
				}
			}
			if (connection != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Connection closed: {} ({})", msg, statusCode);
				}
				connection.closed(statusCode, message);
			}
		}

		@Override
		public boolean onFrame(final byte flags, final byte opcode, final byte[] data, final int offset, final int length) {
			McAssert.assertNotNull(connection, "Illegal state: Connection was not established when receiving the close message");
			// Only binary and continuation frames are passed to the connection; returning false
			// for any other opcode leaves that frame for Jetty to handle.
			if (connection.frameConnection().isBinary(opcode) || connection.frameConnection().isContinuation(opcode)) {
				connection.frame(flags, opcode, data, offset, length);
				return true;
			} else {
				return false;
			}
		}
	}
}
