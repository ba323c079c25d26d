/*
 * Serializes two things to JSON text: a configuration's value tree, walked recursively from a root
 * item, and a list of transitions, each turned into an object of three string fields. The
 * configuration given to the tree translate is kept in a field, so the recursive walk can hand it
 * to each leaf's value computation; each new call replaces it.
 */
package emi.xdsml.analysis.server.translator;

import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.server.translator.Translator.ITranslationBuilder;
import emi.xdsml.analysis.server.translator.Translator.MetaECTreeItem;
import emi.xdsml.analysis.server.translator.Translator.MetaEFT;

import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

//Translation Builder Json
public class TranslationBuilderJson implements ITranslationBuilder {
	//Static Final variables
	public static final String NO_TRANSITION_ID = "__NO_TRANSITION_ID__";
	public static final String INITIAL_TRANSITION_ID = "__INITIAL_TRANSITION_ID__";
	public static final String IMPLICIT_TRANSITION_ID = "__IMPLICIT_TRANSITION_ID__";

	//Current Configuration for which translation asks, useful for parent's value
	private EMIConfiguration configuration;

	@Override
	public String translate(EMIConfiguration configuration, MetaECTreeItem treeRoot) {
		// Stored before the walk because generateConfigurationJson reads it at every leaf; leaves
		// would otherwise be computed against the previous call's configuration, or null on the
		// first call.
		this.configuration = configuration;
		JsonObjectBuilder builder = generateConfigurationJson(treeRoot);
		return builder.build().toString();
	}

	private JsonObjectBuilder generateConfigurationJson(MetaECTreeItem item) {
		JsonObjectBuilder itemBuilder = Json.createObjectBuilder();

		itemBuilder.add("type", item.getType());
		itemBuilder.add("name", item.getName());

		// A leaf gets a "value" key and no children, while an inner node gets a "children" array
		// and no value, so each object carries exactly one of the two.
		if (item.isLeaf()) {
			itemBuilder.add("value", item.computeValue(this.configuration));
		}
		else {
			JsonArrayBuilder childrenBuilder = Json.createArrayBuilder();
	        for (final MetaECTreeItem child: item.getChildren()) {
	        	childrenBuilder.add(generateConfigurationJson(child));
	        }
	        itemBuilder.add("children", childrenBuilder);
		}

		return itemBuilder;
	}

	//Translation of MetaEFT array
	@Override
	public String translate(List<MetaEFT> transitions) {
		JsonArrayBuilder builder = Json.createArrayBuilder();

		// Each transition becomes one object in list order; an empty list yields the text [].
		for (MetaEFT transition: transitions) {
			builder.add(translate(transition));
		}

		return builder.build().toString();
	}

	private JsonObject translate(MetaEFT transition) {
		JsonObjectBuilder builder = Json.createObjectBuilder();

		//Instruction
		String instructionJson = "";
		// Null fields become empty strings because JsonObjectBuilder.add throws on a null String
		// value; a transition without a counter yields "counter":"".
		if (transition.getInstruction() != null) {
			instructionJson = transition.getInstruction();
		}

		//Counter
		String counterJson = "";
		if (transition.getCounter() != null) {
			counterJson = transition.getCounter();
		}

		//TransitionIdKind
		String transitionIdKindJson = "";
		if (transition.getTransitionIdKind() != null) {
			// The kind is written by its label, e.g. INITIAL_TRANSITION_ID, not by its number -2.
			transitionIdKindJson = transition.getTransitionIdKind().getStringValue();
		}

		builder.add("instruction", instructionJson);
		builder.add("counter", counterJson);
		builder.add("transitionIdKind", transitionIdKindJson);

		return builder.build();
	}
}
