/*
 * Exercises the places API under /places.nsf/mongotest against the in-memory Mongo server,
 * starting every test from the places that initdb seeds. The tests cover filtered, sorted and
 * paged queries, the near-point search, adding and upserting, deleting by id, clearing and the
 * error answers. Reads go as user reader and writes as editor. The last test calls the connection
 * class directly.
 */
package com.garnora.mongo.test.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.garnora.mongo.test.utils.mongo.MongoConnection;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PlacesApiTest {
	private static final String PLACES = "/places.nsf/mongotest"; //$NON-NLS-1$
	/**
	 * Counts after adds and deletes are checked relative to this number of seeded places.
	 */
	private static final int SEED_PLACES = 23;
	private static final String GENERIC_ERROR = "An error occurred processing the request. The error has been logged."; //$NON-NLS-1$

	/**
	 * This runs before each test, and the count must then be exactly SEED_PLACES, so initdb has to
	 * replace whatever an earlier test added, deleted or cleared.
	 */
	@Before
	public void initDb() throws Exception {
		StandIns.start();
		HttpResponse<String> resp = StandIns.send("POST", PLACES + "/initdb", "editor");
		assertEquals("{\"success\":true}", resp.body());
		// initdb's inserts are not acknowledged, so the seed may land a moment after the answer.
		for (int i = 0; i < 50 && query().getInt("numRows") < SEED_PLACES; i++) {
			// At most 50 waits of 100 ms, about five seconds, pass before the exact count is
			// asserted.
			Thread.sleep(100);
		}
		assertEquals(SEED_PLACES, query().getInt("numRows"));
	}

	/**
	 * Fails with the body as the message on any status but 200, so callers always get a parsed
	 * answer with numRows and items.
	 */
	private static JSONObject query(String... params) throws Exception {
		HttpResponse<String> resp = StandIns.send("GET", PLACES + "/queryplaces", "reader", params);
		assertEquals(resp.body(), 200, resp.statusCode());
		return new JSONObject(resp.body());
	}

	/**
	 * Leaves the status unchecked, because several tests expect 500.
	 */
	private static HttpResponse<String> post(String command, String... params) throws Exception {
		return StandIns.send("POST", PLACES + command, "editor", params);
	}

	/**
	 * Joins the item names in answer order, so three items give "a,b,c" and no items give "".
	 */
	private static String names(JSONObject result) {
		StringBuilder names = new StringBuilder();
		JSONArray items = result.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			names.append(i == 0 ? "" : ",").append(items.getJSONObject(i).getString("name"));
		}
		return names.toString();
	}

	@Test
	public void queryFiltersSortsAndPages() throws Exception {
		JSONObject all = query("type", "Restaurant");
		assertEquals(7, all.getInt("numRows"));
		assertEquals("name", all.getString("label"));
		assertEquals("_id", all.getString("id"));
		assertEquals("Athen Palast,Kap,Poseidon,Pubjab,Sokrates,Trompeter von Saeckigen,Vapiano", names(all));
		// With "-name" the order is descending, Vapiano first; start 1 skips it and count 2 takes
		// Trompeter von Saeckigen and Sokrates. numRows stays 7, the total number of matches
		// rather than the page size.
		JSONObject page = query("type", "Restaurant", "sort", "-name", "start", "1", "count", "2");
		assertEquals(7, page.getInt("numRows"));
		assertEquals("Trompeter von Saeckigen,Sokrates", names(page));
		// POST serves the query too
		assertEquals(7, new JSONObject(StandIns.send("POST", PLACES + "/queryplaces", "editor", "type", "Restaurant").body()).getInt("numRows"));
	}

	@Test
	public void queryNearAPointAnswersNearestFirst() throws Exception {
		// Without a sort the two matches come nearest first, so the Ettlinger Tor address precedes
		// Kap. Asking for name order turns the same two into Kap,Rewe.
		JSONObject near = query("distance", "1", "longitude", "8.4033833", "latitude", "49.0058560");
		assertEquals(2, near.getInt("numRows"));
		JSONArray items = near.getJSONArray("items");
		assertTrue(items.getJSONObject(0).getString("address").startsWith("Ettlinger Tor"));
		assertEquals("Kap", items.getJSONObject(1).getString("name"));
		assertEquals("Kap,Rewe", names(query("distance", "1", "longitude", "8.4033833", "latitude", "49.0058560", "sort", "name")));
	}

	@Test
	public void addInsertsUpsertsAndRefusesOperatorIds() throws Exception {
		// The place without _id gets a generated id, and b1 is stored with its string id. The next
		// post with the same b1 replaces that place, so only Neu and Zwei remain among the bars.
		assertEquals(200, post("/addplaces", "data", "{\"places\":[{\"name\":\"Neu\",\"type\":\"Bar\"},{\"_id\":\"b1\",\"name\":\"Eins\",\"type\":\"Bar\"}]}").statusCode());
		assertEquals(200, post("/addplaces", "data", "{\"places\":[{\"_id\":\"b1\",\"name\":\"Zwei\",\"type\":\"Bar\"}]}").statusCode());
		JSONObject bars = query("type", "Bar");
		assertEquals("Neu,Zwei", names(bars));
		// A generated id comes back as an object holding $oid, not as a plain string like b1.
		assertTrue(bars.getJSONArray("items").getJSONObject(0).getJSONObject("_id").has("$oid"));

		// An _id that is an operator document makes the whole post fail, and the unchanged bar
		// list shows that Neu and Zwei still stand as before.
		HttpResponse<String> refused = post("/addplaces", "data", "{\"places\":[{\"_id\":{\"$ne\":\"x\"},\"name\":\"Boese\",\"type\":\"Bar\"}]}");
		assertEquals(500, refused.statusCode());
		assertEquals("Neu,Zwei", names(query("type", "Bar")));
	}

	@Test
	public void deleteRemovesGivenIdsOnlyWithTheFlag() throws Exception {
		post("/addplaces", "data", "{\"places\":[{\"_id\":\"b1\",\"name\":\"Eins\",\"type\":\"Bar\"}]}");
		// The seeded id is reused in the shape the answer gives it. "unknown" matches nothing and
		// does not make the delete fail.
		Object seedId = query("count", "1").getJSONArray("items").getJSONObject(0).get("_id");
		String data = new JSONObject().put("ids", new JSONArray().put(seedId).put("b1").put("unknown")).toString();

		// Without delete=true nothing is removed, so the count stays at the seed plus b1.
		HttpResponse<String> noFlag = post("/deleteplaces", "data", data);
		assertEquals(500, noFlag.statusCode());
		assertTrue(noFlag.body().contains("No delete flag found"));
		assertEquals(SEED_PLACES + 1, query().getInt("numRows"));

		// An operator inside ids is refused as well, leaving the count unchanged.
		assertEquals(500, post("/deleteplaces", "delete", "true", "data", "{\"ids\":[{\"$ne\":\"x\"}]}").statusCode());
		assertEquals(SEED_PLACES + 1, query().getInt("numRows"));

		assertEquals("{\"success\":true}", post("/deleteplaces", "delete", "true", "data", data).body());
		// Removing one seeded place and b1 takes 24 places down to 22, which is SEED_PLACES - 1.
		assertEquals(SEED_PLACES - 1, query().getInt("numRows"));
	}

	@Test
	public void clearEmptiesTheCollection() throws Exception {
		assertEquals("{\"success\":true}", post("/cleardb").body());
		assertEquals(0, query().getInt("numRows"));
	}

	@Test
	public void dataThatIsNotJsonGivesTheGenericError() throws Exception {
		// The generic message is shown, and the parser's exception name must not appear in the
		// body.
		HttpResponse<String> resp = post("/addplaces", "data", "not json");
		assertEquals(500, resp.statusCode());
		assertTrue(resp.body().contains(GENERIC_ERROR));
		assertTrue(!resp.body().contains("JSONException"));
	}

	@Test
	public void connectionReadsTheServerSettingAndIsRebuiltAfterDispose() throws Exception {
		// The build sets NOSQL_MONGO_SERVER with blank entries around the stand-in's address.
		Mongo first = MongoConnection.getOrCreateConnection();
		// The blank entries in the setting add no addresses, leaving only localhost on
		// test.mongo.port.
		assertEquals(List.of(new ServerAddress("localhost", Integer.getInteger("test.mongo.port"))), first.getServerAddressList());
		MongoConnection.disposeConnection();
		Mongo second = MongoConnection.getOrCreateConnection();
		// After disposeConnection the next call builds a new instance, and that instance still
		// reaches the seeded data.
		assertNotSame(first, second);
		assertEquals(SEED_PLACES, second.getDB("mongotest").getCollection("places").count());
	}
}
