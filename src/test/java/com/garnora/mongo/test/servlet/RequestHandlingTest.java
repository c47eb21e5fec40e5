/*
 * Checks how requests are refused: outside the database path, without the read or write role, and
 * for unknown commands. Each refusal is an HTML page with the status as a heading and the message
 * on the next line. The last test drives AbstractResourceServlet directly to check how dispose
 * listeners run after a failing handler.
 */
package com.garnora.mongo.test.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnora.mongo.test.utils.mongo.ResourceManagement;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class RequestHandlingTest {
	private static final String PLACES = "/places.nsf/mongotest"; //$NON-NLS-1$

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	/**
	 * Matches the heading and the message line together, and gives the body as the failure text to
	 * help diagnosis.
	 */
	private static void assertError(int status, String message, HttpResponse<String> resp) {
		assertEquals(status, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("<H1>" + status + "</H1>\n" + message + "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void outsideDatabaseIsRefused() throws Exception {
		// Without a database context even editor is refused, for both read and write commands.
		assertError(403, "Servlet must be run in the context of a Domino database", StandIns.send("GET", "/mongotest/queryplaces", "editor"));
		assertError(403, "Servlet must be run in the context of a Domino database", StandIns.send("POST", "/mongotest/initdb", "editor"));
	}

	@Test
	public void readNeedsReadRole() throws Exception {
		// A request without a user, which the host names Anonymous, is refused reading, and so is
		// one from writer made by POST.
		assertError(403, "Current user is not allowed to read data", StandIns.send("GET", PLACES + "/queryplaces", null));
		assertError(403, "Current user is not allowed to read data", StandIns.send("POST", PLACES + "/queryplaces", "writer"));
	}

	@Test
	public void writeNeedsWriteRole() throws Exception {
		// reader gets 403 on every write command, so none of them runs.
		for (String command : new String[] { "/initdb", "/cleardb", "/addplaces", "/deleteplaces" }) {
			assertError(403, "Current user is not allowed to write data", StandIns.send("POST", PLACES + command, "reader"));
		}
	}

	@Test
	public void unknownCommandsAreUnsupported() throws Exception {
		assertError(500, "Unsupported command /nothing", StandIns.send("POST", PLACES + "/nothing", "editor"));
		// initdb is served only for POST, so a GET reports it as an unsupported command with 500.
		assertError(500, "Unsupported command /initdb", StandIns.send("GET", PLACES + "/initdb", "editor"));
	}

	@Test
	public void disposeListenersRunNewestFirstOnceAfterAFailedRequest() throws Exception {
		List<String> calls = new ArrayList<String>();
		AbstractResourceServlet servlet = new AbstractResourceServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				ResourceManagement.addDisposeListener((rq, rs) -> calls.add("first"));
				ResourceManagement.addDisposeListener((rq, rs) -> { throw new IllegalStateException("listener fails"); });
				ResourceManagement.addDisposeListener((rq, rs) -> calls.add("last"));
				throw new IllegalStateException("handler fails");
			}
		};
		// The proxy answers every method with "GET", which lets service dispatch to doGet; the
		// response is null because the handler never touches it.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "GET");
		// Two requests on one thread: each runs its own listeners only
		for (int run=0; run<2; run++) {
			try {
				servlet.service(req, null);
				fail("the handler's exception is passed on");
			}
			catch (IllegalStateException e) {
				assertEquals("handler fails", e.getMessage());
			}
		}
		// Each run registers first, a failing listener and last, and listeners run newest first.
		// The failure skips only its own listener, so first still runs. Each run yields last,first
		// exactly once, so the second request does not rerun the first request's listeners.
		assertEquals(List.of("last", "first", "last", "first"), calls);
	}
}
