package emi.xdsml.analysis.exception;

/**
 * EMI runtime exception to be triggered when an abnormal behavior is detected
 * but no recovery is possible or useful
 * 
 */
public class EMIRuntimeException extends RuntimeException {

    /**
     * Fixed serial version so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 2596270618853480974L;

    /**
     * Constructor
     */
    public EMIRuntimeException() {
        super();
    }

    /**
     * Constructor
     * 
     * @param message
     *            the exception reason to be handled
     */
    public EMIRuntimeException(String message) {
        super(message);
    }
}
