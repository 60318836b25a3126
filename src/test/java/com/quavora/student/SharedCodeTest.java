/*
 * Tests networking and version helpers that need no Android, against a small HTTP server on a free
 * loopback port. The server is started before each test and stopped after it, so each test gets a
 * fresh server and url. The handler echoes "<method> <query> <body>" so assertions can see how the
 * client encoded its parameters; /slow waits a second first and /gz sends the echo gzipped. The
 * tests cover GET and POST with a callback, nonce format, BeatThread refusing a second task while
 * one runs, and text-wise version comparison.
 */
package com.quavora.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tools.share.common.VersionSep;
import tools.share.net.FutureURL;

/** FutureURL, BeatThread and VersionSep, which need no Android. */
public class SharedCodeTest {
	private HttpServer server;
	private String url;

	/** Answers "<method> <query> <body>", the path /slow after a second, /gz compressed. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url once the server has
		// started; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/slow")) {
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
			}
			// getQuery() gives the percent-decoded query, or null when there is none, which is why
			// the POST echo starts "POST null".
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			if (ex.getRequestURI().getPath().equals("/gz")) {
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				// The gzip stream must be closed before toByteArray() so that its trailer is in
				// the bytes sent.
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(body); }
				body = zipped.toByteArray();
			}
			// The length must match the bytes written, so for /gz it is the compressed length.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void futureUrlGetsAndPostsWithCallback() throws Exception {
		String[][] params = { { "a", "1 2" }, { "b", "二" } };
		AtomicReference<String> answered = new AtomicReference<>();
		FutureURL get = FutureURL.DoGetFutureURL(7, url + "/q", params, 1000, (id, body) -> answered.set(id + ":" + body));
		// The query comes back percent-decoded, so 二 reads as itself, while the space encoded as +
		// stays +. The trailing space is the empty body.
		assertEquals("GET a=1+2&b=二 ", get.get(5, TimeUnit.SECONDS));
		assertEquals("7:GET a=1+2&b=二 ", answered.get());
		String posted = FutureURL.DoPostFutureURL(url + "/p", params, 1000).get(5, TimeUnit.SECONDS);
		// A POST body arrives undecoded, so the client's UTF-8 percent-encoding of 二 and its
		// trailing line separator show.
		assertEquals("POST null a=1+2&b=%E4%BA%8C" + System.lineSeparator(), posted);
		// The expected text equals the plain GET echo, so the client has to unzip a gzip-encoded
		// answer.
		assertEquals("GET a=1+2&b=二 ", FutureURL.DoGetFutureURL(url + "/gz", params, 1000).get(5, TimeUnit.SECONDS));
	}

	@Test
	public void genNonceIsTimeAndFourDigitCounter() {
		String first = FutureURL.genNonce();
		// Two calls in a row must give different 17-digit nonces.
		assertTrue(first.matches("\\d{17}"));
		assertNotEquals(first, FutureURL.genNonce());
	}

	@Test
	public void beatThreadRunsAnEarlyTaskAndRefusesASecondWhileOneRuns() throws Exception {
		BeatThread beat = new BeatThread();
		// As a daemon, the beat thread cannot keep the JVM running after the test.
		beat.setDaemon(true);
		FutureURL early = new FutureURL(url + "/early", new String[0][], 1000, false, null);
		// A task can be handed over before the thread starts and still runs once it does.
		assertTrue(beat.doFutureURL(early));
		beat.start();
		assertEquals("GET  ", early.get(5, TimeUnit.SECONDS));

		Thread.sleep(100);
		FutureURL slow = new FutureURL(url + "/slow", new String[0][], 5000, false, null);
		assertTrue(beat.doFutureURL(slow));
		// /slow holds the first task for a second, so this offer comes while it runs and is
		// refused.
		assertFalse(beat.doFutureURL(new FutureURL(url + "/other", new String[0][], 1000, false, null)));
		slow.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void versionSepComparesSegmentsAsText() {
		assertTrue(VersionSep.compareVersion("1.2.3", "1.2.4") < 0);
		// Segments compare as text, so "10" sorts before "9".
		assertTrue(VersionSep.compareVersion("1.10", "1.9") < 0);
		// Comparing "1.2" with "1.2.3" gives 0, but the reverse order gives 1.
		assertEquals(0, VersionSep.compareVersion("1.2", "1.2.3"));
		assertEquals(1, VersionSep.compareVersion("1.2.3", "1.2"));
		// Segment indexes start at 0, and an index past the last segment gives null.
		assertEquals("2", new VersionSep("1.2.3").getVersionNo(1));
		assertNull(new VersionSep("1.2.3").getVersionNo(3));
	}
}
