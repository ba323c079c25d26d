package emi.xdsml.analysis.client;

import emi.xdsml.analysis.exception.EMIException;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.protocol.EMIProtocolAtoms;
import emi.xdsml.analysis.protocol.EMIProtocolConfiguration;
import emi.xdsml.analysis.protocol.EMIProtocolFireableTransition;
import emi.xdsml.analysis.protocol.EMIProtocolTranslation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the technical part of an EMI synchronous client that communicates
 * with an EMI server connected with the appropriate TCP socket.
 * 
 * @see AEMIClient
 */
public class EMISynchronousClient extends AEMIClient {

	/**
	 * Creates the client with the given parameters. The diff mode is disabled.
	 * 
	 * @param address
	 *            the IP address, can be a textual representation of the address
	 *            like "127.0.0.1" or a DNS name like "google.com".
	 * @param port
	 *            the TCP port
	 * @throws EMIException
	 *             if there is a connection error.
	 */
	public EMISynchronousClient(String address, int port) throws EMIException {
		// Unlike the asynchronous client there is no reader thread, so each request below writes
		// and then blocks on its own response right away.
		super(address, port);
	}

	/**
	 * Closes the connection.
	 * 
	 * @throws IOException
	 *             if there is a connection error.
	 */
	@Override
	public void close() throws IOException {
		try {
			super.close();
		} catch (IOException e) {
			throw new IOException("EMI synchronous client exception: " + e.getMessage());
		}
	}

	/**
	 * Sends the appropriate request to the server to activate diff mode.
	 * 
	 * @return the reference configuration.
	 * @throws EMIException
	 *             if there is a connection error or if the abstract syntax tree
	 *             of the current session contains a node type that is not in
	 *             the language.
	 */
	public EMIConfiguration startDiffMode() throws EMIException {
		try {
			// send the header to the server
			EMIProtocol.writeHeader(getConnection(), new EMIProtocol.Header(EMIProtocol.REQ_ASK_DIFF_AVAILABLE));

			// then read the response from server
			EMIProtocol.Header header = EMIProtocol.readHeader(getConnection());

			// A kind 2 header with an empty body is not an error; it returns null and leaves diff
			// mode off.
			if (header.kind == EMIProtocol.RSP_DIFF_AVAILABLE) {
				// body contains the full configuration or the data is empty
				return readResponseStartDiffMode(header);
			} else {
				// Only the body of an error reply is read; that of any other unexpected header
				// remains in the stream.
				throw createException(header);
			}

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client start diff mode exception: " + e.getMessage());
		}
	}

