/*
 * Presents a connection's queued segments as an InputStream. Each read works on the current
 * segment, and segment() fetches the next one from nextSegment whenever there is none or the
 * current one is used up. Reads can therefore block and throw SocketTimeoutException.
 */
package com.zalralix.jetty.websockets.common.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class McWebSocketInputStream extends InputStream {

	private final McWebSocketConnection connection;

	private volatile MiStreamSegment segment = null;

	public McWebSocketInputStream(final McWebSocketConnection connection) {
		this.connection = connection;
	}

	@Override
	public int read() throws IOException {
		return segment().read();
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return segment().read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		// Reports only the current segment's remainder without fetching, so it never blocks.
		return (segment == null) ? 0 : segment.available();
	}

	@Override
	public long skip(final long n) throws IOException {
		return segment().skip(n);
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}

	public void shutdown() {
		connection.shutdownInput();
	}

	public boolean isShutdown() {
		return connection.isInputShutdown();
	}

	private MiStreamSegment segment() throws SocketTimeoutException {
		// The end-of-stream marker never reports exhausted, so the loop stops on it and reads then
		// return -1.
		while (segment == null || segment.isExhausted()) {
			segment = connection.nextSegment();
		}
		return segment;
	}
}
