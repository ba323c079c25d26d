package emi.xdsml.analysis.standalone.client;

import emi.xdsml.analysis.client.EMISynchronousClient;
import emi.xdsml.analysis.exception.EMIException;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.model.EMIModel;
import emi.xdsml.analysis.server.atom.AtomManagementException;
import emi.xdsml.analysis.server.atom.AtomManager;
import emi.xdsml.analysis.server.translator.Translator;
import emi.xdsml.analysis.server.translator.TranslatorException;
import emi.xdsml.analysis.server.translator.TranslatorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An EMI client which allows to connect and interact (e.g. evaluate atoms, run executable models) synchronously
 * with an interpreter session aspect-enabled. It allows to interact directly
 * with the EMI model using the AtomManager and/or the Translator. Specifically,
 * the AtomManager can be set to the EMI model to get and execute atoms and the Translator can be set to get
 * a readable view of a configuration or a fireable transition.
 *
 */
public class EMISynchronousStandaloneClient extends EMISynchronousClient
{
	/**
	 * Stays null when a constructor without compiler and make tool is used; evaluateAtoms then
	 * refuses to run.
	 */
	private AtomManager atomManager;
	/**
	 * Stays null unless a constructor with a dwarf tool is used; getTranslation then refuses to
	 * run.
	 */
	private Translator translator;	
	
	/**
	 * Creates a new synchronous EMI client without AtomManager and Translator
	 * @param address the address of the EMI network (TCP/IP) listener
	 * @param port    the network port of the EMI listener
	 * @throws EMIException if an exception occurs during the instantiation process
	 */
	public EMISynchronousStandaloneClient(String address, int port) throws EMIException {
		super(address, port);
	}
	
	/**
	 * Creates a new synchronous EMI client capable of evaluating atoms from the AtomManager
	 * @param address the address of the EMI network (TCP/IP) listener
	 * @param port    the network port of the EMI listener
	 * @param emiModel the EMI model folder path (containing src and build)
	 * @param emiHome the path to the EMI_HOME of the client
	 * @param languageName the all-uppercase name of the language used in the EMI model (event if it is different from the dsml name)
	 * @param target the target of the interpreter (host, avr, etc.)
	 * @param compiler the compiler to transform source into binary (gcc, cparser, etc.)
	 * @param makeTool the tool used to build the transformation model (make, cmake, etc.)
	 * @throws EMIException if an exception occurs during the instantiation process
	 */
	public EMISynchronousStandaloneClient(String address, int port, String emiModel, String emiHome, String languageName, String target, String compiler, String makeTool) throws EMIException {
		super(address, port);
		try {
			// A null languageName throws a NullPointerException here, which is not wrapped into an
			// EMIException.
			String languageNameUpper = languageName.toUpperCase();
			// With no explicit emiHome, the environment variable named from the upper-cased
			// language, e.g. "DSML_EMI_HOME", is used.
			String computedEmiHome = (emiHome != null) ? emiHome : System.getenv(languageNameUpper + "_EMI_HOME");
			String emiHomeUsed = EMIModel.checkEMIHome(computedEmiHome, languageName);
			String emiModelUsed = EMIModel.checkEMIModel(emiModel);
			atomManager = new AtomManager(getConnection(), emiHomeUsed, languageNameUpper, emiModelUsed, target, compiler, makeTool, false);
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}		
	}
	
	/**
	 * Creates a new synchronous EMI client capable of getting translation from the Translator
	 * @param address the address of the EMI network (TCP/IP) listener
	 * @param port    the network port of the EMI listener
	 * @param emiModel the EMI model folder path (containing src and build)
	 * @param emiHome the path to the EMI_HOME of the client
	 * @param languageName the all-uppercase name of the language used in the EMI model (event if it is different from the DSML name)
	 * @param target the target of the interpreter (host, avr, etc.)
	 * @param dwarfTool the tool used for extracting symbols (pahole, objdump, dwarfdump, etc.)
	 * @throws EMIException if an exception occurs during the instantiation process
	 */
	public EMISynchronousStandaloneClient(String address, int port, String emiModel, String emiHome, String languageName, String target, String dwarfTool) throws EMIException {
		super(address, port);
		try {
			String emiModelUsed = EMIModel.checkEMIModel(emiModel);
			// Unlike the other constructors, a null emiHome is passed on without the
			// environment-variable fallback.
			String emiHomeUsed = EMIModel.checkEMIHome(emiHome, languageName);
			translator = TranslatorFactory.buildTranslator(emiModelUsed, emiHomeUsed, target, dwarfTool, false, languageName);
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}		
	}
	
