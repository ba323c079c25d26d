package emi.xdsml.analysis.client;

import emi.xdsml.analysis.client.com.TCPClient;
import emi.xdsml.analysis.exception.EMIException;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.protocol.EMIProtocolAtoms;
import emi.xdsml.analysis.protocol.EMIProtocolConfiguration;
import emi.xdsml.analysis.protocol.EMIProtocolConfigurationDiff;
import emi.xdsml.analysis.protocol.EMIProtocolFireableTransition;

import java.io.IOException;
import java.util.List;

/**
 * Represents the technical part of an EMI client that communicates with
 * an EMI server connected with the appropriate TCP socket.
 * Implements the management of the protocol.
 * 
 * @see TCPClient
 */
public abstract class AEMIClient extends TCPClient {
	/*
	 * Is true when the diff mode is activated.
	 */
	private Boolean diffMode;
	
	/*
	 * Allows to store temporarily the reference configuration
	 * when the diff mode is activated.
	 */
	private EMIConfiguration referenceConfiguration;
	
	/**
	 * Creates the client with the given parameters. The diff mode is disabled.
	 * 
	 * @param address the IP address, can be a textual representation of the
	 * address like "127.0.0.1" or a DNS name like "google.com".
	 * @param port the TCP port
	 * @throws EMIException if there is a connection error.
	 */
	protected AEMIClient(String address, int port) throws EMIException {
		// Diff mode stays off until a START_DIFF_MODE response with a non-empty body turns it on,
		// so the first configuration requests send whole configurations.
		diffMode = false;
		try {
			// A connection failure comes back as an EMIException that keeps only the message of
			// the IOException, so the client is never built half connected.
			this.connect(address, port);
		} catch (IOException e) {
			throw new EMIException("EMI client exception: " + e.getMessage());
		}
	}
	
	/**
	 * Indicates whether the diff mode has been activated by the server.
	 * 
	 * @return true iff the diff mode is activated.
	 */
	public Boolean isDiffMode() {
		return diffMode;
	}
	
	/*
	 * Stops the local diff mode.
	 */
	public void stopDiffMode() {
		diffMode = false;
		referenceConfiguration = null;
	}
	
