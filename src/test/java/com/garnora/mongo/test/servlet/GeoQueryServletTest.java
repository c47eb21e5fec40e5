/*
 * Checks the /geoquery endpoint end to end, through the host that StandIns starts. A found address
 * comes back with Status code 200 and a coordinate triple. An unmatched address gives code 602 and
 * a missing location gives 601. An unsupported output format keeps its HTTP status and text.
 */
package com.garnora.mongo.test.servlet;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class GeoQueryServletTest {

	/**
	 * Running this once for the class is enough because StandIns.start does nothing after its
	 * first call.
	 */
	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Test
	public void locationsAreGeocodedThroughTheProxy() throws Exception {
		HttpResponse<String> resp = StandIns.send("GET", "/geoquery", null, "location", "Kaiserstrasse 227, Karlsruhe");
		assertEquals(200, resp.statusCode());
		JSONObject answer = new JSONObject(resp.body());
		assertEquals(200, answer.getJSONObject("Status").getInt("code"));
		// The triple is longitude, latitude and a zero third entry, in that order.
		assertEquals("[8.3923696,49.0099353,0]", answer.getJSONArray("Placemark").getJSONObject(0).getJSONObject("Point").getJSONArray("coordinates").toString());
		assertEquals(602, new JSONObject(StandIns.send("GET", "/geoquery", null, "location", "Nowhere Street 1").body()).getJSONObject("Status").getInt("code"));
		assertEquals(601, new JSONObject(StandIns.send("GET", "/geoquery", null).body()).getJSONObject("Status").getInt("code"));
	}

	@Test
	public void errorStatusIsPassedThrough() throws Exception {
		HttpResponse<String> resp = StandIns.send("GET", "/geoquery", null, "location", "Karlsruhe", "output", "xml");
		assertEquals(400, resp.statusCode());
		assertEquals("Unsupported output format: xml", resp.body());
	}
}
