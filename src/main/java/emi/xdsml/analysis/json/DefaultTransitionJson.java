package emi.xdsml.analysis.json;

import emi.xdsml.analysis.server.translator.TransitionIdKind;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Default transition json format serialization/deserialization
 * 
 */
public class DefaultTransitionJson {

    /**
     * The deserialization method, calls private methods
     * 
     * @param data
     *            the text to be deserialized
     * 
     * @return the data deserialized to be printed on an output stream or to a
     *         file
     */
    public String deserialize(String data) {
        String deserializedTransition;

        // Convert string transition to json reader
        JsonReader reader = Json.createReader(new StringReader(data));

        // The input must be a JSON array of transition objects; any other top-level value makes
        // readArray throw.
        JsonArray transitions = reader.readArray();
        reader.close();

        StringBuilder builder = new StringBuilder();

        // An empty array yields an empty string.
        if (transitions.size() > 0) {
            // Deserialize the first transition element and append its string
            deserializedTransition = deserializeOneTransition(transitions
                    .get(0).asJsonObject());
            // Never true with the current helper, which always returns a non-null string; the
            // fallback label differs between the first element and the following ones.
            if (deserializedTransition == null) {
                builder.append("Initial transition");
            } else {
                builder.append(deserializedTransition);
            }
        }
        for (int i = 1; i < transitions.size(); i++) {
            // Transitions after the first are joined by a line holding "/\", read as a
            // conjunction.
            builder.append("\n/\\\n");
            deserializedTransition = deserializeOneTransition(transitions
                    .get(i).asJsonObject());
            if (deserializedTransition == null) {
                builder.append("Implicit transition");
            } else {
                builder.append(deserializedTransition);
            }
        }

        return builder.toString();
    }

    /**
     * Return a deserialized transition
     * 
     * @param transition
     *            the json object describing one transition
     * @return the textual form of the transition
     */
    private String deserializeOneTransition(JsonObject transition) {
        String deserializedTransition = "";

        // All three keys must be present as strings, even when the kind makes instruction and
        // counter unused; getString throws otherwise.
        String instruction = transition.getString("instruction");
        String counter = transition.getString("counter");
        String transitionIdKind = transition.getString("transitionIdKind");

        if (transitionIdKind.contentEquals(TransitionIdKind.NO_TRANSITION_ID
                .getStringValue())) {
            deserializedTransition = "No transition";
        } else if (transitionIdKind
                .contentEquals(TransitionIdKind.INITIAL_TRANSITION_ID
                        .getStringValue())) {
            deserializedTransition = "Initial transition";
        } else if (transitionIdKind
                .contentEquals(TransitionIdKind.IMPLICIT_TRANSITION_ID
                        .getStringValue())) {
            deserializedTransition = "Implicit transition";
        } else if (transitionIdKind
                .contentEquals(TransitionIdKind.EXPLICIT_TRANSITION_ID
                        .getStringValue())) {
            deserializedTransition = "instruction = " + instruction
                    + " counter = " + counter;
        } else {
            // An unknown kind produces an error marker in the text rather than an exception.
            deserializedTransition = "*** Json deserialization error ***";
        }

        return deserializedTransition;
    }
}
