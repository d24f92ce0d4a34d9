/*
 * Exercises HttpRestConnector and AsyncHttpRestConnector. The first test runs read, create, update
 * and delete against the shared test server and checks status codes, bodies and the recorded order
 * of HTTP methods, then checks that a call without the token gets 401. The second test checks that
 * the async connector both completes its Future and calls its callback, on success and when the
 * connection fails. The third starts a private HttpServer to check a gzip UTF-8 body, a plain-text
 * error body and a 204 reply with no body. Error bodies are turned into ErrorMessage objects with
 * createFromJson.
 */
package com.melvavan.platform.client.commons.jrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.HostTest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.IssueReceipt;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** L1: the REST connectors against the publisher's server stand-in. */
public class RestConnectorTest extends HostTest {

	/**
	 * RECEIPT adds an issue id and /receipt to this path, giving ISSUES + "/1001/receipt".
	 */
	private static final String ISSUES = "/backend/rest/paperquid/lanemondial/quotidien/issues";
	private static final String RECEIPT = ISSUES + "/1001/receipt";

	/**
	 * Every connector asks for JSON. With a null token no PPQ-AUTH header is set, and the last
	 * check relies on that to get a 401.
	 */
	private HttpRestConnector connector(String token) {
		HttpRestConnector connector = new HttpRestConnector(host.app().getString(R.string.services_host));
		connector.setAcceptedResponseType("application/json");
		if (token != null) {
			connector.setTokenAuthentication("PPQ-AUTH", token);
		}
		return connector;
	}

	@Test
	public void crudSendsTokenAndBodyAndReturnsStatusAndBody() throws Exception {
		HttpRestConnector rest = connector(host.app().getString(R.string.services_authorization_token));
		IssueReceipt receipt = new IssueReceipt("1001");
		receipt.setDeviceId("device-1");
		receipt.setProductId("lanemondial.quotidien.1001");
		receipt.setReceiptData(null);

		HttpRestResponse list = rest.read(ISSUES);
		assertFalse(list.isAnErrorMessage());
		// The body is passed as the assertion message, so the actual reply shows if the prefix
		// check fails.
		assertTrue(list.getMessage(), list.getMessage().startsWith("[{\"id\":\"1001\""));
		HttpRestResponse verified = rest.create(RECEIPT, receipt.getXml());
		assertEquals(200, verified.getStatusCode());
		assertEquals("{\"verified\":true}", verified.getMessage());
		HttpRestResponse used = rest.update(RECEIPT, receipt.getXml());
		assertEquals("{\"downloadToken\":\"lanemondial~quotidien~1001\"}", used.getMessage());
		HttpRestResponse deleted = rest.delete(RECEIPT);
		// A 405 reply is flagged as an error, and its JSON body carries the code, the request
		// method and the URI, which ErrorMessage exposes.
		assertTrue(deleted.isAnErrorMessage());
		ErrorMessage error = ErrorMessage.createFromJson(deleted.getMessage());
		assertEquals(405, error.getCode());
		assertEquals("DELETE", error.getRequestMethod());
		assertEquals(RECEIPT, error.getRequestUri());
		// The recorded methods show that create sends PUT and update sends POST, in call order.
		// The unauthenticated read comes after this check, so it is not in the list.
		assertEquals(Arrays.asList("GET " + ISSUES, "PUT " + RECEIPT, "POST " + RECEIPT, "DELETE " + RECEIPT),
				server.requests());

		// Without the token header the server refuses the call.
		HttpRestResponse refused = connector(null).read(ISSUES);
		assertTrue(refused.isAnErrorMessage());
		assertEquals(401, ErrorMessage.createFromJson(refused.getMessage()).getCode());
	}

	@Test
	public void asyncConnectorReportsSuccessAndFailure() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// Requests run on the given single-thread executor. Each call returns a Future and
			// also reports to its callback.
			AsyncHttpRestConnector rest = new AsyncHttpRestConnector(executor, host.app().getString(R.string.services_host));
			rest.setTokenAuthentication("PPQ-AUTH", host.app().getString(R.string.services_authorization_token));
			Recorder ok = new Recorder();
			// get() blocks until the request has finished. The next line relies on the callback
			// having run by then.
			HttpRestResponse response = rest.read(ISSUES + "/1002", ok).get();
			assertEquals(200, ok.success.get().getStatusCode());
			assertTrue(response.getMessage().contains("\"status\":60"));

