/*
 * Runs HttpClient against a JDK HttpServer on a free local port that echoes each request back as
 * JSON, serves a small binary file and records an upload. The echo endpoint takes the status to
 * answer from its path, so each verb is checked against the status it expects and against another
 * one that must raise RestException carrying the reply body. The server is started once for the
 * class and stopped after all tests.
 */
package com.seltarex.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltarex.rest.data.RestFile;
import com.seltarex.rest.exception.RestException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {

	/**
	 * Target of the JSON mapping; its public fields match the keys the echo endpoint writes.
	 */
	public static class Echo {
		public String method;
		public String body;
		public String token;
		public String auth;
	}

	private static HttpServer server;
	private static String base;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile; holds the last
	 * upload's raw body.
	 */
	private static volatile String uploaded;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// /echo/<status> answers with that status and a JSON echo of the request
		server.createContext("/echo/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// substring(6) drops "/echo/", so /echo/404 gives 404.
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(6));
			// Double quotes in the body become single quotes so the reply stays valid JSON; an
			// absent header is concatenated as the text null.
			String reply = "{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":\"" + body.replace("\"", "'")
					+ "\",\"token\":\"" + exchange.getRequestHeaders().getFirst("X-Token")
					+ "\",\"auth\":\"" + exchange.getRequestHeaders().getFirst("Authorization") + "\"}";
			send(exchange, status, reply.getBytes(StandardCharsets.UTF_8));
		});
		// Includes byte 255 to check that the download keeps raw bytes rather than text.
		server.createContext("/file", exchange -> send(exchange, 200, new byte[] { 0, 1, 2, (byte) 255 }));
		server.createContext("/upload", exchange -> {
			uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Answers 500 so the upload test shows that its status is not checked.
			send(exchange, 500, "not stored".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		// HttpServer takes -1 as no body and 0 as chunked, so an empty body is sent as -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void eachVerbMapsTheReplyOnTheExpectedStatus() throws Exception {
		HttpClient<Echo> client = new HttpClient<Echo>();
		Echo get = client.httpGet(200, Echo.class, base + "/echo/200", "application/json", "tok");
		assertEquals("GET", get.method);
		assertEquals("tok", get.token);
		// No Authorization header was sent, so the echo holds the text null.
		assertEquals("null", get.auth);

		Echo post = client.httpPost(201, Echo.class, base + "/echo/201", "{\"a\":1}", "application/json", null, null, "Basic x");
		assertEquals("POST", post.method);
		assertEquals("{'a':1}", post.body);
		assertEquals("Basic x", post.auth);

		assertEquals("PUT", client.httpPut(200, Echo.class, base + "/echo/200", "b", null, null, null, null).method);
		// Non-ASCII text in the body must come back unchanged when a JSON content type is given.
		assertEquals("caf\u00e9 \u20ac", client.httpPut(200, Echo.class, base + "/echo/200", "caf\u00e9 \u20ac", "application/json", null, null, null).body);
		assertEquals("DELETE", client.httpDelete(200, Echo.class, base + "/echo/200", null, null, null).method);
		// no class to map to: only the status is checked
		assertNull(client.httpGet(200, null, base + "/echo/200", null, null));
	}

	@Test
	void anotherStatusThrowsWithTheReplyBody() {
		HttpClient<Echo> client = new HttpClient<Echo>();
		RestException get = assertThrows(RestException.class,
				() -> client.httpGet(200, Echo.class, base + "/echo/404", null, null));
		// The exception message is the reply body itself, here the echo's JSON.
		assertTrue(get.getMessage().startsWith("{\"method\":\"GET\""), get.getMessage());
		RestException delete = assertThrows(RestException.class,
				() -> client.httpDelete(204, Echo.class, base + "/echo/409", null, null, null));
		assertTrue(delete.getMessage().contains("DELETE"));
		// the reply body is kept as sent, line breaks and non-Latin-1 characters included
		RestException post = assertThrows(RestException.class,
				() -> client.httpPost(201, Echo.class, base + "/echo/400", "one\r\ntwo \u20ac", "text/plain", null, null, null));
		assertTrue(post.getMessage().contains("\"body\":\"one\r\ntwo \u20ac\""), post.getMessage());
		// A connection that fails also surfaces as RestException.
		assertThrows(RestException.class, () -> client.httpGet(200, Echo.class, "http://localhost:1/none", null, null));
	}

	@Test
	void filesDownloadAndUploadAsMultipart(@TempDir Path dir) throws Exception {
		HttpClient<Echo> client = new HttpClient<Echo>();
		RestFile file = client.httpGetFile(base + "/file", null, null, null, new ByteArrayOutputStream());
		assertEquals(200, file.getStatus().getStatusCode());
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, file.getData());
		// Header names are compared ignoring case.
		assertTrue(file.getHeaders().stream().anyMatch(h -> h.getKey().equalsIgnoreCase("Content-length")));

		File upload = dir.resolve("data.zip").toFile();
		Files.writeString(upload.toPath(), "zip content");
		// the reply's status is not checked
		// each reply is released, so uploads beyond the two pooled connections do not wait forever
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			// Three uploads, one more than the two pooled connections, each answered 500.
			for (int i = 0; i < 3; i++) client.httpPostFile(base + "/upload", null, null, null, upload);
		});
		assertTrue(uploaded.contains("name=\"file\"; filename=\"data.zip\""), uploaded);
		assertTrue(uploaded.contains("Content-Type: application/zip"));
		assertTrue(uploaded.contains("zip content"));
	}
}
