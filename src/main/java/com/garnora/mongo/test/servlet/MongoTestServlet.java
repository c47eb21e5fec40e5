/*
 * Serves a places collection in the MongoDB database mongotest to callers who run inside a Domino
 * database context, and guards each command with a Domino access role. GET answers only
 * /queryplaces, while POST also routes /addplaces, /deleteplaces, /initdb and /cleardb by path
 * info. Every route first needs a context database from ContextInfo and then passes a role check
 * in isUserAuthenticated. It then takes the shared connection from MongoConnection and the
 * collection from getPlacesCollection, which also ensures the geospatial index. Handlers answer
 * with JSON through ServletUtils, any Throwable becomes a logged, generic 500, and
 * AbstractResourceServlet adds the request-processed event after each call.
 */
package com.garnora.mongo.test.servlet;

import com.ibm.domino.osgi.core.context.ContextInfo;
import com.garnora.mongo.test.utils.mongo.MongoConnection;
import com.garnora.mongo.test.utils.servlet.ServletUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;
import com.mongodb.util.JSON;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class MongoTestServlet extends AbstractResourceServlet {
	/**
	 * Chooses which Domino role isUserAuthenticated demands: Read for queries, Write for each
	 * command that changes or drops the collection.
	 */
	public enum MongoAccessMode	 {
		Read,
		Write
	}
	
	/**
	 * Reads the roles that the effective user holds in the context database and grants access only
	 * when the role for the requested mode is in that list. The two roles are checked separately,
	 * so holding [MongoDBWrite] alone does not allow queries, and a null role list denies both
	 * modes.
	 */
	private boolean isUserAuthenticated(MongoAccessMode accessMode, Session session, Database ctxDb) throws NotesException {
		Vector roles = ctxDb.queryAccessRoles(session.getEffectiveUserName());
		if (accessMode==MongoAccessMode.Read) {
			if (roles!=null) {
				for (Object currRole : roles) {
					if ("[MongoDBRead]".equals(currRole)) {
						return true;
					}
				}
				
			}
			return false;
		}
		else if (accessMode==MongoAccessMode.Write) {
			if (roles!=null) {
				for (Object currRole : roles) {
					if ("[MongoDBWrite]".equals(currRole)) {
						return true;
					}
				}
				
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Calls {@link #doQueryPlaces}
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Session session = ContextInfo.getUserSession();
		Database dbContext = ContextInfo.getUserDatabase();
		// Without a context database there are no roles to read, so the request is refused with
		// 403 before any MongoDB work starts.
		if (dbContext == null) {
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Servlet must be run in the context of a Domino database", null); //$NON-NLS-1$
			return;
		}
		
		try {
			// Path info is the part after the servlet mapping, e.g. /queryplaces; when it is null
			// the reply text reads "Unsupported command null".
			String pathInfo = req.getPathInfo();
			if ("/queryplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Read, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to read data", null); //$NON-NLS-1$
					return;
				}
				doQueryPlaces(session, dbContext, req, resp);
			}
			else {
				ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unsupported command "+pathInfo, null); //$NON-NLS-1$
				return;
			}
		}
		catch (Throwable e) {
			// Catching Throwable keeps driver and JSON errors from reaching the container; the
			// stack trace goes to the server console while the caller only gets the generic
			// message.
			e.printStackTrace();
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred processing the request. The error has been logged. Please refer to the server log files/console for details", null); //$NON-NLS-1$
			return;
		}
	}
	
	
	/**
	 * Returns the value of the start parameter.
	 * 
	 * @return the start parameter
	 */
	public int getStart(HttpServletRequest req) {
		// Number of matching entries to skip for paging; 0 when the parameter is absent.
		return ServletUtils.getParamInt(req, "start", 0); //$NON-NLS-1$
	}

	/**
	 * Returns the value of the count parameter.
	 * 
	 * @return the count parameter
	 */
	public int getCount(HttpServletRequest req) {
		// Integer.MAX_VALUE as the default leaves the result effectively unlimited when no count
		// is sent.
		return ServletUtils.getParamInt(req, "count", Integer.MAX_VALUE); //$NON-NLS-1$
	}

	/**
	 * get the sort order defaulting to 1 for ascending values
	 * 
	 * @return 1 for ascending -1 for descending
	 */
	public int getSortOrder(HttpServletRequest req) {
		// Only a leading minus matters: '-name' gives -1, while 'name' or a missing parameter
		// gives 1. doQueryPlaces strips the minus separately to get the field name.
		String sort = ServletUtils.getParamString(req, "sort", "name"); //$NON-NLS-1$ //$NON-NLS-2$
		return sort.startsWith("-") ? -1 : 1; //$NON-NLS-1$
	}
	
	@SuppressWarnings("unchecked")
	private void doAddGridData(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// data holds a JSON object whose places array lists the entries to store, e.g.
		// {"places":[{"_id":...,"name":"Kap"}]}.
		String data = req.getParameter("data");
		JSONObject jsonObj = new JSONObject(data);
		JSONArray placesArr = jsonObj.getJSONArray("places");
		if (placesArr!=null) {
			Mongo m = MongoConnection.getOrCreateConnection();
			DB db = getDbMongoTest(m);
			DBCollection placesColl = getPlacesCollection(db);
			
			for (int i=0; i<placesArr.length(); i++) {
				JSONObject currObj = placesArr.getJSONObject(i);
				// Round-tripping through text turns the org.json object into a driver DBObject
				// that can be written as it is.
				DBObject newObj = (DBObject) JSON.parse(currObj.toString());
				// An _id that is an object with $ keys, such as {$gt:''}, would act as a query in
				// the update selector and could match other documents. Such an entry is rejected
				// and the whole request ends in a 500, but entries written before it in the loop
				// stay written.
				if (containsQueryOperator(newObj.get("_id"))) {
					throw new IllegalArgumentException("Invalid id value: "+newObj.get("_id"));
				}
				// With an id, the entry replaces the stored document with that id, or is created
				// under that id when none exists (upsert true, multi false). SAFE makes the call
				// wait for the server, so a failed write throws instead of passing silently.
				if (newObj.get("_id")!=null) {
					//update existing entry
					placesColl.update(new BasicDBObject("_id", newObj.get("_id")), newObj, true, false, WriteConcern.SAFE);
				}
				else
				{
					//add new entry
					placesColl.insert(newObj, WriteConcern.SAFE);
				}
			}
		}
		
		// The reply is {"success":true} whenever the loop finished without an exception.
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	@SuppressWarnings("unchecked")
	private void doDeleteGridData(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String deleteFlag = req.getParameter("delete");
		// Nothing is removed unless the request carries delete=true; any other value, or none,
		// gets a 500 before the data parameter is read.
		if (!"true".equals(deleteFlag)) {
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No delete flag found", null); //$NON-NLS-1$
			return;
		}
		
		String data = req.getParameter("data");
		JSONObject jsonObj = new JSONObject(data);
		// ids is a JSON array of the _id values to remove; a missing ids key makes org.json throw,
		// and doPost turns that into a 500.
		JSONArray ids = jsonObj.getJSONArray("ids");
		
		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		DBCollection placesColl = getPlacesCollection(db);

		for (int i=0; i<ids.length(); i++) {
			// Each id is written back to JSON text and parsed by the MongoDB driver, so it becomes
			// the same kind of value as a stored _id. Object values with $ keys are refused before
			// they reach the selector.
			String currIdJson = JSONObject.valueToString(ids.get(i));

			Object idValue = JSON.parse(currIdJson);
			if (containsQueryOperator(idValue)) {
				throw new IllegalArgumentException("Invalid id value: "+currIdJson);
			}
			DBObject pattern = new BasicDBObject("_id", idValue);
			// The document is looked up first, so a missing id is only logged and skipped. The
			// found document itself then serves as the removal pattern, and the reply is still
			// success.
			DBObject findObj = placesColl.findOne(pattern);
			if (findObj!=null) {
				System.out.println("Found obj for id "+currIdJson+":"+findObj.toString());
				placesColl.remove(findObj);
			}
			else {
				System.out.println("No obj found for id "+currIdJson);
			}
		}
		
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	@SuppressWarnings("unchecked")
	private void doQueryPlaces(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		int start = getStart(req);
		int count = getCount(req);
		// Results sort by name by default. When both longitude and latitude are given, that
		// default is dropped so a $near query keeps MongoDB's nearest-first order; an explicit
		// sort parameter still applies.
		String defaultSorting = "name";
		if (req.getParameter("longitude")!=null && req.getParameter("latitude")!=null)
			defaultSorting=null;
		String sort = ServletUtils.getParamString(req, "sort", defaultSorting); //$NON-NLS-1$
		// A leading minus only marks descending order, e.g. '-name' becomes field 'name', and
		// getSortOrder gives -1 for it.
		sort = sort!=null && sort.startsWith("-") ? sort.substring(1) : sort;
		int sortOrder = getSortOrder(req);
		// type filters by exact match, e.g. type=Restaurant; without it all types are returned.
		String type = ServletUtils.getParamString(req, "type", null); //$NON-NLS-1$
		
		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		DBCollection placesColl = getPlacesCollection(db);
		
		DBObject query = new BasicDBObject();
		if (type!=null) {
			query.put("type", type);
		}
		// Integer.MIN_VALUE marks an absent distance, so the geo filter is added only when
		// distance is sent.
		int maxDistanceKM = ServletUtils.getParamInt(req, "distance", Integer.MIN_VALUE);
		if (maxDistanceKM!=Integer.MIN_VALUE) {
			double longitude = ServletUtils.getParamDouble(req, "longitude", Integer.MIN_VALUE);
			double latitude = ServletUtils.getParamDouble(req, "latitude", Integer.MIN_VALUE);
			// Kilometres become degrees in two steps, e.g. 10 km / 1.609344 = 6.214 miles, then /
			// 69 miles per degree = 0.0901 degrees.
			double maxDistanceMiles = maxDistanceKM / 1.609344;
			double maxDistanceDegree = maxDistanceMiles/69;
			//MongoDB uses degrees in distance queries
			DBObject pointQuery = (DBObject) JSON.parse("{$near:["+longitude+","+latitude+"],"+
														"$maxDistance:"+maxDistanceDegree+"}");
			// The point field stores [longitude, latitude], the same order as the $near array and
			// the 2d index built in getPlacesCollection.
			query.put("point", pointQuery);
		}
		
		// With no type and no distance the query is empty and matches every entry.
		DBCursor cursor = placesColl.find(query);
		
		if (sort != null) {
			cursor = cursor.sort(BasicDBObjectBuilder.start().add(sort, sortOrder).get());
		}

		// Skip and limit apply to the sorted cursor, so start and count page through the sorted
		// result.
		cursor = cursor.skip(start);
		cursor = cursor.limit(count);
		
		// count() on the driver's DBCursor counts all matches and ignores skip and limit. numRows
		// is therefore the full result size a paging client needs, while items holds only the
		// current page.
		int allEntryCount = cursor.count();
		
		JSONObject retJsonObj = new JSONObject();
		retJsonObj.put("numRows", allEntryCount);
		// label and id tell the client which field names an item and which field identifies it.
		retJsonObj.put("label", "name");
		retJsonObj.put("id", "_id");
		
		JSONArray itemsArr = new JSONArray();
		retJsonObj.put("items", itemsArr);
		while (cursor.hasNext()) {
			DBObject currObj = cursor.next();
			// Each document is converted through its JSON text so it can be placed in the org.json
			// reply.
			itemsArr.put(new JSONObject(currObj.toString()));
		}
		
		ServletUtils.writeJson(resp, retJsonObj.toString());
	}
	
	private static boolean containsQueryOperator(Object value) {
		// Only the top-level keys of an object value are checked; strings, numbers and other
		// non-object ids pass.
		if (value instanceof DBObject) {
			for (String key : ((DBObject) value).keySet()) {
				if (key.startsWith("$")) {
					return true;
				}
			}
		}
		return false;
	}
	
	private DB getDbMongoTest(Mongo m) {
		return m.getDB("mongotest");
	}
	
	private DBCollection getPlacesCollection(DB db) {
		DBCollection placesColl = db.getCollection("places");
		// The compound index (2d on point, ascending on type) is what lets $near queries run. It
		// is ensured on every lookup, so it exists again after the collection has been dropped.
		placesColl.ensureIndex(BasicDBObjectBuilder.start().add("point", "2d").add("type", 1).get());
		return placesColl;
	}
	
	@SuppressWarnings("unchecked")
	private void doInitDbWithValues(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		DBCollection placesColl = getPlacesCollection(db);
		
		//remove all old objects
		placesColl.drop();
		
		// Dropping the collection also drops its indexes, so the collection is fetched again to
		// rebuild the 2d index before the sample data goes in.
		placesColl = getPlacesCollection(db);
		
		// Inserts 23 sample entries in three types (12 Shop, 7 Restaurant, 4 Gas station), each
		// with point given as [longitude, latitude] to suit the 2d index.
		placesColl.insert((DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.4033833, 49.0058560],address:'Ettlinger Tor, Ettlinger-Tor-Platz 1, 76133 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.3923696, 49.0099353],address:'Kaiserstrasse 227, 76133 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.3866574, 49.0091852],address:'Hans-Sachs-Strasse, 76133 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.4234644, 49.0095018],address:'Georg-Friedrich-Strasse, 76131 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.4370900, 49.0096000],address:'Theodor-Rehbock-Strasse, 76131 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.4588129, 48.9972962],address:'Raiherwiesenstrasse 38, 76227 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.3367900, 48.9937700],address:'Am Anger 27A, 76189 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Rewe',type:'Shop',point:[8.3929423, 49.0544605],address:'Hermann-Hoepker-Aschoff-Strasse, 76149 Karlsruhe, Deutschland'}"),
						  
						  (DBObject)JSON.parse("{name:'Lidl',type:'Shop',point:[8.4376264, 49.0090643],address:'Theodor-Rehbock-Strasse 4, 76131 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Lidl',type:'Shop',point:[8.4092648, 48.9961455],address:'Rueppurrer Strasse 104, 76137 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Lidl',type:'Shop',point:[8.3800054, 49.0057896],address:'Kriegsstrasse 236, 76135 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Lidl',type:'Shop',point:[8.3947600, 49.0097100],address:'Kaiserstrasse 217, 76133 Karlsruhe, Deutschland'}"),
						  
						  (DBObject)JSON.parse("{name:'Sokrates',type:'Restaurant',point:[8.3915387, 48.9962221],address:'Welfenstrasse 18, 76137 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Athen Palast',type:'Restaurant',point:[8.3851200, 49.0044893],address:'Gartenstrasse 68, 76135 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Poseidon',type:'Restaurant',point:[8.3831470, 49.0056178],address:'Kriegsstrasse 218, 76135 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Pubjab',type:'Restaurant',point:[8.3898757, 49.0096735],address:'Amalienstrasse 46, 76133 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Vapiano',type:'Restaurant',point:[8.3952140, 49.0111479],address:'Karlstrasse 11, 76133 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Trompeter von Saeckigen',type:'Restaurant',point:[8.3853963, 49.0102126],address:'Kaiserallee 9, 76133 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Kap',type:'Restaurant',point:[8.4123200, 49.0068600],address:'Kapellenstrasse 68, 76131 Karlsruhe, Deutschland'}"),
						  
						  (DBObject)JSON.parse("{name:'JET',type:'Gas station',point:[8.4288800, 49.0131800],address:'Haid-und-Neu-Strasse 30, 76131 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Aral',type:'Gas station',point:[8.4357441, 49.0153258],address:'Haid-und-Neu-Strasse 60, 76131 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'Aral',type:'Gas station',point:[8.4226200, 49.0075600],address:'Durlacher Allee 46, 76131 Karlsruhe, Deutschland'}"),
						  (DBObject)JSON.parse("{name:'ESSO',type:'Gas station',point:[8.4390600, 49.0045500],address:'Durlacher Allee 102, 76137 Karlsruhe, Deutschland'}")
						  );
		
		// The reply reports success only after the drop and all inserts returned without an
		// exception.
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	@SuppressWarnings("unchecked")
	private void doClearDb(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		// The collection is fetched only to be dropped together with its index. The next
		// getPlacesCollection call recreates the index on an empty collection.
		DBCollection placesColl = getPlacesCollection(db);
		
		//remove all old objects
		placesColl.drop();
		
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	/**
	 * Dispatches to {@link #doDeleteGridData}, {@link #doAddGridData}, {@link #doQueryPlaces},
	 * {@link #doInitDbWithValues} or {@link #doClearDb} depending on the path info
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Session session = ContextInfo.getUserSession();
		Database dbContext = ContextInfo.getUserDatabase();
		// This is the same context check as in doGet. POST carries the read route as well as every
		// write route.
		if (dbContext == null) {
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Servlet must be run in the context of a Domino database", null); //$NON-NLS-1$
			return;
		}
		
		try {
			String pathInfo = req.getPathInfo();
			// Each route that changes data checks the Write role, while /queryplaces checks Read
			// just as in doGet.
			if ("/deleteplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null); //$NON-NLS-1$
					return;
				}
				doDeleteGridData(session, dbContext, req, resp);
			}
			else if ("/addplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null); //$NON-NLS-1$
					return;
				}
				doAddGridData(session, dbContext, req, resp);
			}
			else if ("/queryplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Read, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to read data", null); //$NON-NLS-1$
					return;
				}
				doQueryPlaces(session, dbContext, req, resp);
			}
			else if ("/initdb".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null); //$NON-NLS-1$
					return;
				}
				doInitDbWithValues(session, dbContext, req, resp);
			}
			else if ("/cleardb".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null); //$NON-NLS-1$
					return;
				}
				doClearDb(session, dbContext, req, resp);
			}
			else {
				// Any other path, including a null one, is answered with a 500 that echoes the
				// path.
				ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unsupported command "+pathInfo, null); //$NON-NLS-1$
				return;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred processing the request. The error has been logged. Please refer to the server log files/console for details", null); //$NON-NLS-1$
			return;
		}
		
	}
}
