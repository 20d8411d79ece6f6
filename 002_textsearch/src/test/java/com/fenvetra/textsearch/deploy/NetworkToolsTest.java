/*
 * Checks NetworkTools.post against a local HTTP server started for each test. The handler records
 * the method, headers and body of each request and replies with whatever status the test set
 * beforehand. The shared fields are volatile because the handler runs on a server thread while the
 * test reads them after post returns.
 */
package com.fenvetra.textsearch.deploy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkToolsTest {

	@TempDir
	Path dir;

	private HttpServer server;
	private String url;
	private volatile int status;
	private volatile String method;
	private volatile Headers headers;
	private volatile byte[] body;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			method = exchange.getRequestMethod();
			headers = exchange.getRequestHeaders();
			body = exchange.getRequestBody().readAllBytes();
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	@AfterEach
	void stopServer() {
		// stop(0) closes the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	void postsTheFileWithItsHeaders() throws Exception {
		byte[] data = "{\"docs\": [1, 2, 3]}".getBytes("UTF-8");
		Path file = Files.write(dir.resolve("index.json.gz"), data);
		status = 201;
		// After the URL come the content type, content encoding, user and password, as the headers
		// checked below show.
		NetworkTools.post(file.toString(), url, "application/json", "gzip", "a", "b");
		assertEquals("POST", method);
		assertArrayEquals(data, body);
		assertEquals("application/json", headers.getFirst("Content-Type"));
		assertEquals("gzip", headers.getFirst("Content-Encoding"));
		// The user and password arrive as a Basic Authorization header.
		assertEquals("Basic YTpi", headers.getFirst("Authorization"));
		// Content-Length equals the file's size, so the body is sent with a fixed length.
		assertEquals(String.valueOf(data.length), headers.getFirst("Content-Length"));
	}

	@Test
	void nullHeadersAreLeftOutAndOtherStatusesThrow() throws Exception {
		Path file = Files.writeString(dir.resolve("f.txt"), "x");
		status = 202;
		// Null type, encoding and credentials leave their headers out, and 202 counts as success
		// just as 201 does.
		NetworkTools.post(file.toString(), url, null, null, null, null);
		assertNull(headers.getFirst("Authorization"));
		assertNull(headers.getFirst("Content-Encoding"));

		status = 403;
		// A 403 reply raises an IOException whose message names the status.
		IOException e = assertThrows(IOException.class,
				() -> NetworkTools.post(file.toString(), url, "text/plain", null, "u", "p"));
		assertTrue(e.getMessage().contains("HTTP status 403"), e.getMessage());
	}
}
