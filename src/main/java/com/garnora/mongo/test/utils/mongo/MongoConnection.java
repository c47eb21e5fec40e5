/*
 * Keeps one shared Mongo client for the process, built lazily on first use and closed on demand.
 * getOrCreateConnection builds the server list from the NOSQL_MONGO_SERVER environment variable,
 * or localhost when it is unset or empty, and stores the client in a static field.
 * disposeConnection closes that client and clears the field, so the next call builds a fresh one.
 */
package com.garnora.mongo.test.utils.mongo;

import com.garnora.mongo.test.utils.string.ExtendedStringTokenizer;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MongoConnection {
	private static final String DEFAULT_MONGO_SERVER = "localhost";
	/**
	 * The field is volatile so that the unlocked reads in both methods see a fully published
	 * client.
	 */
	private static volatile Mongo m_connection;
	
	public static void disposeConnection() {
		if (m_connection!=null) {
			synchronized(MongoConnection.class) {
				// The field is checked again under the lock because another thread may have closed
				// the client in the meantime.
				if (m_connection!=null) {
					m_connection.close();
					m_connection = null;
				}
			}
		}
	}
	
	public static Mongo getOrCreateConnection() throws UnknownHostException, MongoException {
		Mongo conn = m_connection;
		if (conn==null) {
			synchronized(MongoConnection.class) {
				// The field is read again under the lock so that two threads racing past the first
				// check build only one client.
				conn = m_connection;
				if (conn==null) {
					String sServerProp = System.getenv("NOSQL_MONGO_SERVER");
					if (sServerProp==null || "".equals(sServerProp)) {
						sServerProp = DEFAULT_MONGO_SERVER;
					}
					
					List<ServerAddress> serverAddressList = new ArrayList<ServerAddress>();
					// Entries are comma-separated host or host:port; for "db1:27018, db2" the
					// first entry gets port 27018 and the second the driver's default port. Blank
					// entries, such as after a trailing comma, are skipped.
					ExtendedStringTokenizer st = new ExtendedStringTokenizer(sServerProp, ",");
					while(st.hasMoreTokens()) {
						String currToken = st.nextToken().trim();
						if (!"".equals(currToken)) {
							String currServer = ServerAddress.defaultHost();
							int currPort = ServerAddress.defaultPort();

							int iPos = currToken.indexOf(":");
							if (iPos > -1) {
								currServer = currToken.substring(0, iPos);
								try {
									currPort = Integer.parseInt(currToken.substring(iPos+1));
								} catch (NumberFormatException e) {
									// A non-numeric port is only logged, and the entry keeps the
									// default port.
									e.printStackTrace();
								}
							} else {
								currServer = currToken;
							}
							serverAddressList.add(new ServerAddress(currServer, currPort));
						}
					}
					conn = new Mongo(serverAddressList);
					
					m_connection = conn;
				}
			}
		}
		return conn;
	}
}