	/**
	 * Creates a new synchronous EMI client capable of executing atoms and getting translation from the AtomManager and the Translator
	 * @param address the address of the EMI network (TCP/IP) listener
	 * @param port    the network port of the EMI listener
	 * @param emiModel the EMI model folder path (containing src and build)
	 * @param emiHome the path to the EMI_HOME of the client
	 * @param languageName the all-uppercase name of the language used in the EMI model (event if it is different from the DSML name)
	 * @param target the target of the interpreter (host, avr, etc.)
	 * @param compiler the compiler to transform source into binary (gcc, cparser, etc.)
	 * @param makeTool the tool used to build the transformation model (make, cmake, etc.)
	 * @param dwarfTool the tool used for extracting symbols (pahole, objdump, dwarfdump, etc.)
	 * @throws EMIException if an exception occurs during the instantiation process
	 */
	public EMISynchronousStandaloneClient(String address, int port, String emiModel, String emiHome, String languageName, String target, String compiler, String makeTool, String dwarfTool) throws EMIException {
		super(address, port);
		try {
			String languageNameUpper = languageName.toUpperCase();
			String emiHomeUsed = EMIModel.checkEMIHome((emiHome != null) ? emiHome : System.getenv(languageNameUpper + "_EMI_HOME"), languageName);
			String emiModelUsed = EMIModel.checkEMIModel(emiModel);
			atomManager = new AtomManager(getConnection(), emiHomeUsed, languageNameUpper, emiModelUsed, target, compiler, makeTool, false);
			// The translator is built only after the atom manager succeeds, so a failure in either
			// yields an EMIException and no client.
			translator = TranslatorFactory.buildTranslator(emiModelUsed, emiHomeUsed, target, dwarfTool, false, languageName);
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}		
	}	

 	/**
  	 * Evaluate atoms and executable models by the AtomManager of the client.
  	 * @param atoms the list of atoms requested by the clients to evaluate
  	 * @param params the parameters for the execution of executable models
  	 * @return int[] the result for each atoms
  	 * @throws EMIException if an exception occurs during the evaluation process
  	 */
	@Override
	public int[] evaluateAtoms(EMIAtom[] atoms, List<byte[]> params) throws EMIException {
		
		if (atoms == null) {
			throw new EMIException("EMI synchronous standalone client evaluate atoms exception: atoms are null");
		}
		
		if (atomManager == null) {
			throw new EMIException("Atom evaluation: not available");
		}
		
		// sends the evaluation query for each atom
		ArrayList<EMIAtom> atomsArray = new ArrayList<EMIAtom>(Arrays.asList(atoms));
		try {
			atomManager.evaluate(atomsArray, params);
		} catch (AtomManagementException e) {
			throw new EMIException("Atom evaluation: " + e.getMessage());
		}
		
		// reads the evaluation results
		try {
			// Results are read from the connection only after every evaluation query has been
			// sent.
			return readEvaluationOfAtoms();
		} catch (IOException e) {
			throw new EMIException("Atom evaluation: " + e.getMessage());
		}		
	}
	
 	/**
  	 * Get a clean and simplified view of the model represented by the configuration.
  	 * The frame stacks and terms are destroyed and replaced by readable variable names and values.
  	 * @param configuration the (dirty) EMIConfiguration containing the frame stacks and terms in a byte array.
  	 * @return a clean and simplified string view of the model represented by the configuration.
  	 * @throws EMIException if an exception occurs during the translation building process
  	 */
	@Override
	public String getTranslation(EMIConfiguration configuration) throws EMIException {
		// Null input is rejected before the availability check, so it reports the null even when
		// no translator exists.
		if (configuration == null) {
			throw new EMIException("EMI synchronous standalone client get translation: configuration is null");
		}
		
		if (translator == null) {
			throw new EMIException("Translation: not available");
		}
		
		try {
			return translator.translate(configuration);
		} catch (TranslatorException e) {
			throw new EMIException("Translation: " + e.getMessage());
		}
	}

 	/**
  	 * Get a clean and simplified view of the model represented by the fireable transition (usually linked to the last configuration).
  	 * The instruction id is destroyed and replaced by a readable instruction name.
  	 * @param transition the fireable transition containing the instruction id and the program counter.
  	 * @return a clean and simplified string view of the model represented by the fireable transition.
  	 * @throws EMIException if an exception occurs during the translation building process
  	 */
	@Override
	public String getTranslation(EMIFireableTransition transition) throws EMIException {
		
		// Null input is checked first, as for configurations.
		if (transition == null) {
			throw new EMIException("EMI synchronous standalone client get translation: fireable transition is null");
		}
		
		if (translator == null) {
			throw new EMIException("Translation: not available");
		}
		
		try {
			return translator.translate(transition);
		} catch (TranslatorException e) {
			throw new EMIException("Translation: " + e.getMessage());
		}		
	}
}
