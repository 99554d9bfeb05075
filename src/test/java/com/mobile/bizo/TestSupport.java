/*
 * Test helpers shared by the test classes: a loopback HTTP server started lazily that serves bytes
 * from the served map, and an AppLibraryApp subclass whose config addresses point at that server.
 * It also has a polling wait and a guard that turns System.exit into a boolean result. Tests fill
 * served before the code under test fetches anything.
 */
package com.mobile.bizo;

import com.mobile.bizo.common.AppLibraryApp;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

/** Shared test setup: a local HTTP server, an app whose addresses point at it, and an exit guard. */
public class TestSupport {
	/** Path to body; a missing path answers 404. */
	public static final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Created once per JVM by url and never stopped; the synchronized creation keeps it to one
	 * instance.
	 */
	private static HttpServer server;

	public static synchronized String url(String path) throws Exception {
		if (server == null) {
			// Port 0 lets the OS pick a free port, which is read back below after binding.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = served.get(exchange.getRequestURI().getPath());
				exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
				// A length of -1 sends the 404 with no body, and the client sees it as an
				// IOException.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A library caller's application, its config addresses on the local server. */
	public static class App extends AppLibraryApp {
		public static boolean adButtonEnabled;

		/**
		 * Wraps the checked exception from url, because these overrides cannot throw one.
		 */
		private static String[] at(String path) {
			try {
				return new String[] { url(path) };
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override protected String[] getAppAdButtonConfigListsAddresses() { return at("/list.txt"); }
		@Override protected String[] getAppAdButtonDefaultConfigAddresses() { return at("/default.json"); }
		@Override public String[] getMoreAppsConfigAddresses() { return at("/moreapps.json"); }
		@Override protected boolean isAppAdButtonEnabled() { return adButtonEnabled; }
	}

	/** Waits up to 10 s for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 200 polls 50 ms apart give the 10 s limit, and the final check after the loop decides
		// the result.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		if (!condition.call()) throw new AssertionError("condition not reached");
	}

	/** Runs the code with System.exit refused; returns whether it tried to exit. */
	@SuppressWarnings("removal")
	public static boolean triesToExit(Runnable code) {
		SecurityManager old = System.getSecurityManager();
		// Permits everything except exit, including restoring the old manager in the finally
		// block. A refused exit throws out of System.exit and is caught below.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit"); }
		});
		try {
			code.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
