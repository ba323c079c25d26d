package emi.xdsml.analysis.server;

import emi.xdsml.analysis.annotation.SuppressFBWarnings;
import emi.xdsml.analysis.model.EMIModel;
import emi.xdsml.analysis.server.atom.AtomManager;
import emi.xdsml.analysis.server.interpreter.ProxyInterpreter;
import emi.xdsml.analysis.server.log.Log;
import emi.xdsml.analysis.server.translator.Translator;
import emi.xdsml.analysis.server.translator.TranslatorFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.ParserProperties;
import org.kohsuke.args4j.spi.OptionHandler;

/**
 * The EMI Language Server is the core module of EMI analysis. It orchestrates
 * user requests and the interpreter operation. For each user request (like
 * preparing/executing/returning atoms evaluation, or a language instruction),
 * the EMI Language Server passes operations to a specialized module: the
 * Interpreter Proxy, the Atom Manager, ...
 * <p>
 * An instance of EMI Language Server can handle the linked interpreter to
 * compile/run atoms. The EMI Language Server can translate dynamic information
 * of a program to an external format which could be used
 * by an external tool (model checker, ...). It could also be used as a linked
 * interpreter.<br/>
 * <p>
 * The EMI Language Server operate for one client at a time.
 * 
 *
 */
public final class Main {

	/**
	 * Check the options and arguments passed to the program
	 * @param args the options and arguments
	 * @throws CmdLineException if an error is detected into options
	 * @throws IOException when a I/O connection error occurs
	 */
	private static final boolean manageOptions(String... args) throws CmdLineException, IOException {

		// The options object is also the comparator, so help lists options in the order of its
		// order list.
		CmdLineParser parser = new CmdLineParser(options, ParserProperties.defaults().withOptionSorter(options));

		try {
			parser.parseArgument(args);

			if (options.help) {
				printHelp(parser);
			}
			if (options.version) {
				printVersion();
			}

			// Help or version ends the program normally without checking the required options, so
			// "-h" works without "-ln".
			if (options.help || options.version) return false;

			// Order matters: the EMI home lookup reads the language name, so the name is checked
			// first.
			checkLanguageName(parser);
			checkEMIHomeOption(parser);
			checkEMIModelOption(parser);
		} catch (CmdLineException | IOException e) {
			// Parse and check errors print usage before being rethrown to main, which logs them.
			printHelp(parser);
			throw e;
		}
		return true;
	}

	/**
	 * Check the language name is defined.
	 * @param parser the command args parser
	 * @throws CmdLineException if the language name is not defined
	 */
	private static final void checkLanguageName(CmdLineParser parser) throws CmdLineException {
		if (options.languageName == null) throw new CmdLineException(parser, "The language name must be set (use -ln option)", new Error());
	}

	/**
	 * Check the EMI home option.
	 * @param parser the command args parser
	 * @throws CmdLineException if an argument is missing or in error
	 * @throws IOException when a I/O connection error occurs
	 */
	private static final void checkEMIHomeOption(CmdLineParser parser) throws CmdLineException, IOException {
		// use language environment to compute the EMI home directory
		if (options.emiHome == null && options.languageName != null) {
			// For language name "foo", the variable read is FOO_EMI_HOME; an explicit -e value
			// always takes precedence.
			options.emiHome = System.getenv(options.languageName.toUpperCase() + "_EMI_HOME");
		}

		// atom evaluation requires the EMI home directory
		if (options.atomEvaluation && options.emiHome == null) throw new CmdLineException(parser, "EMI home directory must be set (for atom evaluation)", new Error());

		// check the EMI home directory
		if (options.emiHome != null) options.emiHome = EMIModel.checkEMIHome(options.emiHome, options.languageName);
	}

	/**
	 * Check the EMI model option.
	 * @param parser the command args parser
	 * @throws CmdLineException if an argument is missing or in error
	 * @throws IOException when a I/O connection error occurs
	 */
	private static final void checkEMIModelOption(CmdLineParser parser) throws CmdLineException, IOException {

		// Translation needs the model too, even though only -A declares a dependency on -u at
		// parse time.
		if ((options.atomEvaluation || options.translation) && options.emiModel == null) {
			throw new CmdLineException(parser, "The EMI model must be set (for atom evaluation or for translation)", new Error());
		}

		// The checked value replaces the given path, so later users get the form returned by
		// checkEMIModel.
		if (options.emiModel != null) options.emiModel = EMIModel.checkEMIModel(options.emiModel);
	}

	/** The Constant HELP_WIDTH that defines the number of characters accepted to print the help */
	private static final int HELP_WIDTH = 150;

	/**
	 * Print the help.
	 * @param parser the command args parser
	 */
	private static final void printHelp(CmdLineParser parser) {
		System.out.println("Usage:");
		// The width is set on the parser's properties before printing, so it applies from the
		// first help output.
		parser.getProperties().withUsageWidth(HELP_WIDTH);
		parser.printUsage(System.out);
	}

