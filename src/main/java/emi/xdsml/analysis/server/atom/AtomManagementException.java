/*
 * Checked exception that carries a message describing an atom evaluation or compilation failure.
 */
package emi.xdsml.analysis.server.atom;

public class AtomManagementException extends Exception {
	private static final long serialVersionUID = 8946226658021589554L;

	public AtomManagementException() {
	}

	public AtomManagementException(String message) {
		super(message);
	}
}