	/**
	 * Sends the appropriate request to the server to reset the current
	 * configuration.
	 * 
	 * @throws EMIException
	 *             if there is a connection error or if the abstract syntax tree
	 *             of the current session contains a node type that is not in
	 *             the language.
	 */
	public EMIConfiguration reset() throws EMIException {
		try {
			// send the header
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(), new EMIProtocol.Header(EMIProtocol.REQ_RESET_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(), new EMIProtocol.Header(EMIProtocol.REQ_RESET));
			}

			// The answer is read with the same rules as getConfiguration, so in diff mode the
			// reference moves to the reset configuration.
			return readConfiguration();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client reset exception: " + e.getMessage());
		}
	}

	/**
	 * Sends the appropriate request to the server to get the current
	 * configuration.
	 * 
	 * @return the current configuration
	 * @throws EMIException
	 *             if there is a connection error or if the abstract syntax tree
	 *             of the current session contains a node type that is not in
	 *             the language.
	 */
	public EMIConfiguration getConfiguration() throws EMIException {
		try {
			// send the header
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(), new EMIProtocol.Header(EMIProtocol.REQ_GET_CONFIGURATION_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(), new EMIProtocol.Header(EMIProtocol.REQ_GET_CONFIGURATION));
			}

			// This uses the same mode-dependent read as reset and fireTransition, so all three
			// keep the diff reference in step.
			return readConfiguration();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get configuration exception: " + e.getMessage());
		}
	}

	/*
	 * Read and decode data to reach the configuration according the header.
	 */
	private EMIConfiguration readConfiguration() throws IOException {
		// then read the response from server
		EMIProtocol.Header header = EMIProtocol.readHeader(getConnection());

		EMIConfiguration configuration;
		// The expected kind depends on the mode at the time of reading. A call that changes diff
		// mode between the request and this read would cause a valid answer to be rejected.
		if (isDiffMode()) {
			// In diff mode only kind 4 is accepted; a full configuration (kind 3) is treated as an
			// error here.
			if (header.kind == EMIProtocol.RSP_CONFIGURATION_DIFF) {
				// body contains the difference with the reference configuration
				configuration = readResponseGetConfigurationDiff(header);
			} else {
				throw createException(header);
			}
		} else {
			if (header.kind == EMIProtocol.RSP_CONFIGURATION) {
				// body contains the full configuration
				byte[] data = getConnection().read(header.size);
				configuration = EMIProtocolConfiguration.deserialize(data);
			} else {
				throw createException(header);
			}
		}

		return configuration;
	}

	/**
	 * Sends the request of fireable transitions from the current configuration.
	 * 
	 * @return the list of fireable transitions from the reference configuration
	 *         to current configuration.
	 * @throws EMIException
	 *             if there is a connection error or if the abstract syntax tree
	 *             of the current session contains a node type that is not in
	 *             the language.
	 */
	public ArrayList<EMIFireableTransition> getFireableTransitions() throws EMIException {
		try {
			// send the header
			EMIProtocol.writeHeader(getConnection(), new EMIProtocol.Header(EMIProtocol.REQ_GET_FIREABLE_TRANSITIONS));

			return readFireableTransitions();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get fireable transition exception: " + e.getMessage());
		}
	}

	/**
	 * Sends the fireable transition request with the given configuration. The
	 * received response contains all the information to rebuild the current
	 * configuration from the given configuration.
	 * 
	 * @param configuration
	 *            the given configuration to read from the current one.
	 * @return the list of fireable transitions from the given configuration to
	 *         the current one.
	 * @throws EMIException
	 *             if there is a connection error or if the given configuration
	 *             is null or if the abstract syntax tree of the current session
	 *             contains a node type that is not in the language.
	 */
	public ArrayList<EMIFireableTransition> getFireableTransitions(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI synchronous client get fireable transitions stateless exception: configuration is null");
		}
		try {
			sendRequestGetFireableTransition(configuration);

			return readFireableTransitions();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get fireable transitions stateless exception: " + e.getMessage());
		}
	}

	/*
	 * Reads and decodes data according to the header to obtain the list of
	 * fireable transitions.
	 */
	private ArrayList<EMIFireableTransition> readFireableTransitions() throws IOException {
		ArrayList<EMIFireableTransition> fireableTransitions = new ArrayList<EMIFireableTransition>();
		// read response
		EMIProtocol.Header header = EMIProtocol.readHeader(getConnection());
		// Only kind 5 is accepted; an error from the server (kind 1) becomes an IOException with
		// its own message.
		if (header.kind == EMIProtocol.RSP_FIREABLE_TRANSITIONS) {
			// send user data to transitions and build firables from server and
			// simulation
			EMIProtocolFireableTransition.deserialize(fireableTransitions, getConnection().read(header.size));
		} else {
			throw createException(header);
		}
		return fireableTransitions;
	}

	/**
	 * Sends the fire transition request with the given transition and
	 * configuration. The received response contains all the information to
	 * rebuild the current configuration from the given configuration.
	 * 
	 * @param transition
	 *            the given fireable transition to read.
	 * @param configuration
	 *            the given configuration to read.
	 * 
	 * @return the configuration resulting of the firing of the given transition
	 *         on the given configuration.
	 * 
	 * @throws EMIException
	 *             if there is a connection error or if the given transition or
	 *             configuration is null or if the abstract syntax tree of the
	 *             current session contains a node type that is not in the
	 *             language.
	 */
	public EMIConfiguration fireTransition(EMIFireableTransition transition, EMIConfiguration configuration) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI synchronous client fire transition stateless exception: transition is null");
		}
		if (configuration == null) {
			throw new EMIException("EMI synchronous client fire transition stateless exception: configuration is null");
		}
		try {
			// The request may move the reference in diff mode before the answer is read, so if the
			// read fails the reference has already moved.
			sendRequestFireTransition(transition, configuration);

			// The resulting configuration comes back in the same form as getConfiguration, as a
			// diff or as a full configuration depending on the mode.
			return readConfiguration();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client fire transition stateless exception: " + e.getMessage());
		}
	}

	/**
	 * Sends the atoms evaluation request with the given atoms. The received
	 * response contains the evaluation of the given atoms.
	 * 
	 * @param atoms
	 *            the array of atoms to evaluate.
	 * @param params
	 *            the read parameters sent by receive commands.
	 * 
	 * @throws EMIException
	 *             if there is a connection error or if the given atoms
	 *             reference is null or if the abstract syntax tree of the
	 *             current session contains a node type that is not in the
	 *             language.
	 */
	public int[] evaluateAtoms(EMIAtom[] atoms, List<byte[]> params) throws EMIException {
		if (atoms == null) {
			throw new EMIException("EMI synchronous client evaluate atoms exception: atoms are null");
		}
		try {
			sendRequestEvaluateAtoms(atoms, params);

			// The reply is read straight after the request. That is safe because this client is
			// the only reader of the connection.
			return readEvaluationOfAtoms();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client evaluate atoms exception: " + e.getMessage());
		}
	}

	/*
	 * Reads and decodes data according to the header to obtain the atoms
	 * evaluation.
	 */
	protected int[] readEvaluationOfAtoms() throws IOException {
		// read response
		EMIProtocol.Header header = EMIProtocol.readHeader(getConnection());
		// The body of kind 6 holds the evaluation results, decoded into one int array.
		if (header.kind == EMIProtocol.RSP_ATOMS_EVALUATION) {
			// send decisions to xdsml tool
			return EMIProtocolAtoms.deserializeEvaluationResults(getConnection().read(header.size));
		} else {
			throw createException(header);
		}
	}

	/**
	 * Requests the translation of a configuration.
	 * 
	 * @param configuration
	 *            the configuration
	 * @throws EMIException
	 *             if there is a connection error or if the given configuration
	 *             is null or if the abstract syntax tree of the current session
	 *             contains a node type that is not in the language or if the
	 *             execution is not successed.
	 */
	public String getTranslation(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI synchronous client get translation: configuration is null");
		}
		try {
			sendRequestTranslate(configuration);

			return readTranslationOfConfiguration();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get translation: " + e.getMessage());
		}
	}

	/*
	 * Reads and decodes data according to the header to obtain the
	 * configuration translation.
	 */
	private String readTranslationOfConfiguration() throws IOException {
		// read response
		EMIProtocol.Header header = EMIProtocol.readHeader(getConnection());
		// Translations come back as a string only for kind 101; kind 102 is for transitions and is
		// rejected here.
		if (header.kind == EMIProtocol.RSP_TRANSLATE_CONFIGURATION) {
			// send translation of configuration obtained from the server
			return EMIProtocolTranslation.deserialize(getConnection().read(header.size));
		} else {
			throw createException(header);
		}
	}

	/**
	 * Requests the translation of a fireable transition.
	 * 
	 * @param fireableTransition
	 *            the fireable transition
	 * @throws EMIException
	 *             if there is a connection error or if the given fireable
	 *             transition is null or if the abstract syntax tree of the
	 *             current session contains a node type that is not in the
	 *             language or if the execution is not successed.
	 */
	public String getTranslation(EMIFireableTransition fireableTransition) throws EMIException {
		if (fireableTransition == null) {
			throw new EMIException("EMI synchronous client get translation: fireable transition is null");
		}
		try {
			sendRequestTranslate(fireableTransition);

			return readTranslationOfFireableTransition();

		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get translation: " + e.getMessage());
		}
	}

	/*
	 * Reads and decodes data according to the header to obtain the fireable
	 * transition translation.
	 */
	private String readTranslationOfFireableTransition() throws IOException {
		// read response
		EMIProtocol.Header header = EMIProtocol.readHeader(getConnection());
		if (header.kind == EMIProtocol.RSP_TRANSLATE_FIREABLE_TRANSITION) {
			// send translation of fireable transition obtained from the server
			return EMIProtocolTranslation.deserialize(getConnection().read(header.size));
		} else {
			throw createException(header);
		}
	}

	/*
	 * Creates an exception corresponding to the error message sent from the
	 * server
	 */
	protected IOException createException(EMIProtocol.Header header) throws IOException {
		// Kind 1 is the server's error message, whose body is read so the next header stays
		// aligned; any other kind is reported with its number so an out-of-order reply can be
		// traced.
		switch (header.kind) {
		case EMIProtocol.RSP_ERROR:
			byte[] message = getConnection().read(header.size);
			return new IOException("error message received" + (message.length > 0 ? ": " + new String(message) : ""));
		default:
			return new IOException("response " + header.kind + " is not expected");
		}
	}
}
