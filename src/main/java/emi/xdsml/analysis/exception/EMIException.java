package emi.xdsml.analysis.exception;

/**
 * EMI exception to be triggered when an abnormal behavior is encountered
 * 
 */
public class EMIException extends Exception {

	/**
	 * Fixed serial version so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 7831201319371286551L;

	/**
	 * Constructor
	 */
	public EMIException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the exception reason to be handled
	 */
	public EMIException(String message) {
		super(message);
	}
}
