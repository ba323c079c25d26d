package emi.xdsml.analysis.protocol;

/**
 * (De)Serialization of translations in the communication protocol between
 * XDsML and EMI
 * 
 */
public final class EMIProtocolTranslation {

    /**
     * Private constructor to enforce the class as static and prevent the class
     * to be instantiated
     */
    private EMIProtocolTranslation() {
    }

    /**
     * Deserialization of the response to a "Translate object" request
     * 
     * @param data
     *            the byte array that represents the serialized data
     * @return the translation of the object
     */
    public static String deserialize(byte[] data) {
        // Uses the platform default charset, which must match the one used by serialize.
        return new String(data);
    }

    /**
     * Serialize an object translation into a byte[] result
     * 
     * @param translation
     *            the object's translation to serialize
     * @return a byte[] containing the serialized object translation
     */
    public static byte[] serialize(String translation) {
        return translation.getBytes();
    }
}
