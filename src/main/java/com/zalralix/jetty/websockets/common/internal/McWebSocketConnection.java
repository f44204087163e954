/*
 * Turns incoming WebSocket frames into a queue of readable segments and tracks whether the
 * connection is closed. The frame handler copies each frame into a Frame and puts it on
 * receivedDataFrames under putLock, while a reader takes them out through nextSegment, waiting up
 * to the provider's timeout. A shared counter of queued bytes bounds memory, and going over the
 * limit closes the connection. The first close, local or remote, is kept in closeReason and shuts
 * input by queuing an end-of-stream marker that every later read keeps seeing.
 */
package com.zalralix.jetty.websockets.common.internal;

import com.google.common.util.concurrent.Uninterruptibles;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.concurrent.McUninterruptibles;
import com.zalralix.util.errorhandling.McAssert;

import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class McWebSocketConnection {

	/**
	 * Marker queued once input is shut down. It reports not exhausted so readers stop on it
	 * instead of skipping past it, and its reads return -1 as InputStream does at end of stream.
	 */
	private static enum EndOfStream implements MiStreamSegment {
		INSTANCE;

		@Override
		public int read() {
			return -1;
		}

		@Override
		public int read(final byte[] dest, final int offset, final int length) {
			return -1;
		}

		@Override
		public boolean isExhausted() {
			return false;
		}

		@Override
		public boolean isEndOfStream() {
			return true;
		}

		@Override
		public int available() {
			return 0;
		}

		@Override
		public long skip(final long toSkip) {
			return 0;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(McWebSocketConnection.class);

	/**
	 * Read on every nextSegment call, so a new provider applies from the next read on.
	 */
	private volatile MiReadTimeoutProvider timeoutProvider = McDefaultReadTimeoutProvider.getInstance();
	/**
	 * Holds the first close to happen, local or remote, and null means open. It is set only by
	 * compareAndSet, so a later close never overwrites it.
	 */
	private final AtomicReference<Close> closeReason = new AtomicReference<Close>();

	/**
	 * Guarded by putLock together with enqueuing, so no frame can be queued behind the
	 * end-of-stream marker.
	 */
	private boolean inputShutdown = false;
	private final Object putLock = new Object();

	private final BlockingQueue<MiStreamSegment> receivedDataFrames = new LinkedBlockingQueue<MiStreamSegment>();

	/**
	 * Zero or less turns the limit off.
	 */
	private final int maxUnconsumedBytes;
	/**
	 * Bytes queued by frame and not yet taken by nextSegment. A frame's length is added when it is
	 * queued and its available bytes are taken off when it is dequeued.
	 */
	private final AtomicInteger unconsumedBytesCount = new AtomicInteger(0);

	private final WebSocket.FrameConnection frameConnection;
	/**
	 * Both the remote and the local address return this one object. Its text is the frame
	 * connection's string form, built on first use and then cached.
	 */
	private final SocketAddress addr = new SocketAddress() {

		private volatile String stringValue = null;

		@Override
		public String toString() {
			if (stringValue == null) {
				stringValue = String.valueOf(frameConnection);
			}
			return stringValue;
		}
	};

	public McWebSocketConnection(final WebSocket.FrameConnection frameConnection, final int maxUnconsumedBytes) {
		this.frameConnection = frameConnection;
		this.maxUnconsumedBytes = maxUnconsumedBytes;
		if (logger.isDebugEnabled()) {
			logger.debug("WebSocket ({}) created", this);
		}
	}

	public void opened() {
		if (logger.isDebugEnabled()) {
			logger.debug("WebSocket ({}) connection: opened", this);
		}
	}

	public void closed(final int statusCode, final String message) {
		final Close closeCandidate = Close.remote(statusCode, message);
		// Only the first close shuts input, so a remote close after a local one is just logged.
		if (closeReason.compareAndSet(null, closeCandidate)) {
			if (logger.isDebugEnabled()) {
				logger.debug("WebSocket ({}) connection: remote close ({})", this, closeCandidate);
			}
			shutdownInput();
		} else if (logger.isDebugEnabled()) {
			logger.debug("WebSocket ({}) connection: attempted remote close ({}) but was already closed ({})", this,
					closeCandidate, closeReason.get());
		}
	}

	public void close() {
		// Winning the compareAndSet makes this the first close, so only this call shuts input and
		// closes the underlying frame connection.
		if (closeReason.compareAndSet(null, Close.local())) {
			if (logger.isDebugEnabled()) {
				logger.debug("WebSocket ({}) connection: local close", this);
			}
			shutdownInput();
			frameConnection.close();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("WebSocket ({}) connection: attempted local close but was already closed: {}", this,
						closeReason.get());
			}
		}
	}

	public void shutdownInput() {
		synchronized (putLock) {
			// Repeated calls add no second marker.
			if (!inputShutdown) {
				inputShutdown = true;
				receivedDataFrames.add(EndOfStream.INSTANCE);
			}
		}
	}

	public boolean isInputShutdown() {
		synchronized (putLock) {
			return inputShutdown;
		}
	}

	public void setTimeoutProvider(final MiReadTimeoutProvider newTimeoutProvider) {
		timeoutProvider = newTimeoutProvider;
	}

	public WebSocket.FrameConnection frameConnection() {
		return frameConnection;
	}

	public void frame(final byte flags, final byte opcode, final byte[] data, final int offset, final int length) {
		synchronized (putLock) {
			// Frames that arrive after input shutdown are dropped without being counted.
			if (!inputShutdown) {
				// The total is counted before the check, so it includes this frame. With a limit
				// of 1000 and 600 bytes queued, a 500-byte frame gives 1100 and closes the
				// connection instead of being queued.
				final int unconsumedBytes = unconsumedBytesCount.addAndGet(length);
				if (maxUnconsumedBytes > 0 && unconsumedBytes > maxUnconsumedBytes) {
					if (logger.isErrorEnabled()) {
						logger.error(
								"WebSocket ({}) connection: Too many unconsumed bytes ({} bytes unconsumed, max is {} bytes)",
								this, unconsumedBytes, maxUnconsumedBytes);
					}

					// This runs while holding putLock, and close reaches shutdownInput, which
					// takes the same lock again; Java monitors allow that for the same thread.
					close();
				} else {
					// Copies just the given range, so the queued frame owns its bytes apart from
					// the caller's array.
					receivedDataFrames.add(new Frame(Arrays.copyOfRange(data, offset, offset + length)));
				}
			}
		}
	}

	/**
	 * Blocks until a segment is queued. Once the end-of-stream marker arrives, that same marker is
	 * returned on every call.
	 */
	public MiStreamSegment nextSegment() throws SocketTimeoutException {
		MiStreamSegment result = null;
		final int timeoutMilliseconds = timeoutProvider.getReadTimeoutMilliseconds();
		// A timeout of zero or less waits with no limit.
		if (timeoutMilliseconds > 0) {
			try {
				result = McUninterruptibles.pollUninterruptibly(receivedDataFrames, timeoutMilliseconds,
						TimeUnit.MILLISECONDS);
			} catch (final TimeoutException e) {
				final SocketTimeoutException socketTimeoutException = new SocketTimeoutException(
						"WebSocket read timed out");
				socketTimeoutException.initCause(e);
				throw socketTimeoutException;
			}
		} else {
			result = Uninterruptibles.takeUninterruptibly(receivedDataFrames);
		}
		McAssert.assertNotNull(result, "Illegal state: Stream segment was null");
		// A new Frame still has its cursor at 0, so available is its full length, while the marker
		// takes off 0.
		unconsumedBytesCount.addAndGet(-result.available());
		if (result.isEndOfStream()) {
			// Put back so that later calls, from any reader, also see end of stream instead of
			// blocking.
			receivedDataFrames.add(result);
		}
		// Put the connection into the MDC so log entries carry it.
		MDC.put("Connection", addr.toString());

		return result;
	}

	public boolean isOpen() {
		return closeReason.get() == null;
	}

	public SocketAddress getRemoteSocketAddress() {
		return addr;
	}

	public SocketAddress getLocalSocketAddress() {
		return addr;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("McWebSocketConnection [");
		builder.append(addr);
		builder.append("]");
		if (!isOpen()) {
			builder.append(" **CLOSED** ");
		}
		return builder.toString();
	}

	private static final class Close {
		/**
		 * Status code stored for a local close, which has no code from the peer.
		 */
		private static final int LOCAL_CLOSE = -1;

		private final int statusCode;
		private final MiOpt<String> reason;

		private static final Close local() {
			return new Close(LOCAL_CLOSE, McOpt.opt("Closed locally"));
		}

		private static final Close remote(final int statusCode, final String message) {
			return new Close(statusCode, McOpt.opt(message));
		}

		Close(final int statusCode, final MiOpt<String> reason) {
			this.statusCode = statusCode;
			this.reason = reason;
		}

		@Override
		public String toString() {
			return new StringBuilder("Close [statusCode=").append(statusCode).append(", reason=").append(reason)
					.append("]").toString();
		}
	}

	/**
	 * Segment over one received frame's copied bytes, read forward with a cursor that only grows.
	 */
	private final class Frame implements MiStreamSegment {

		final byte[] data;
		int cursor = 0;

		Frame(final byte[] data) {
			this.data = data;
		}

		@Override
		public int read() {
			// Masks the byte to 0..255 as InputStream.read requires. Callers check isExhausted
			// first, as McWebSocketInputStream does, because no bounds check is made here.
			return data[cursor++] & 0xff;
		}

		@Override
		public int read(final byte[] dest, final int offset, final int length) {
			final int remaining = available();
			// Copies the smaller of the request and what is left, so it returns 0 rather than -1
			// when nothing is left.
			final int toCopy = length > remaining ? remaining : length;
			System.arraycopy(data, cursor, dest, offset, toCopy);
			cursor += toCopy;
			return toCopy;
		}

		@Override
		public long skip(final long toSkip) {
			final long remaining = available();
			// With 10 bytes and the cursor at 4, skipping 10 moves the cursor to 10 and returns 6.
			if (toSkip > remaining) {
				cursor = data.length;
				return remaining;
			} else {
				cursor += toSkip;
				return toSkip;
			}
		}

		@Override
		public boolean isExhausted() {
			return available() == 0;
		}

		@Override
		public boolean isEndOfStream() {
			return false;
		}

		@Override
		public int available() {
			return Math.max(0, data.length - cursor);
		}
	}
}
