/*
 * Stand-in for a MongoDB server, which is not to be had here: the in-memory server of
 * mongo-java-server, plus the one operator it lacks that MongoTestServlet sends for its 2d index,
 * {field: {$near: [x, y], $maxDistance: d}}. A document matches when its [x, y] pair lies within
 * d of the point, by plain Euclidean distance as a 2d index measures; matches come nearest first
 * unless the query asks for another sort. The rest of the query, skip, limit and count work as
 * the library has them. It listens on localhost, port 27017 unless the first argument says
 * otherwise.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class MongoStandIn {

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend() {
			@Override
			public MemoryDatabase openOrCreateDatabase(String databaseName) {
				return new NearDatabase(databaseName, getCursorRegistry());
			}
		});
		server.bind("localhost", port); //$NON-NLS-1$
		return server;
	}

	private static class NearDatabase extends MemoryDatabase {
		NearDatabase(String databaseName, CursorRegistry cursorRegistry) {
			super(databaseName, cursorRegistry);
		}

		@Override
		protected MemoryCollection openOrCreateCollection(String collectionName, CollectionOptions options) {
			return new NearCollection(this, collectionName, options, cursorRegistry);
		}
	}

	private static class NearCollection extends MemoryCollection {
		NearCollection(MemoryDatabase database, String collectionName, CollectionOptions options, CursorRegistry cursorRegistry) {
			super(database, collectionName, options, cursorRegistry);
		}

		@Override
		protected boolean documentMatchesQuery(Document document, Document query) {
			String field = nearField(query);
			if (field == null) {
				return super.documentMatchesQuery(document, query);
			}
			Document near = (Document) query.get(field);
			// A missing or malformed point gives NaN, which is never within the distance.
			if (!(distance(document.get(field), near.get("$near")) <= ((Number) near.get("$maxDistance")).doubleValue())) { //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			Document rest = query.clone();
			rest.remove(field);
			return super.documentMatchesQuery(document, rest);
		}

		@Override
		protected QueryResult matchDocumentsFromStream(Document query, Stream<Document> documentStream, int numberToSkip,
				int limit, int batchSize, Comparator<Document> documentComparator, Document fieldSelector) {
			String field = nearField(query);
			if (documentComparator == null && field != null) {
				Object point = ((Document) query.get(field)).get("$near"); //$NON-NLS-1$
				documentComparator = Comparator.comparingDouble(document -> distance(document.get(field), point));
			}
			return super.matchDocumentsFromStream(query, documentStream, numberToSkip, limit, batchSize, documentComparator, fieldSelector);
		}

		private static String nearField(Document query) {
			for (String key : query.keySet()) {
				Object value = query.get(key);
				if (value instanceof Document && ((Document) value).containsKey("$near")) { //$NON-NLS-1$
					return key;
				}
			}
			return null;
		}

		private static double distance(Object position, Object point) {
			if (!(position instanceof List) || !(point instanceof List)
					|| ((List<?>) position).size() < 2 || ((List<?>) point).size() < 2) {
				return Double.NaN;
			}
			double dx = coordinate(position, 0) - coordinate(point, 0);
			double dy = coordinate(position, 1) - coordinate(point, 1);
			return Math.sqrt(dx * dx + dy * dy);
		}

		private static double coordinate(Object pair, int index) {
			Object value = ((List<?>) pair).get(index);
			return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
		}
	}
}
