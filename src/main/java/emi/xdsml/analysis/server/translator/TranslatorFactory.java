package emi.xdsml.analysis.server.translator;

import java.io.IOException;

public final class TranslatorFactory {
	
	private TranslatorFactory() {
	}
	
	/**
	 * Builds a new Translator
	 * @param emiModel the EMI model path (for finding data sources of the EMI model)
	 * @param emiHome the path to the EMI_HOME of the client
	 * @param target the target of the interpreter
	 * @param dwarfTool the tool to extract a symbol relevant for the client
	 * @param log if true, generate logging information, false otherwise
	 * @param languageName the language name, or null to keep the current one
	 * @return a new Translator
	 * @throws IOException if there is a problem (e.g. the dwarf tool is not supported) during the Translator creation
	 */
	public static Translator buildTranslator(String emiModel, String emiHome, String target, String dwarfTool, boolean log, String languageName) throws IOException {
		
		// A null target falls back to "host", which becomes part of the build directory path.
		String targetUsed = (target != null) ? target : "host";
		String dwarfToolUsed = (dwarfTool != null) ? dwarfTool : Translator.DEFAULT_DWARF_TOOL;
		
		// finds the path of the build folder
		String searchDir = emiModel + "/" + "build/" + targetUsed + "/";

		// the dwarf file visitor
		Translator.IMetaECTreeGenerator metaECTreeGenerator;
		
		// Only these three tool names are accepted, matched exactly and case-sensitively.
		switch (dwarfToolUsed) {
		case "pahole":
			metaECTreeGenerator = new MetaECTreeGeneratorPahole(searchDir);
			break;
		case "objdump":
			metaECTreeGenerator = new MetaECTreeGeneratorObjdump(searchDir);
			break;
		case "dwarfdump":
			metaECTreeGenerator = new MetaECTreeGeneratorDwarfdump(searchDir);
			break;
		default:
			// The message shows the name as passed, which reads "null" only if the default itself
			// were rejected.
			throw new IOException("The dwarf tool \"" + dwarfTool + "\" is not supported");
		}
		
		Translator.ITranslationBuilder translationBuilder = new TranslationBuilderJson();
		// The name is upper-cased before becoming the static filter; a null keeps whatever filter
		// is already set.
		if (languageName != null) {
			Translator.setLanguageName(languageName.toUpperCase());
		}

		// creates the translator				
		Translator translator = new Translator(searchDir, emiModel, emiHome, metaECTreeGenerator, translationBuilder, log);
		// The tree is printed only after construction, when endianness has been detected.
		if (log) {
			translator.displayMetaECTree();
		}
		return translator;
	}
}