			// Nothing listens on port 1.
			AsyncHttpRestConnector nowhere = new AsyncHttpRestConnector(executor, "http://127.0.0.1:1");
			Recorder failed = new Recorder();
			// A failed connection surfaces in two places: get() throws an ExecutionException that
			// wraps a RestException, and onFailure receives a RestException while success stays
			// null.
			Future<HttpRestResponse> future = nowhere.update(RECEIPT, "<receipt/>", failed);
			try {
				future.get();
				// Reaching this line means get() returned normally, which the test counts as a
				// failure.
				throw new AssertionError("no failure");
			} catch (ExecutionException e) {
				assertTrue(e.getCause() instanceof RestException);
			}
			assertTrue(failed.failure.get() instanceof RestException);
			assertNull(failed.success.get());
		} finally {
			executor.shutdown();
		}
	}

	/** An error body that is not JSON, a gzip body in UTF-8, and a reply with no body. */
	@Test
	public void readsPlainErrorBodiesAndGzipBodies() throws Exception {
		// Port 0 lets the system pick a free port, which the connector's base URL reads back
		// through getAddress().
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path: /gz gets gzip-compressed JSON, /none gets 204 with no
		// body, and every other path gets a plain-text 503.
		plain.createContext("/", ex -> {
			byte[] body;
			if (ex.getRequestURI().getPath().equals("/gz")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (OutputStream gz = new GZIPOutputStream(bytes)) {
					// The accented title is encoded as UTF-8 before compression, so the equality
					// check below only passes if the connector decompresses the body and decodes
					// it with the declared charset.
					gz.write("{\"title\":\"Édition\"}".getBytes(StandardCharsets.UTF_8));
				}
				body = bytes.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				// The announced length is that of the compressed bytes, not of the JSON text.
				ex.sendResponseHeaders(200, body.length);
			} else if (ex.getRequestURI().getPath().equals("/none")) {
				body = new byte[0];
				// A length of -1 tells HttpServer that no body follows. The empty array keeps the
				// shared write below a no-op.
				ex.sendResponseHeaders(204, -1);
			} else {
				body = "Service Unavailable\n".getBytes(StandardCharsets.US_ASCII);
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.sendResponseHeaders(503, body.length);
			}
			ex.getResponseBody().write(body);
			ex.close();
		});
		plain.start();
		try {
			// The handler matches exact paths, so reading /gz only gets the gzip branch if the
			// base URL's /ignored path is not put in front of the request path.
			HttpRestConnector rest = new HttpRestConnector("http://127.0.0.1:" + plain.getAddress().getPort() + "/ignored");
			assertEquals("{\"title\":\"Édition\"}", rest.read("/gz").getMessage());
			HttpRestResponse response = rest.read("/down");
			assertTrue(response.isAnErrorMessage());
			// The server sent "Service Unavailable\n", and the message comes back without the
			// trailing newline.
			assertEquals("Service Unavailable", response.getMessage());
			ErrorMessage error = ErrorMessage.createFromJson(response.getMessage());
			// A body that is not JSON still parses, falling back to UNKNOWN_ERROR_CODE and
			// "Unknown error".
			assertEquals(ErrorMessage.UNKNOWN_ERROR_CODE, error.getCode());
			assertEquals("Unknown error", error.getMessage());
			HttpRestResponse none = rest.delete("/none");
			assertEquals(204, none.getStatusCode());
			// A reply with no body gives an empty string rather than null.
			assertEquals("", none.getMessage());
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			plain.stop(0);
		}
	}

	/**
	 * Keeps the last success and the last failure. AtomicReference makes a value set on another
	 * thread visible to the test thread.
	 */
	private static class Recorder implements IAsyncRestCallback<HttpRestResponse> {
		final AtomicReference<HttpRestResponse> success = new AtomicReference<HttpRestResponse>();
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

		@Override
		public void onSuccess(HttpRestResponse response) {
			success.set(response);
		}

		@Override
		public void onFailure(Throwable throwable) {
			failure.set(throwable);
		}
	}
}
