/*
 * Checked exception for the database layer; its four constructors pass message and cause straight
 * to Exception.
 */
package org.fenrenex.database;

public class G4ADatabaseException extends Exception {

	private static final long serialVersionUID = 5412564650039563722L;

	public G4ADatabaseException() {
		super();
	}

	public G4ADatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public G4ADatabaseException(String message) {
		super(message);
	}

	public G4ADatabaseException(Throwable cause) {
		super(cause);
	}

}
