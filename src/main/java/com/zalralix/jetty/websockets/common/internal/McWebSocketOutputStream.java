/*
 * Writes go straight to the frame connection with no buffering, one frame per call with flags 0,
 * and nextOpcode switches from binary to continuation after the first frame. shutdown ends the
 * message with an empty final frame, and close does that and then closes the whole connection.
 */
package com.zalralix.jetty.websockets.common.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link OutputStream} for a {@link McWebSocketConnection}.
 * <p>
 * Each call to {@link #write(byte[],int,int)} or {@link #write(int)} is sent as one frame of a single binary
 * WebSocket message; the first frame is binary, the following ones are continuations.
 */
public class McWebSocketOutputStream extends OutputStream {

	private static final Logger logger = LoggerFactory.getLogger(McWebSocketOutputStream.class);

	private static final byte[] NODATA = new byte[0];

	private final McWebSocketConnection connection;

	/**
	 * Binary until the first frame is sent and continuation after that, which lets shutdown tell
	 * whether a message has been started.
	 */
	private volatile byte nextOpcode;

	private final AtomicBoolean hasShutDown = new AtomicBoolean(false);

	public McWebSocketOutputStream(final McWebSocketConnection connection) {
		this.connection = connection;
		this.nextOpcode = connection.frameConnection().binaryOpcode();
	}

	@Override
	public void write(final int b) throws IOException {
		checkClosed();
		connection.frameConnection().sendFrame((byte) 0, nextOpcode(), new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(final byte b[], final int off, final int len) throws IOException {
		checkClosed();
		connection.frameConnection().sendFrame((byte) 0, nextOpcode(), b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// Not needed
	}

	@Override
	public void close() throws IOException {
		shutdown();
		connection.close();
	}

	public void shutdown() {
		// Only the first call can send the final frame.
		if (hasShutDown.compareAndSet(false, true)) {
			try {
				if (connection.isOpen()) {
					// A continuation opcode means at least one frame went out, so the message is
					// finished with an empty frame carrying the fin mask. With no writes, nothing
					// is sent.
					if (connection.frameConnection().isContinuation(nextOpcode)) {
						connection.frameConnection().sendFrame(connection.frameConnection().finMask(), nextOpcode(),
								NODATA, 0, 0);
					}
				}
			} catch (final IOException e) {
				// A failure to send the final frame is logged at debug and not thrown, so close
				// still goes on to close the connection.
				if (logger.isDebugEnabled()) {
					logger.debug("Could not close WebSocket output cleanly", e);
				}
			}
		}
	}

	public boolean isShutdown() {
		return hasShutDown.get();
	}

	private void checkClosed() throws IOException {
		// Writes fail once this stream is shut down or once either side has closed the connection.
		if (hasShutDown.get()) {
			throw new IOException("WebSocket output shut down");
		}
		if (!connection.isOpen()) {
			throw new IOException("WebSocket connection closed");
		}
	}

	private byte nextOpcode() {
		final byte result = nextOpcode;
		// Only the first frame switches the opcode, since later ones already carry continuation
		// and leave it unchanged.
		if (connection.frameConnection().isBinary(result)) {
			nextOpcode = connection.frameConnection().continuationOpcode();
		}
		return result;
	}
}
