/*
 * Stand-in for the Domino HTTP server, which is not to be had here: it does the host's part for
 * the servlets and no more. It serves MongoTestServlet inside the database places.nsf and outside
 * any database, and GeoQueryServlet, and sets ContextInfo for each request. The user is the name
 * in the HTTP Basic Authorization header, else Anonymous; the password is not checked, as sign-in
 * is only stood in for. The context database answers the user's roles from acl.properties.
 * The port is 8080 unless the system property host.port says otherwise.
 */
package standin;

import com.garnora.mongo.test.servlet.GeoQueryServlet;
import com.garnora.mongo.test.servlet.MongoTestServlet;
import com.ibm.domino.osgi.core.context.ContextInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.Session;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class DominoHost {
	private static final String DATABASE_PATH = "/places.nsf/"; //$NON-NLS-1$

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("host.port", 8080)).join(); //$NON-NLS-1$
	}

	public static Server start(int port) throws Exception {
		Properties acl = new Properties();
		try (InputStream in = DominoHost.class.getResourceAsStream("/acl.properties")) { //$NON-NLS-1$
			acl.load(in);
		}
		// The roles come from the ACL as it stands for the user; a user not listed gets none.
		Database placesDb = name -> {
			Vector<String> roles = new Vector<String>();
			for (String role : acl.getProperty(name, "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!role.trim().isEmpty()) {
					roles.add(role.trim());
				}
			}
			return roles;
		};

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(MongoTestServlet.class, DATABASE_PATH + "mongotest/*"); //$NON-NLS-1$
		context.addServlet(MongoTestServlet.class, "/mongotest/*"); //$NON-NLS-1$
		context.addServlet(GeoQueryServlet.class, "/geoquery"); //$NON-NLS-1$
		// Wraps the servlets the way the host puts each request in its user's context.
		HandlerWrapper contextSetter = new HandlerWrapper() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp)
					throws IOException, ServletException {
				String user = userName(req);
				Session session = () -> user;
				Database database = req.getRequestURI().startsWith(DATABASE_PATH) ? placesDb : null;
				ContextInfo.setContext(session, database);
				try {
					super.handle(target, baseRequest, req, resp);
				}
				finally {
					ContextInfo.setContext(null, null);
				}
			}
		};
		contextSetter.setHandler(context);

		Server server = new Server(port);
		server.setHandler(contextSetter);
		server.start();
		return server;
	}

	private static String userName(HttpServletRequest req) {
		String auth = req.getHeader("Authorization"); //$NON-NLS-1$
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) { //$NON-NLS-1$
			String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			return colon < 0 ? credentials : credentials.substring(0, colon);
		}
		return "Anonymous"; //$NON-NLS-1$
	}
}