	/**
	 * Print the version.
	 */
	private static final void printVersion() {
		System.out.println("Version under development !");
	}

	private Main() {	
	}

	/**
	 * The options of the EMI Server. They are automatically checked by the
	 * Command Line Parser (CmdLineParser).
	 * 
	 */
	@SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE", justification = "does not need serialization")
	public static class EMIServerOptions implements Comparator<OptionHandler> {

		// options and arguments
		// =====================

		// Generic options

		/** The option that requests help */
		@Option(name = "-h", aliases = "--help", help = true, usage = "Print help")
		private boolean help;

		/** The option that requests version */
		@Option(name = "-v", aliases = "--version", help = true, usage = "Print version")
		private boolean version;
		
		// Log options

		/** The option that requests the log of new services requests */
		@Option(name = "-ls", aliases = "--log-services", usage = "Log server services requests (useful for services debug)")
		private boolean logServices;

		/** The Constant DEFAULT_SERVER_PORT that defines the default EMI server port */
		private static final int DEFAULT_SERVER_PORT = 12346;

		/** The port number where the EMI server is accessible */
		@Option(name = "-P", aliases = "--server-port", metaVar = "PORT", usage = "EMI server port")
		private int serverPort = DEFAULT_SERVER_PORT;

		/** The Constant DEFAULT_INTERPRETER_IP that defines the default interpreter IP address */
		private static final String DEFAULT_INTERPRETER_IP = "127.0.0.1";
		/** The interpreter address */
		@Option(name = "-a", aliases = "--interpreter-address", metaVar = "IP", usage = "Interpreter IP address")
		private String interpreterAdress = DEFAULT_INTERPRETER_IP;

		/** The Constant DEFAULT_INTERPRETER_PORT that defines the default interpreter port */
		private static final int DEFAULT_INTERPRETER_PORT = 12345;

		/** The port number where the linked interpreter is accessible */
		@Option(name = "-p", aliases = "--interpreter-port", metaVar = "PORT", usage = "Interpreter port")
		private int interpreterPort = DEFAULT_INTERPRETER_PORT;

		// Model options

		/** The option that requests the EMI model to enable atom evaluation, or translation features */
		@Option(name = "-u", aliases = "--emi-uml-model", metaVar = "MODEL_DIR_PATH", usage = "Path to the interpreted EMI UML model (necessary for atom evaluations or for translation)")
		private String emiModel;

		// Atom evaluation options

		/** The option that enable the atom evaluation activity into EMI server */
		@Option(name = "-A", aliases = "--atom-evaluation", depends = "-u", usage = "Enable atom evaluations")
		private boolean atomEvaluation;

		// Atoms evaluator options

		/** The option that request to set the EMI home directory */
		@Option(name = "-e", aliases = "--emi-home", metaVar = "DIR_PATH", usage = "EMI home directory (useful for atom evaluations) (default: use environment variable of your OS)")
		private String emiHome;

		/** The option that request to set the interpreter target */
		@Option(name = "-t", aliases = "--interpreter-target", metaVar = "TARGET", depends = "-A", usage = "Interpreter target (useful for atom evaluations)")
		private String target = "host";

		/** The option that request to set the C compiler used to build atoms */
		@Option(name = "-c", aliases = "--atoms-compiler", metaVar = "COMPILER", depends = "-A", usage = "Atoms C compiler (useful for atom evaluations) (default: gcc on host)")
		private String compiler;

		/** The option that request to set the make tool for building atoms */
		@Option(name = "-m", aliases = "--make-tool", metaVar = "MAKE_TOOL", depends = "-A", usage = "The software make to use (useful for atom evaluations)")
		private String makeTool = "make";

		// Log options

		/** The option that requests the log of atom evaluations */
		@Option(name = "-la", aliases = "--log-atom-evaluation", depends = "-A", usage = "Log the atom evaluation activity (useful for atom evaluations debug)")
		private boolean logAtomEvaluation;

		// Translation options

		/** The option that requests to enable translation of configurations/fireable transitions into other format */
		@Option(name = "-T", aliases = "--translation", usage = "Enable translation of configurations and/or transitions into analysis tool format")
		private boolean translation;

		// Translator options

		/** The option that requests the dwarf tool (extracted dwarf format) */
		@Option(name = "-d", aliases = "--dwarf-tool", metaVar = "DWARF_TOOL", depends = "-T", usage = "Tool to read dwarf information (\"pahole\", \"objdump\", \"dwarfdump\") (useful for translation)")
		private String dwarfTool = "pahole";

		// Log options

		/** The option that requests the log of translations */
		@Option(name = "-lt", aliases = "--log-translation", depends = "-T", usage = "Log the translation activity (useful for translation debug)")
		private boolean logTranslation;

		// Generic options

