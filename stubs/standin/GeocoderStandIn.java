/*
 * Stand-in for the geocoding service that GeoQueryServlet calls, which is not to be had here: a
 * plain geocoder over the small gazetteer in gazetteer.csv, no real geocoding. The servlet reaches
 * it as its HTTP proxy (http.proxyHost and http.proxyPort), so it receives the request for
 * /maps/geo?q=...&output=... and answers with the longest gazetteer name that q contains,
 * ignoring case, in the JSON shape that clients of that service read: Status code 200 with one
 * Placemark, 602 when no name matches and 601 when q is empty. An output other than json is
 * answered with HTTP 400. It listens on port 8081 unless the first argument says otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderStandIn {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
	}

	public static HttpServer start(int port) throws IOException {
		// name -> [longitude, latitude]
		Map<String, double[]> gazetteer = new LinkedHashMap<String, double[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				GeocoderStandIn.class.getResourceAsStream("/gazetteer.csv"), StandardCharsets.UTF_8))) { //$NON-NLS-1$
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(";"); //$NON-NLS-1$
				if (fields.length == 3 && !line.startsWith("#")) { //$NON-NLS-1$
					gazetteer.put(fields[0], new double[] { Double.parseDouble(fields[1]), Double.parseDouble(fields[2]) });
				}
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0); //$NON-NLS-1$
		server.createContext("/maps/geo", exchange -> { //$NON-NLS-1$
			Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
			String output = params.getOrDefault("output", "json"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!"json".equals(output)) { //$NON-NLS-1$
				send(exchange, 400, "text/plain; charset=UTF-8", "Unsupported output format: " + output); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			String q = params.getOrDefault("q", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String lowerQ = q.toLowerCase(Locale.ROOT);
			String match = null;
			for (String name : gazetteer.keySet()) {
				if (lowerQ.contains(name.toLowerCase(Locale.ROOT))
						&& (match == null || name.length() > match.length())) {
					match = name;
				}
			}
			int code = q.trim().isEmpty() ? 601 : match == null ? 602 : 200;
			JSONObject answer = new JSONObject();
			answer.put("name", q); //$NON-NLS-1$
			answer.put("Status", new JSONObject().put("code", code).put("request", "geocode")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (code == 200) {
				double[] point = gazetteer.get(match);
				answer.put("Placemark", new JSONArray().put(new JSONObject() //$NON-NLS-1$
						.put("id", "p1") //$NON-NLS-1$ //$NON-NLS-2$
						.put("address", match) //$NON-NLS-1$
						.put("Point", new JSONObject().put("coordinates", new JSONArray().put(point[0]).put(point[1]).put(0))))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			send(exchange, 200, "application/json; charset=UTF-8", answer.toString()); //$NON-NLS-1$
		});
		server.start();
		return server;
	}

	private static Map<String, String> queryParams(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) { //$NON-NLS-1$
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType); //$NON-NLS-1$
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
