package emi.xdsml.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import emi.xdsml.analysis.model.EMIConfiguration;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * The stores that the sample program (stubs/sample.emi) implies after each fired instruction:
 * start (forward 10), turn (left 90), lift (pen up), advance (forward 5), lower (pen down),
 * back (right 90), finish (forward 3).
 */
public final class SampleProgram {

	/**
	 * Seven instructions, so k runs from 0 to 7 for store and from 0 to 6 for transition.
	 */
	public static final int LENGTH = 7;

	/** The instructions' names in sample.xmi */
	private static final String[] NAMES = { "start", "turn", "lift", "advance", "lower", "back", "finish" };

	/** Turtle (x, y, heading, pen) after k fired instructions */
	private static final int[][] TURTLE = {
			{ 0, 0, 0, 1 }, { 10, 0, 0, 1 }, { 10, 0, 90, 1 }, { 10, 0, 90, 0 },
			{ 10, 5, 90, 0 }, { 10, 5, 90, 1 }, { 10, 5, 0, 1 }, { 13, 5, 0, 1 } };

	private SampleProgram() {
	}

	/** The struct Store's ints after k fired instructions */
	public static int[] store(int k) {
		// 30 ints, which is the 120 bytes of the configuration. Layout: [0] next instruction id,
		// or -1 once all have fired; [1] counter; [2..5] turtle; [6..29] a trail of 12 (x, y)
		// points. Entry i holds the position after instruction i+1, and later entries stay 0. E.g.
		// k=2 gives 2, 2, 10, 0, 90, 1, 10, 0, 10, 0, 0, ...
		int[] store = new int[30];
		store[0] = k < LENGTH ? k : -1;
		store[1] = k;
		System.arraycopy(TURTLE[k], 0, store, 2, 4);
		for (int i = 0; i < k; i++) {
			store[6 + 2 * i] = TURTLE[i + 1][0];
			store[7 + 2 * i] = TURTLE[i + 1][1];
		}
		return store;
	}

	/** The configuration, in this machine's byte order (the stand-in's), after k fired instructions */
	public static EMIConfiguration configuration(int k) {
		// Native order because the configuration holds the interpreter's memory as it is on this
		// machine.
		ByteBuffer buffer = ByteBuffer.allocate(120).order(ByteOrder.nativeOrder());
		for (int value : store(k)) buffer.putInt(value);
		return new EMIConfiguration(buffer.array());
	}

	public static void assertStore(int k, EMIConfiguration configuration) {
		ByteBuffer buffer = ByteBuffer.wrap(configuration.getData().array()).order(ByteOrder.nativeOrder());
		// A configuration that is not 120 bytes gives a different length, so the comparison fails.
		int[] ints = new int[buffer.capacity() / 4];
		// Absolute reads, so the buffer's position plays no part.
		for (int i = 0; i < ints.length; i++) ints[i] = buffer.getInt(4 * i);
		assertArrayEquals(store(k), ints, "store after " + k + " instructions");
	}

	/** The leaves of a configuration's translation after k fired instructions, as path=value */
	public static List<String> translation(int k) {
		int[] store = store(k);
		List<String> leaves = new ArrayList<>();
		// With k = 7 no instruction is left, hence "none".
		leaves.add("store.instruction=" + (k < LENGTH ? NAMES[k] + "_instruction" : "none"));
		leaves.add("store.counter=" + k);
		String[] turtle = { "x", "y", "heading", "pen" };
		for (int i = 0; i < 4; i++) leaves.add("store.turtle." + turtle[i] + "=" + store[2 + i]);
		// All 12 trail points are listed, including those still 0.
		for (int i = 0; i < 12; i++) {
			leaves.add("store.trail.trail[" + i + "].x=" + store[6 + 2 * i]);
			leaves.add("store.trail.trail[" + i + "].y=" + store[7 + 2 * i]);
		}
		return leaves;
	}

	/** The leaves of a translation's JSON tree, as path=value */
	public static List<String> leaves(String json) {
		List<String> leaves = new ArrayList<>();
		leaves(Json.createReader(new StringReader(json)).readObject(), "", leaves);
		return leaves;
	}

	private static void leaves(JsonObject item, String prefix, List<String> leaves) {
		// A node with "value" is a leaf. Any other node must carry "children", or iterating the
		// missing array throws.
		String path = prefix + item.getString("name");
		if (item.containsKey("value")) {
			leaves.add(path + "=" + item.getString("value"));
		} else {
			for (JsonValue child : item.getJsonArray("children")) leaves(child.asJsonObject(), path + ".", leaves);
		}
	}

	/** The translation of the fireable transition after k fired instructions */
	public static String transition(int k) {
		// Only defined for k from 0 to 6, since NAMES has 7 entries.
		return "[{\"instruction\":\"" + NAMES[k] + "_instruction\",\"counter\":\"" + k + "\",\"transitionIdKind\":\"EXPLICIT_TRANSITION_ID\"}]";
	}
}
