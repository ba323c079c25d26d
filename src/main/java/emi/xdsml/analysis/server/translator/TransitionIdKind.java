/*
 * Maps integer transition ids to kinds: every non-negative value counts as an explicit id, while
 * -1, -2 and -3 name the three special kinds, each paired with a fixed text label.
 */
package emi.xdsml.analysis.server.translator;

public enum TransitionIdKind {
	NO_TRANSITION_ID(-1, "NO_TRANSITION_ID"),
	INITIAL_TRANSITION_ID(-2, "INITIAL_TRANSITION_ID"),
	IMPLICIT_TRANSITION_ID(-3, "IMPLICIT_TRANSITION_ID"),

	EXPLICIT_TRANSITION_ID(0, "EXPLICIT_TRANSITION_ID");

	private int value;
	private String stringValue;

	private TransitionIdKind(int value, String stringValue) {
		this.value = value;
		this.stringValue = stringValue;
	}

	public static TransitionIdKind getTransitionIdKindByValue(int value) {
		TransitionIdKind kind = NO_TRANSITION_ID;

		// Any value of 0 or more is explicit without a table scan; a negative value that matches
		// no constant, such as -7, keeps the NO_TRANSITION_ID default.
		if (value >= 0) {
			kind = EXPLICIT_TRANSITION_ID;
		}
		else {
			for (TransitionIdKind e: TransitionIdKind.values()) {
				if (e.getValue() == value) {
					kind = e;
				}
			}
		}

		return kind;
	}

	public int getValue() {
		return this.value;
	}

	public String getStringValue() {
		return this.stringValue;
	}
}
