/*
 * A java.net.Socket built on a WebSocket connection that arrives through a future. Accept wraps a
 * connection that is already open, while Connect starts a Jetty client open in connect and blocks
 * until the deferred handler completes the future. Connected means that future succeeded, and the
 * streams are created lazily from the connection on first use after that. close cancels a pending
 * future, or shuts output and closes the connection once it exists. Socket options with no
 * WebSocket meaning either return fixed answers or throw.
 */
package com.zalralix.jetty.websockets.common.internal;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.zalralix.jetty.websockets.common.McWebSocketAddress;
import com.zalralix.util.McLazyReference;
import com.zalralix.util.MiLazyReference;
import com.zalralix.util.MiReference;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.errorhandling.McError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class McWebSocketAdapter extends Socket implements MiReadTimeoutProvider {
	static final Logger logger = LoggerFactory.getLogger(McWebSocketAdapter.class);

	public static final Socket forConnect(final WebSocketClient client, final int maxUnconsumedBytes) {
		return new Connect(client, maxUnconsumedBytes);
	}

	public static final Socket forAccept(final McWebSocketConnection connection) {
		return new Accept(connection);
	}

	/**
	 * Built on first get; connection() asserts the socket is connected, so every caller checks
	 * isConnected or assertOpen before reaching get.
	 */
	private final MiLazyReference<McWebSocketInputStream> inputStreamRef = McLazyReference.create(new MiReference.MiInitializer<McWebSocketInputStream>() {
		@Override
		public McWebSocketInputStream initialize() {
			return new McWebSocketInputStream(connection());
		}
	});
	private final MiLazyReference<McWebSocketOutputStream> outputStreamRef = McLazyReference.create(new MiReference.MiInitializer<McWebSocketOutputStream>() {
		@Override
		public McWebSocketOutputStream initialize() {
			return new McWebSocketOutputStream(connection());
		}
	});
	/**
	 * Volatile, so a value set on one thread is seen by the connection reading it through
	 * getReadTimeoutMilliseconds on another.
	 */
	private volatile int readTimeoutMilliseconds = 0; // Default is no timeout

	/**
	 * Guarded by this object's monitor; close sets it once and nothing resets it.
	 */
	private boolean closed = false;

	/**
	 * A private constructor means only the nested Accept and Connect can extend this class.
	 */
	private McWebSocketAdapter() {}

	protected abstract ListenableFuture<McWebSocketConnection> connectionFuture();

	@Override
	public abstract void connect(SocketAddress remoteEndpoint, int connectTimeout) throws IOException;

	@Override
	public final boolean isConnected() {
		// Counts as connected only once the future has succeeded. A cancelled or failed future
		// counts as not connected.
		final Future<?> future = connectionFuture();
		if (future.isDone() && !future.isCancelled()) {
			try {
				// getDone cannot block here because isDone was checked; it throws only to reveal
				// that the future failed.
				Futures.getDone(future);
				return true;
			} catch (final ExecutionException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Callers must know the socket is connected; the zero timeout selects an untimed get, which
	 * returns at once since the future has already succeeded. An IOException is wrapped by
	 * McError.create and thrown unchecked.
	 */
	private final McWebSocketConnection connection() {
		McAssert.assertTrue(isConnected(), "WebSocket is not connected");
		try {
			return waitForConnection(0, TimeUnit.MILLISECONDS);
		} catch (final IOException e) {
			throw McError.create(e);
		}
	}

	/**
	 * A timeout of zero or less waits without limit, and interrupts do not end the wait. On
	 * failure or timeout the socket is closed before throwing; for example, connect(addr, 5000)
	 * with no open within 5000 ms closes the socket and throws SocketTimeoutException.
	 */
	protected final McWebSocketConnection waitForConnection(final int timeout, final TimeUnit timeUnit) throws IOException {
		try {
			final McWebSocketConnection connection;
			if (timeout > 0) {
				connection = Uninterruptibles.getUninterruptibly(connectionFuture(), timeout, timeUnit);
			} else {
				connection = Uninterruptibles.getUninterruptibly(connectionFuture());
			}
			return connection;
		} catch (final ExecutionException e) {
			close();
			throw new IOException(e);
		} catch (final TimeoutException e) {
			// Closing cancels the still-pending future, so if Jetty opens the connection later,
			// onOpen finds it cancelled and closes it.
			close();
			final SocketTimeoutException socketTimeoutException = new SocketTimeoutException("WebSocket connect timed out");
			socketTimeoutException.initCause(e);
			throw socketTimeoutException;
		}
	}

	protected void assertConnected() throws SocketException {
		if (!isConnected()) {
			throw new SocketException("WebSocket is not connected");
		}
	}

	/**
	 * Open means connected and not closed; a socket that never connected fails the first check
	 * even though it was never closed.
	 */
	protected void assertOpen() throws SocketException {
		assertConnected();
		if (isClosed()) {
			throw new SocketException("WebSocket is closed");
		}
	}

	@Override
	public void setSoTimeout(final int newReadTimeoutMilliseconds) throws SocketException {
		// Negative values are clamped, so -5 is stored as 0; the connection reads the stored value
		// through getReadTimeoutMilliseconds.
		readTimeoutMilliseconds = Math.max(0, newReadTimeoutMilliseconds);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return readTimeoutMilliseconds;
	}

	@Override
	public int getReadTimeoutMilliseconds() {
		return readTimeoutMilliseconds;
	}

	@Override
	public McWebSocketInputStream getInputStream() throws IOException {
		assertOpen();
		// Every call returns the same stream instance, and once that stream is shut down it is
		// never handed out again, even while the socket stays open.
		final McWebSocketInputStream inputStream = inputStreamRef.get();
		if (inputStream.isShutdown()) {
			throw new SocketException("WebSocket input is shutdown");
		} else {
			return inputStream;
		}
	}

	@Override
	public McWebSocketOutputStream getOutputStream() throws IOException {
		assertOpen();
		final McWebSocketOutputStream outputStream = outputStreamRef.get();
		if (outputStream.isShutdown()) {
			throw new SocketException("WebSocket output is shutdown");
		} else {
			return outputStream;
		}
	}

	@Override
	public synchronized void close() throws IOException {
		// Only the first close acts; later calls do nothing.
		if (!closed) {
			closed = true;
			final boolean mayInterruptIfRunning = true;
			// A successful cancel means no connection existed yet; a connect still waiting then
			// fails, and a later open closes the new connection.
			final boolean cancelSuccessful = connectionFuture().cancel(mayInterruptIfRunning);
			if (!cancelSuccessful) {
				// Cancel was not successful, because the connection has already been established
				if (isConnected()) {
					// Ends an open message first, or Jetty sends the close frame as its continuation
					outputStreamRef.get().shutdown();
				}
				// The future is done by now, so this runs at once: it closes the connection if the
				// future succeeded, or only logs if it failed.
				Futures.addCallback(connectionFuture(), CloseConnection.INSTANCE);
			}
		}
	}

	/**
	 * Binds nothing, because WebSockets does not have the notion of a local socket address. Fails only if already connected.
	 */
	@Override
	public void bind(final SocketAddress bindpoint) throws IOException {
		if (isConnected()) {
			throw new SocketException("WebSocket already bound");
		}
	}

	@Override
	public void connect(final SocketAddress remoteEndpoint) throws IOException {
		// Zero means wait without limit, as waitForConnection treats it.
		connect(remoteEndpoint, 0);
	}

	@Override
	public SocketChannel getChannel() {
		// No channels in WebSockets
		return null;
	}

	/**
	 * WebSockets do not have the notion of address and port. We use virtual remote endpoints, represented by a URI.
	 */
	@Override
	public InetAddress getInetAddress() {
		throw new UnsupportedOperationException("WebSockets do not support getInetAddress()");
	}

	/**
	 * WebSockets do not have the notion of address and port.
	 */
	@Override
	public InetAddress getLocalAddress() {
		throw new UnsupportedOperationException("WebSockets do not support getLocalAddress()");
	}

	/**
	 * WebSockets do not have the notion of address and port. We use virtual remote endpoints, represented by a URI.
	 */
	@Override
	public int getPort() {
		return 0;
	}

	/**
	 * WebSockets do not have the notion of address and port.
	 */
	@Override
	public int getLocalPort() {
		return 0;
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		// Before the connection exists this returns null, as an unconnected java.net.Socket does.
		if (isConnected()) {
			final McWebSocketConnection connection = connection();
			return connection.getRemoteSocketAddress();
		}
		return null;
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		if (isConnected()) {
			final McWebSocketConnection connection = connection();
			return connection.getLocalSocketAddress();
		}
		return null;
	}

	@Override
	public boolean isBound() {
		// WebSockets are always considered to be bound
		return true;
	}

	@Override
	public boolean isClosed() {
		// The lock covers only the flag; a connection that is no longer open also counts as
		// closed, even if close was never called here.
		synchronized (this) {
			if (closed) {
				return true;
			}
		}
		if (isConnected() && !connection().isOpen()) {
			return true;
		}
		return false;
	}

	@Override
	public void shutdownInput() throws IOException {
		// Throws rather than doing nothing when the socket is unconnected, closed, or already shut
		// for input, because getInputStream checks all three.
		getInputStream().shutdown();
	}

	@Override
	public void shutdownOutput() throws IOException {
		getOutputStream().shutdown();
	}

	@Override
	public boolean isInputShutdown() {
		// Before the connection exists no stream can be built, so the answer is false instead of
		// an exception.
		if (isConnected()) {
			final McWebSocketInputStream stream = inputStreamRef.get();
			if (stream.isShutdown()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isOutputShutdown() {
		if (isConnected()) {
			final McWebSocketOutputStream stream = outputStreamRef.get();
			if (stream.isShutdown()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Both addresses are null until connected, giving "WebSocket [local=null, remote=null]".
		return new StringBuilder("WebSocket [local=").append(getLocalSocketAddress()).append(", remote=").append(getRemoteSocketAddress()).append("]").toString();
	}

	/** All WebSocket connections are set to tcp-no-delay */
	@Override
	public void setTcpNoDelay(final boolean on) throws SocketException {
	}

	/** All WebSocket connections operate with TCP-no-delay */
	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return true;
	}

	/** WebSockets always have the linger set to -1 (off) */
	@Override
	public void setSoLinger(final boolean on, final int linger) throws SocketException {
	}

	/** WebSockets always have the linger set to -1 (off) */
	@Override
	public int getSoLinger() throws SocketException {
		return -1;
	}

	@Override
	public void setPerformancePreferences(final int connectionTime, final int latency, final int bandwidth) {
		// Unchecked, unlike the option getters and setters below, which throw SocketException.
		throw new UnsupportedOperationException("WebSockets do not support setPerformancePreferences()");
	}

	@Override
	public void setTrafficClass(final int tc) throws SocketException {
		throw new SocketException("WebSockets do not support setTrafficClass()");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public int getTrafficClass() throws SocketException {
		throw new SocketException("WebSockets do not support getTrafficClass()");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public synchronized void setSendBufferSize(final int size) throws SocketException {
		throw new SocketException("WebSockets do not support SO_SNDBUF");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		throw new SocketException("WebSockets do not support SO_SNDBUF");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public synchronized void setReceiveBufferSize(final int size) throws SocketException {
		throw new SocketException("WebSockets do not support SO_RCVBUF");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		throw new SocketException("WebSockets do not support SO_RCVBUF");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public boolean getKeepAlive() throws SocketException {
		throw new SocketException("WebSockets do not support SO_KEEPALIVE");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public void setKeepAlive(final boolean on) throws SocketException {
		throw new SocketException("WebSockets do not support SO_KEEPALIVE");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public void setOOBInline(final boolean on) throws SocketException {
		throw new SocketException("WebSockets do not support OOBINLINE");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public boolean getOOBInline() throws SocketException {
		throw new SocketException("WebSockets do not support OOBINLINE");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public void setReuseAddress(final boolean on) throws SocketException {
		throw new SocketException("WebSockets do not support SO_REUSEADDR");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public boolean getReuseAddress() throws SocketException {
		throw new SocketException("WebSockets do not support SO_REUSEADDR");
	}

	/**
	 * Not supported by WebSockets
	 */
	@Override
	public void sendUrgentData(final int data) throws IOException {
		throw new SocketException("WebSockets do not support urgent data");
	}

	/**
	 * Server-side socket over a connection that is already open, so it is connected from
	 * construction and connect always throws.
	 */
	private static final class Accept extends McWebSocketAdapter {
		private final ListenableFuture<McWebSocketConnection> connectionFuture;

		Accept(final McWebSocketConnection connection) {
			this.connectionFuture = Futures.immediateFuture(connection);
			// Makes this socket the connection's read-timeout source, so the connection can read
			// the value set by setSoTimeout.
			connection.setTimeoutProvider(this);
		}

		@Override
		protected ListenableFuture<McWebSocketConnection> connectionFuture() {
			return connectionFuture;
		}

		@Override
		public void connect(final SocketAddress remoteEndpoint, final int connectTimeout) throws IOException {
			throw new SocketException("WebSocket already connected");
		}
	}

	/**
	 * Client-side socket whose connection starts in connect; the constructor only prepares the
	 * deferred handler and its future.
	 */
	private static final class Connect extends McWebSocketAdapter {
		/**
		 * Makes connect single-use: the first call claims it even if it later fails, and every
		 * later call throws.
		 */
		private final AtomicBoolean connected = new AtomicBoolean(false);
		private final WebSocketClient client;
		private final McDeferredWebSocketConnection deferred;
		private final ListenableFuture<McWebSocketConnection> connectionFuture;

		Connect(final WebSocketClient client, final int maxUnconsumedBytes) {
			this.client = client;
			this.deferred = new McDeferredWebSocketConnection(maxUnconsumedBytes);
			this.connectionFuture = deferred.connection();
			// On success this socket becomes the connection's read-timeout source; a failure is
			// only logged.
			Futures.addCallback(connectionFuture, new FutureCallback<McWebSocketConnection>() {
				@Override
				public void onSuccess(final McWebSocketConnection result) {
					result.setTimeoutProvider(Connect.this);
				}

				@Override
				public void onFailure(final Throwable t) {
					if (logger.isDebugEnabled()) {
						logger.debug("WebSocket connection future resolved with a failure", t);
					}
				}
			});
		}

		@Override
		protected ListenableFuture<McWebSocketConnection> connectionFuture() {
			return connectionFuture;
		}

		@Override
		public void connect(final SocketAddress remoteEndpoint, final int connectTimeout) throws IOException {
			// Checked before the single-use flag, so a wrong address type does not use up the one
			// connect.
			if (!(remoteEndpoint instanceof McWebSocketAddress)) {
				throw new IllegalArgumentException("WebSockets do not support connecting to non-WebSocket addresses");
			}
			if (connected.compareAndSet(false, true)) {
				final McWebSocketAddress webSocketAddress = (McWebSocketAddress) remoteEndpoint;
				// Jetty reports progress through the deferred handler's callbacks, which complete
				// the future this socket then waits on.
				client.open(webSocketAddress.getRemoteEndpoint(), deferred.websocket());
				// Blocks until the connection is established or the timeout expires. The provider is
				// set here too, since the callback may run only after this wait has returned.
				waitForConnection(connectTimeout, TimeUnit.MILLISECONDS).setTimeoutProvider(this);
			} else {
				throw new SocketException("WebSocket already connected");
			}
		}
	}

	/**
	 * Shared callback that close attaches once the future is done: it closes an established
	 * connection and logs any close error at debug level instead of throwing it.
	 */
	private enum CloseConnection implements FutureCallback<McWebSocketConnection> {
		INSTANCE;

		@Override
		public void onSuccess(final McWebSocketConnection connection) {
			try {
				connection.close();
			} catch (final Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("WebSocket connection did not close cleanly", e);
				}
			}
		}

		@Override
		public void onFailure(final Throwable t) {
			if (logger.isDebugEnabled()) {
				logger.debug("WebSocket connection future resolved with a failure", t);
			}
		}
	}
}
