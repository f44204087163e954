/*
 * Runs an in-process Jetty server whose handler wraps each WebSocket upgrade as a Socket through
 * McWebSocket.forAccept and echoes its bytes on a new thread, then connects a client Socket to it.
 * main sends each standard input line with a trailing newline and prints one reply line, so each
 * turn of the loop waits for the echo before reading the next line. At end of input it closes the
 * client socket, then stops the client factory and the server.
 */
package com.zalralix.jetty.websockets.example;

import com.google.common.util.concurrent.FutureCallback;
import com.zalralix.jetty.websockets.common.McWebSocket;
import com.zalralix.jetty.websockets.common.McWebSocketAddress;
import com.zalralix.jetty.websockets.common.McWebSocketSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.eclipse.jetty.websocket.WebSocketHandler;

/**
 * Sends each line of standard input through a WebSocket to a local echo server and prints what
 * comes back. Both ends are plain Sockets.
 */
public final class McEchoExample {
	/**
	 * 1 << 20 is 1,048,576 bytes, the unconsumed-byte limit used for both ends.
	 */
	private static final int MAX_UNCONSUMED_BYTES = 1 << 20;

	private McEchoExample() {}

	public static void main(final String[] args) throws Exception {
		final Server server = new Server();
		final SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(new WebSocketHandler() {
			@Override
			public WebSocket doWebSocketConnect(final HttpServletRequest request, final String protocol) {
				return McWebSocket.forAccept(new FutureCallback<Socket>() {
					@Override
					public void onSuccess(final Socket socket) {
						// The callback runs on a Jetty thread, so the echo gets a thread of its own.
						new Thread(new Echo(socket), "echo").start();
					}

					@Override
					public void onFailure(final Throwable t) {
						// Accept failures are only printed; no echo thread starts for them.
						t.printStackTrace();
					}
				}, MAX_UNCONSUMED_BYTES);
			}
		});
		server.start();
		final WebSocketClientFactory clientFactory = new WebSocketClientFactory();
		clientFactory.start();

		final Socket socket = new McWebSocketSocketFactory(clientFactory.newWebSocketClient(), MAX_UNCONSUMED_BYTES).createSocket();
		socket.connect(new McWebSocketAddress(new URI("ws://localhost:" + connector.getLocalPort() + "/")));
		final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		final BufferedReader replies = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		final OutputStream output = socket.getOutputStream();
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			// The newline is added back because readLine strips it and the reply is also read with
			// readLine, which would otherwise block waiting for a line end.
			output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			System.out.println(replies.readLine());
		}
		socket.close();
		clientFactory.stop();
		server.stop();
	}

	private static final class Echo implements Runnable {
		private final Socket socket;

		Echo(final Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				final InputStream in = socket.getInputStream();
				final OutputStream out = socket.getOutputStream();
				final byte[] buffer = new byte[4096];
				// Copies whatever each read returns until -1, which arrives once the client
				// closes, and then closes this side.
				for (int count = in.read(buffer, 0, buffer.length); count != -1; count = in.read(buffer, 0, buffer.length)) {
					out.write(buffer, 0, count);
				}
				socket.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
}
