/*
 * Starts a Jetty server on a free localhost port whose handler turns each WebSocket upgrade into a
 * Socket through McWebSocket.forAccept and queues it, then drives client Sockets from
 * McWebSocket.forConnect or McWebSocketSocketFactory against that server. connectPair links the
 * two sides by connecting a client and taking the next queued socket, so a test holds both ends of
 * one connection. serverLimit is read when the handler builds the server side, so a test must set
 * it before connecting. The tests cover connect state, byte order, read timeouts, the
 * unconsumed-byte limit, half-close and refused options.
 */
package com.zalralix.jetty.websockets.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs each job against a real Jetty 8 server and client on localhost.
 */
public class McWebSocketTest {
	/**
	 * Fails any test that hangs, such as a read that never returns, after 20 seconds.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(20);

	/**
	 * Filled by the handler on a Jetty thread and drained by connectPair on the test thread, hence
	 * a blocking queue.
	 */
	private final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<Socket>();
	/** The maxUnconsumedBytes that the server side uses for the next connection. */
	private volatile int serverLimit = 0;
	private Server server;
	private WebSocketClientFactory clientFactory;
	private WebSocketClient client;
	private URI uri;

	@Before
	public void start() throws Exception {
		server = new Server();
		final SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		// Port 0 lets the system pick a free port, read back through getLocalPort once the server
		// runs.
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(new WebSocketHandler() {
			@Override
			public WebSocket doWebSocketConnect(final HttpServletRequest request, final String protocol) {
				return McWebSocket.forAccept(new FutureCallback<Socket>() {
					@Override
					public void onSuccess(final Socket socket) {
						accepted.add(socket);
					}

					// Failures are dropped, so a failed accept shows up only as connectPair's poll
					// returning null after five seconds.
					@Override
					public void onFailure(final Throwable t) {
					}
				}, serverLimit);
			}
		});
		server.start();
		// Built only after server.start, because the bound port is known only then.
		uri = new URI("ws://localhost:" + connector.getLocalPort() + "/");
		clientFactory = new WebSocketClientFactory();
		clientFactory.start();
		client = clientFactory.newWebSocketClient();
	}

	@After
	public void stop() throws Exception {
		clientFactory.stop();
		server.stop();
	}

	/** Connects a client socket and returns it with the server's accepted socket. */
	private Socket[] connectPair() throws Exception {
		final Socket socket = McWebSocket.forConnect(client, 0);
		socket.connect(new McWebSocketAddress(uri), 5000);
		// The server side is handed over through the callback, so the poll waits up to five
		// seconds for it rather than assuming it is already queued.
		final Socket acceptedSocket = accepted.poll(5, TimeUnit.SECONDS);
		assertNotNull("server accepted no socket", acceptedSocket);
		return new Socket[] { socket, acceptedSocket };
	}

	@Test
	public void connectHandshakesOnce() throws Exception {
		// The factory returns an unconnected socket; connect does the handshake, and a second
		// connect on the same socket must throw SocketException.
		final Socket socket = new McWebSocketSocketFactory(client, 0).createSocket();
		assertFalse(socket.isConnected());
		assertNull(socket.getRemoteSocketAddress());
		socket.connect(new McWebSocketAddress(uri));
		assertTrue(socket.isConnected());
		assertFalse(socket.isClosed());
		try {
			socket.connect(new McWebSocketAddress(uri));
			fail("second connect");
		} catch (final SocketException expected) {
		}
		socket.close();
	}

	@Test
	public void connectFailuresLeaveAClosedUnconnectedSocket() throws Exception {
		try {
			// A plain InetSocketAddress is expected to be rejected with IllegalArgumentException.
			McWebSocket.forConnect(client, 0).connect(new InetSocketAddress("localhost", 80));
			fail("plain address");
		} catch (final IllegalArgumentException expected) {
		}

		final int freePort;
		// Binding port 0 and closing at once yields a port with no listener, so the connect below
		// is refused.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			freePort = probe.getLocalPort();
		}
		final Socket refused = McWebSocket.forConnect(client, 0);
		try {
			refused.connect(new McWebSocketAddress(new URI("ws://localhost:" + freePort + "/")), 5000);
			fail("nobody listens");
		} catch (final IOException expected) {
		}
		// After a failed connect the socket counts as closed but not connected, input is not
		// reported shut down, and toString shows null for both addresses.
		assertFalse(refused.isConnected());
		assertTrue(refused.isClosed());
		assertFalse(refused.isInputShutdown());
		assertEquals("WebSocket [local=null, remote=null]", refused.toString());

