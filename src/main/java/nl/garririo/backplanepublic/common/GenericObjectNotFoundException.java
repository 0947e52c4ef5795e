/*
 * Checked exception whose message joins the missing id and the full class name of its type.
 */
package nl.garririo.backplanepublic.common;

public class GenericObjectNotFoundException extends Exception {

	public GenericObjectNotFoundException(String id, Class<?> type) {
		super(id + " " + type.getName());
	}
}
