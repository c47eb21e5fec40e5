/*
 * Stand-in for the Domino host's session API, which is not to be had outside a Domino server:
 * only the member this project calls.
 */
package lotus.domino;

public interface Session {
	String getEffectiveUserName() throws NotesException;
}
