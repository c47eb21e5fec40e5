/*
 * Stand-in for the Domino host's checked exception, which is not to be had outside a Domino
 * server.
 */
package lotus.domino;

public class NotesException extends Exception {
}
