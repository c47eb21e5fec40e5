/*
 * Stand-in for the Domino host's database API, which is not to be had outside a Domino server:
 * only the member this project calls.
 */
package lotus.domino;

import java.util.Vector;

public interface Database {
	/**
	 * Returns the names of the roles that the database's ACL grants the given user, such as
	 * "[MongoDBRead]"; empty when it grants none.
	 */
	Vector queryAccessRoles(String name) throws NotesException;
}
