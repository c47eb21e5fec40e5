/*
 * Stand-in for the Domino host's per-request context, which is not to be had outside a Domino
 * server. The host stand-in (standin.DominoHost) sets the calling user's session and the context
 * database for each request on the request's thread, and clears them afterwards.
 */
package com.ibm.domino.osgi.core.context;

import lotus.domino.Database;
import lotus.domino.Session;

public class ContextInfo {
	private static final ThreadLocal<Session> m_session = new ThreadLocal<Session>();
	private static final ThreadLocal<Database> m_database = new ThreadLocal<Database>();

	public static Session getUserSession() {
		return m_session.get();
	}

	/**
	 * Returns the database the request runs in, or null outside any database.
	 */
	public static Database getUserDatabase() {
		return m_database.get();
	}

	/**
	 * Called by the host around each request; null values clear the context.
	 */
	public static void setContext(Session session, Database database) {
		m_session.set(session);
		m_database.set(database);
	}
}