		// Takes the TCP connection but never answers the handshake.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final Socket timedOut = McWebSocket.forConnect(client, 0);
			try {
				// The 300 ms timeout also bounds the handshake, so it must end as
				// SocketTimeoutException rather than another IOException.
				timedOut.connect(new McWebSocketAddress(new URI("ws://localhost:" + silent.getLocalPort() + "/")), 300);
				fail("no handshake");
			} catch (final SocketTimeoutException expected) {
			}
			assertTrue(timedOut.isClosed());
			assertFalse(timedOut.isConnected());
		}
	}

	@Test
	public void acceptHandsOnAConnectedSocket() throws Exception {
		// Index 1 is the server side; it must count as connected and refuse a further connect.
		final Socket acceptedSocket = connectPair()[1];
		assertTrue(acceptedSocket.isConnected());
		assertNotNull(acceptedSocket.getRemoteSocketAddress());
		try {
			acceptedSocket.connect(new McWebSocketAddress(uri));
			fail("accepted socket connects");
		} catch (final SocketException expected) {
		}
	}

	@Test
	public void bytesArriveInOrderAcrossFrames() throws Exception {
		final Socket[] pair = connectPair();
		final OutputStream out = pair[0].getOutputStream();
		out.write('a');
		// Offset 1 and length 4 skip 'x', so the three writes carry a, then b c d e, then f g;
		// shutdownOutput then ends the stream.
		out.write(new byte[] { 'x', 'b', 'c', 'd', 'e' }, 1, 4);
		out.write(new byte[] { 'f', 'g' });
		pair[0].shutdownOutput();

		final InputStream in = pair[1].getInputStream();
		// Trace: read gives a, then b and c; available is 2 and skip(5) returns 2, dropping d and
		// e; the next read returns f and g into buffer[2..3], leaving b, c, f, g at the front.
		assertEquals('a', in.read());
		final byte[] buffer = new byte[10];
		assertEquals(2, in.read(buffer, 0, 2));
		assertEquals(2, in.available());
		assertEquals(2, in.skip(5));
		assertEquals(2, in.read(buffer, 2, 8));
		assertArrayEquals(new byte[] { 'b', 'c', 'f', 'g' }, Arrays.copyOf(buffer, 4));

		// Bytes travel unsigned: (byte) 200 is -56 in Java but must read back as 200.
		pair[1].getOutputStream().write(new byte[] { 1, (byte) 200 });
		final InputStream clientIn = pair[0].getInputStream();
		assertEquals(1, clientIn.read());
		assertEquals(200, clientIn.read());
		// Closing the server side ends the client's input with -1; the server's own input is
		// already at its end after the client's shutdownOutput.
		pair[1].close();
		assertEquals(-1, clientIn.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void readTimesOutOnlyWithAPositiveTimeout() throws Exception {
		final Socket[] pair = connectPair();
		final InputStream in = pair[0].getInputStream();
		// The elapsed check accepts anything from 150 ms, so a read that returns far sooner than
		// the 200 ms timeout fails the test.
		pair[0].setSoTimeout(200);
		final long start = System.nanoTime();
		try {
			in.read();
			fail("read without data");
		} catch (final SocketTimeoutException expected) {
		}
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));

		// A negative timeout is stored as 0, meaning no timeout, so the read below blocks until
		// the thread writes 7 after about 400 ms.
		pair[0].setSoTimeout(-5);
		assertEquals(0, pair[0].getSoTimeout());
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(400);
					pair[1].getOutputStream().write(7);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		assertEquals(7, in.read());
	}

	@Test
	public void tooManyUnconsumedBytesCloseTheConnection() throws Exception {
		// Set before connectPair, because the handler reads serverLimit when it builds the server
		// side; 20 unread bytes exceed the limit of 10.
		serverLimit = 10;
		final Socket[] pair = connectPair();
		final OutputStream out = pair[0].getOutputStream();
		out.write(new byte[20]);
		// The server side never reads, so passing the limit closes the connection and the client
		// read returns -1 instead of blocking.
		assertEquals(-1, pair[0].getInputStream().read());
		assertTrue(pair[1].isClosed());
	}

	@Test
	public void closeAndHalfCloseRefuseLaterUse() throws Exception {
		final Socket[] pair = connectPair();
		final Socket socket = pair[0];
		final InputStream in = socket.getInputStream();
		final OutputStream out = socket.getOutputStream();

		// After shutdownInput the stream already held returns -1, while asking for the input
		// stream again throws.
		socket.shutdownInput();
		assertTrue(socket.isInputShutdown());
		assertEquals(-1, in.read());
		try {
			socket.getInputStream();
			fail("input after shutdownInput");
		} catch (final SocketException expected) {
		}

		// Written before shutdownOutput, this byte still reaches the peer and is read back as 1
		// below.
		out.write(1);
		assertFalse(socket.isOutputShutdown());
		socket.shutdownOutput();
		assertTrue(socket.isOutputShutdown());
		try {
			out.write(2);
			fail("write after shutdownOutput");
		} catch (final IOException expected) {
		}
		try {
			socket.getOutputStream();
			fail("output after shutdownOutput");
		} catch (final SocketException expected) {
		}

		// Taken before the client closes, so the checks below use the peer's existing streams.
		final InputStream peerIn = pair[1].getInputStream();
		final OutputStream peerOut = pair[1].getOutputStream();
		socket.close();
		assertTrue(socket.isClosed());
		// The peer gets the earlier 1, then -1; a write from the peer then fails because the
		// client end is closed.
		assertEquals(1, peerIn.read());
		assertEquals(-1, peerIn.read());
		try {
			peerOut.write(3);
			fail("write after the peer closed");
		} catch (final IOException expected) {
		}
		try {
			socket.getInputStream();
			fail("input after close");
		} catch (final SocketException expected) {
		}
	}

	@Test
	public void hostPortAndSocketOptionsAreRefused() throws Exception {
		final McWebSocketSocketFactory factory = new McWebSocketSocketFactory(client, 0);
		try {
			// Creating a socket from host and port is expected to throw
			// UnsupportedOperationException.
			factory.createSocket("localhost", 80);
			fail("host and port");
		} catch (final UnsupportedOperationException expected) {
		}
		final Socket socket = factory.createSocket();
		// setTcpNoDelay(false) is ignored and getTcpNoDelay stays true, whereas setKeepAlive
		// throws SocketException and getInetAddress is unsupported.
		socket.setTcpNoDelay(false);
		assertTrue(socket.getTcpNoDelay());
		try {
			socket.setKeepAlive(true);
			fail("keep-alive");
		} catch (final SocketException expected) {
		}
		try {
			socket.getInetAddress();
			fail("inet address");
		} catch (final UnsupportedOperationException expected) {
		}
	}
}
