/*
 * Checks that DefaultTransitionJson turns the JSON translation of the sample's transition after
 * one fire into "name = value" pairs joined by spaces.
 */
package emi.xdsml.analysis.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emi.xdsml.analysis.SampleProgram;

import org.junit.jupiter.api.Test;

class DefaultTransitionJsonTest {

	@Test
	void transitionTranslationBecomesText() {
		assertEquals("instruction = turn_instruction counter = 1", new DefaultTransitionJson().deserialize(SampleProgram.transition(1)));
	}
}