	/**
	 * Sends the appropriate request to the server to update
	 * the configuration.
	 * 
	 * If the diff mode is activated, sends the difference between
	 * the reference configuration and the given configuration,
	 * and the configuration becomes the reference configuration.
	 * 
	 * Else, sends the given configuration.
	 * 
	 * @param configuration the configuration to send
	 * @throws EMIException if there is a connection error or if the
	 * given configuration is null.
	 */
	public void setConfiguration(EMIConfiguration configuration) throws EMIException {
		// The null check comes before any bytes are written, so a rejected call leaves the stream
		// untouched and the next header stays aligned.
		if (configuration == null) {
			throw new EMIException("EMI client set configuration exception: configuration is null");
		}
		try {
			// In diff mode the server receives only the changes against the last configuration
			// both sides agreed on, under kind 7 instead of kind 6.
			if (isDiffMode()) {
				byte[] data = EMIProtocolConfigurationDiff.createConfigurationDiff(configuration, referenceConfiguration);
				EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_SET_CONFIGURATION_DIFF,
								data.length));
				getConnection().write(data);		
				// The reference moves to a copy of the sent configuration only after the write
				// succeeds; if it were moved before the write and the write failed, the next diff
				// would be computed against a state the server never got. A copy, since the caller
				// may change its configuration and send it again.
				referenceConfiguration = configuration.createCopy();
			} else {
				EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_SET_CONFIGURATION,
								configuration.getSize()));
				// In plain mode the header size comes from configuration.getSize(), so it has to
				// match the length of the serialized bytes or the server reads past or short of
				// this message.
				getConnection().write(EMIProtocolConfiguration.serialize(configuration));
			}
		} catch (IOException e) {
			throw new EMIException("EMI client set configuration exception: " + e.getMessage());
		}		
	}
	
	/**
	 * Sends the given fireable transition to the server.
	 * 
	 * @param transition the fireable transition to send
	 * @throws EMIException if there is a connection error or if the
	 * given transition is null.
	 */
	public void fireTransition(EMIFireableTransition transition) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI client fire transition exception: transition is null");
		}
		try {
			EMIProtocol.writeHeader(getConnection(),
					new EMIProtocol.Header(EMIProtocol.REQ_FIRE_TRANSITION,
							EMIProtocolFireableTransition.getSize(transition)));
			getConnection().write(EMIProtocolFireableTransition.serialize(transition));
		} catch (IOException e) {
			throw new EMIException("EMI client fire transition exception: " + e.getMessage());
		}		
	}
	
	// protocol utils from received requests
	
	/*
	 * Sends the necessary data to the server and head a message of kind
	 * GET_FIREABLE_TRANSITIONS_STATELESS.
	 * 
	 * Updates the reference configuration if the diff mode is activated.
	 */
	protected void sendRequestGetFireableTransition(EMIConfiguration configuration) throws IOException {
		// compute and send header and data
		if (isDiffMode()) {
			// Kind 11 carries a diff and kind 10 a whole configuration; either way the header size
			// has to equal the body length written after it.
			byte[] data = EMIProtocolConfigurationDiff.createConfigurationDiff(configuration, referenceConfiguration);
			EMIProtocol.writeHeader(getConnection(),
					new EMIProtocol.Header(EMIProtocol.REQ_SET_C_GET_FT_DIFF,
							data.length));
			getConnection().write(data);	
			// After a diff is sent, both sides treat the sent configuration as the new base for
			// the next diff.
			referenceConfiguration = configuration.createCopy();
		} else {
			EMIProtocol.writeHeader(getConnection(),
					new EMIProtocol.Header(EMIProtocol.REQ_SET_C_GET_FT,
							configuration.getSize()));
			getConnection().write(EMIProtocolConfiguration.serialize(configuration));
		}
	}
	
	/*
	 * Sends the necessary data to the server and head a message of kind
	 * FIRE_TRANSITION_STATELESS.
	 * 
	 * Updates the reference configuration if the diff mode is activated.
	 */
	protected void sendRequestFireTransition(EMIFireableTransition transition, EMIConfiguration configuration)  throws IOException {
		if (isDiffMode()) {
			// The body is a 4-byte length, then the configuration part, then the transition, so
			// the header size is 4 plus both parts. For example, a 30-byte diff and a 12-byte
			// transition give 46.
			byte[] data = EMIProtocolConfigurationDiff.createConfigurationDiff(configuration, referenceConfiguration);
			EMIProtocol.writeHeader(getConnection(),
					new EMIProtocol.Header(EMIProtocol.REQ_SET_C_FIRE_T_GET_C_DIFF,
							EMIProtocolConfiguration.SIZEOF_CONFIGURATION_LENGTH + data.length + EMIProtocolFireableTransition.getSize(transition)));
			// The length prefix lets the server tell where the configuration part ends and the
			// transition begins.
			getConnection().write(EMIProtocolConfiguration.serializeLength(data.length));
			getConnection().write(data);
			getConnection().write(EMIProtocolFireableTransition.serialize(transition));
			referenceConfiguration = configuration.createCopy();
		} else {
			EMIProtocol.writeHeader(getConnection(),
					new EMIProtocol.Header(EMIProtocol.REQ_SET_C_FIRE_T_GET_C,
							EMIProtocolConfiguration.SIZEOF_CONFIGURATION_LENGTH + configuration.getSize() + EMIProtocolFireableTransition.getSize(transition)));
			getConnection().write(EMIProtocolConfiguration.serializeLength(configuration.getSize()));
			getConnection().write(EMIProtocolConfiguration.serialize(configuration));
			getConnection().write(EMIProtocolFireableTransition.serialize(transition));			
		}		
	}
	
	/*
	 * Sends the necessary data to the server and head a message of kind
	 * EVALUATE_ATOMS.
	 */
	protected void sendRequestEvaluateAtoms(EMIAtom[] atoms, List<byte[]> params) throws IOException {
		// The 4 bytes at the start and the 21 bytes added for each atom plus its length() have to
		// match what EMIProtocolAtoms.serialize writes, since the same size is sent in the header
		// and passed to serialize.
		int size = EMIProtocolAtoms.SIZEOF_ATOMS_NUMBERS;
		for (int i = 0; i < atoms.length; i++) {
			size = size + 21 + atoms[i].length();
		}
		size = size + EMIProtocolAtoms.computeParametersSerializedSize(params);
		EMIProtocol.writeHeader(getConnection(),
				new EMIProtocol.Header(EMIProtocol.REQ_EVALUATE_ATOMS,
						size));
		getConnection().write(EMIProtocolAtoms.serialize(atoms, params, size));
	}
	
	/*
	 * Sends the necessary data to the server and head a message of kind
	 * GET_TRANSLATION_OF_CONFIGURATION.
	 */
	protected void sendRequestTranslate(EMIConfiguration configuration) throws IOException {
		EMIProtocol.writeHeader(getConnection(),
				new EMIProtocol.Header(EMIProtocol.REQ_TRANSLATE_CONFIGURATION,
						configuration.getSize()));
		getConnection().write(EMIProtocolConfiguration.serialize(configuration));
	}
	
	/*
	 * Sends the necessary data to the server and head a message of kind
	 * GET_TRANSLATION_OF_FIREABLE_TRANSITION.
	 */
	protected void sendRequestTranslate(EMIFireableTransition transition) throws IOException {
		EMIProtocol.writeHeader(getConnection(),
				new EMIProtocol.Header(EMIProtocol.REQ_TRANSLATE_FIREABLE_TRANSITION,
						EMIProtocolFireableTransition.getSize(transition)));
		getConnection().write(EMIProtocolFireableTransition.serialize(transition));
	}
	
	//protocol utils from received responses
	
	/*
	 * Reads data from the server according the given header
	 * of kind START_DIFF_MODE and decodes them to reach a
	 * configuration.
	 * 
	 * If success, updates the reference configuration. 
	 */
	protected EMIConfiguration readResponseStartDiffMode(EMIProtocol.Header header) throws IOException {
		EMIConfiguration configuration;
		// An empty body means the server refused diff mode; local state is then cleared so later
		// requests go back to sending whole configurations.
		if (header.size > 0) {
			// read configuration
			byte[] data = getConnection().read(header.size);
			configuration = EMIProtocolConfiguration.deserialize(data);
			// create reference configuration
			referenceConfiguration = configuration.createCopy();
			diffMode = true;
		} else {
			// the diff mode cannot be activated
			diffMode = false;
			referenceConfiguration = null;
			configuration = null;
		}
		return configuration;
	}
	
	/*
	 * Reads data from the server according the given header
	 * of kind GET_CONFIGURATION_DIFF and decode them to reach
	 * a configuration from the local reference configuration.
	 * 
	 * If success, updates the reference configuration.
	 */
	protected EMIConfiguration readResponseGetConfigurationDiff(EMIProtocol.Header header) throws IOException {
		// read and compute configuration
		byte[] data = getConnection().read(header.size);
		// The received diff is applied to the current reference, so this is only meaningful while
		// diff mode is on and the reference is not null.
		EMIConfiguration configuration = EMIProtocolConfigurationDiff.createConfiguration(data, referenceConfiguration);
		
		// create reference configuration
		referenceConfiguration = configuration.createCopy();
		return configuration;
	}
}
