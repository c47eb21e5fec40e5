package com.garnora.mongo.test.servlet;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.DominoHost;
import standin.GeocoderStandIn;
import standin.MongoStandIn;

/**
 * Starts the stand-ins once for all tests, on the ports the build sets, and sends requests to the
 * host stand-in as a given user.
 */
class StandIns {
	private static boolean m_started;
	private static final HttpClient m_client = HttpClient.newHttpClient();

	static synchronized void start() throws Exception {
		if (!m_started) {
			MongoStandIn.start(Integer.getInteger("test.mongo.port"));
			GeocoderStandIn.start(Integer.getInteger("http.proxyPort"));
			DominoHost.start(Integer.getInteger("test.host.port"));
			m_started = true;
		}
	}

	/** Sends a request; params are name, value pairs, sent form-encoded with POST. */
	static HttpResponse<String> send(String method, String path, String user, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		boolean post = "POST".equals(method);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:"
				+ Integer.getInteger("test.host.port") + path + (post || form.length() == 0 ? "" : "?" + form)));
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(StandardCharsets.UTF_8)));
		}
		if (post) {
			request.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		}
		return m_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
