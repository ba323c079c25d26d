package emi.xdsml.analysis.server.translator;

public class TranslatorException extends Exception {

	/**
	 * Fixed serialization identifier for this exception class.
	 */
	private static final long serialVersionUID = 6120419976752063825L;

	/**
	 * Creates a TranslatorException
	 */
	public TranslatorException() {
		
	}
	
	/**
	 * Creates a TranslatorException
	 * @param message the detail message
	 */
	public TranslatorException(String message) {
		super(message);
	}
}