		/** The option that requests the language name */
		@Option(name = "-ln", aliases = "--language-name", usage = "The language name")
		private String languageName;

		// Generic arguments

		/** The Argument argument */
		@Argument
		private List<String> argument;

		/** The order option list that sort the options for the help message */
		private final List<String> order = Arrays.asList(
				"-h", "-v", "-ls",
				"-P", "-a", "-p", "-u", "-A", "-e", "-t", "-c", "-m", "-la", "-T", "-d", "-lt");
		
		@Override
		public int compare(OptionHandler o1, OptionHandler o2) {
			// The first word of the name and meta text is the option name, e.g. "-P PORT" gives
			// "-P"; options missing from the list get -1 and sort before all listed ones.
			return Integer.compare(order.indexOf(o1.getNameAndMeta(null).split(" ")[0]), order.indexOf(o2.getNameAndMeta(null).split(" ")[0]));
		}

	}

	/** The options handler which is instantiated by command line arguments. */
	private static EMIServerOptions options;

	/** The interpreter */
	private static ProxyInterpreter interpreter;

	/** The atom manager (used with atom evaluation features) */
	private static AtomManager atomManager;

	/** The configuration/fireable transitions utility tool (used with translation features) */
	private static Translator translator;

	/** The server which can be based on several combination of features (evaluation or/and translation) */
	private static EMIServer server;

	/**
	 * The main execution of the program.
	 * 
	 * @param args the arguments
	 */
	public static void main(String... args) {
		// Stays false only while startup succeeds; main exits as soon as it becomes true.
		boolean exitServer = false;

		options = new EMIServerOptions();

		try {
			// manage passed options
			exitServer = !manageOptions(args);

			// start normal operations
			if (!exitServer) {
				logStart();
				// The interpreter is configured first because the atom manager takes its
				// connection and the server registers with it.
				configureInterpreter();
				// Both the atom manager and translator stay null when their option is off; the
				// services built on them then answer with an error.
				configureAtomManager();
				configureTranslator();
				configureServer();
				// run the server until it asks to stop
				while (!exitServer) { 
					// run returns true after a single client, so this loop runs once.
					exitServer = server.run();
				}
			}
		} catch (CmdLineException | IOException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
		} finally {
			// Cleanup runs on both normal end and errors, closing only the parts that were
			// actually created.
			if (server != null) {
				Log.i("EMI Server stop");
				server.close();
			}
			if (interpreter != null) {
				Log.i("Interpreter stop");
				interpreter.close();
			}
		}
	}

	/**
	 * Initialize the EMI Server logs.
	 */
	private static void logStart() {
		Log.i("EMI Server start");
		if (options.atomEvaluation || options.translation) Log.i("EMI Model: " + options.emiModel);
		if (options.atomEvaluation) {
			Log.i("EMI Home: " + options.emiHome);
			Log.i("Target: " + options.target);
		}
	}

	/**
	 * Configure an instance of the interpreter proxy.
	 * 
	 * @throws IOException when a I/O connection error occurs
	 */
	private static void configureInterpreter() throws IOException {
		Log.i("Interpreter @" + options.interpreterAdress + ":" + options.interpreterPort);
		interpreter = new ProxyInterpreter(options.interpreterAdress, options.interpreterPort);
	}

	/**
	 * Configure an instance of the atom manager if the atom evaluation option was enabled.
	 * 
	 * @throws IOException when a I/O connection error occurs
	 */
	private static void configureAtomManager() throws IOException {
		if (options.atomEvaluation) {
			atomManager = new AtomManager(interpreter.getConnection(), options.emiHome, options.languageName, options.emiModel, options.target, options.compiler, options.makeTool,
					options.logAtomEvaluation);
			// For a bank of 1 this logs "1 place"; above 1 the word gets an "s".
			Log.i("Interpreter atoms bank: " + atomManager.getAtomsBankMax() + " place" + (atomManager.getAtomsBankMax() > 1 ? "s" : "") + " (size: " + atomManager.getAtomsSizeMax() + " bytes)");
		}
	}

	/**
	 * Configure an instance of the translator if the translation option was enabled.
	 * 
	 * @throws IOException when a I/O connection error occurs
	 */
	private static void configureTranslator() throws IOException {
		if (options.translation) {
			Log.i("Translation based on: " + options.dwarfTool + " format");
			translator = TranslatorFactory.buildTranslator(options.emiModel, options.emiHome, options.target, options.dwarfTool, options.logTranslation, options.languageName);
		}
	}

	/**
	 * Configure an instance of the EMI Server.
	 * 
	 * @throws IOException when a I/O connection error occurs
	 */
	private static void configureServer() throws IOException {
		server = new EMIServer(options.serverPort, interpreter, atomManager, translator, options.logServices);
		// The server is opened only after all features are built, so no client can arrive before
		// services are ready.
		server.open();
		Log.i("EMI Server @any:" + options.serverPort);
	}

}
