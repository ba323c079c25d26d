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
 * Represents the technical part of an EMI asynchronous client that communicates
 * with an EMI server connected with the appropriate TCP socket.
 * 
 * This class executes concurrently the receiver of messages from EMI server.
 * 
 * @see ICallBack
 * @see Dispatcher
 * @see AEMIClient
 */
public final class EMIAsynchronousClient extends AEMIClient {
	/**
	 * Represents a hand to notify asynchronous responses to EMI client.
	 * 
	 * @see EMIAsynchronousClient
	 */
	public interface ICallBack {
		
		/**
		 * Is called when the diff mode has been requested with
		 * <code>startDiffMode</code>
		 * 
		 * @param activateDiffMode if true the diff mode is activated else false
		 * @param configuration the received configuration
		 * @see startDiffMode
		 */
		void onStartDiffMode(Boolean activateDiffMode, EMIConfiguration configuration);
		
		/**
		 * Is called when a configuration has been received
		 * from <code>getConfiguration</code>
		 * @param configuration
		 * @see getConfiguration
		 */
		void onReceiveConfiguration(EMIConfiguration configuration);
		
		/**
		 * Is called when a fireable transitions list has been received
		 * from <code>getFireableTransitions</code>
		 * @param fireableTransitions
		 * @see getFireableTransitions
		 */
		void onReceiveFirableTransitions(ArrayList<EMIFireableTransition> fireableTransitions);
		
		/**
		 * Is called when an evaluation of an atoms array has been received
		 * from <code>evaluateAtoms</code>
		 * @param atomEvaluations
		 */
		void onReceiveEvaluateAtoms(int[] atomEvaluations);
		
		/**
		 * Is called when a translation of a configuration has been received
		 * from <code>getTranslation</code>
		 * @param translatedConfiguration
		 */
		void onReceiveTranslationOfConfiguration(String translatedConfiguration);
		
		/**
		 * Is called when a translation of a fireable transition has been received
		 * from <code>getTranslation</code>
		 * @param translatedFireableTransition
		 */
		void onReceiveTranslationOfFireableTransition(String translatedFireableTransition);
		
		/**
		 * Is called when the server returns an error message.
		 * @param msg
		 */
		void onError(String msg);
		
		/**
		 * Is called when the connection with the server has been broken.
		 * In this case, the client has been closed. 
		 * @param msg
		 */
		void onDisconnected(String msg);
	}
	
	///////////////////////
	//////// MEMBERS //////
	///////////////////////
	
	/* the reference to the callback */
	private ICallBack callback;
	
	/* the associated dispatcher thread */
	private Dispatcher dispatcher;
	
	/**
	 * Creates the client with the given parameters. The diff mode is disabled.
	 * 
	 * @param address the IP address, can be a textual representation of the
	 * address like "127.0.0.1" or a DNS name like "google.com".
	 * @param port the TCP port
	 * @param callback the reference to the callback for response notifications
	 * @throws EMIException if there is a connection error.
	 */
	public EMIAsynchronousClient(String address, int port, ICallBack callback) throws EMIException {
		// The connection is opened in the super constructor before the dispatcher starts, so the
		// thread always reads from a connected socket.
		super(address, port);
		this.callback = callback;
		// The callback is set before the thread starts, so the dispatcher never sees a null
		// callback.
		this.dispatcher = new Dispatcher(this);
		this.dispatcher.start();
		
	}
	
	/**
	 * Closes the connection and the dispatcher thread.
	 * 
	 * @throws IOException if there is a connection error.
	 */
	@Override
	public void close() throws IOException {
		try {
			// The dispatcher is flagged to stop before the socket closes. A read that is blocked
			// then fails with an IOException, and onDisconnected is still called.
			this.dispatcher.stopRunning();
			super.close();
		} catch(IOException e) {
			throw new IOException("EMI asynchronous client exception: " + e.getMessage());
		}		
	}
	
	/**
	 * Sends the appropriate request to the server to activate diff mode.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @throws EMIException if there is a connection error.
	 */
	public void startDiffMode() throws EMIException {
		// Only the request goes out here; the answer arrives as kind 2 on the dispatcher, which
		// then updates the diff state and calls onStartDiffMode.
		try {
			EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_ASK_DIFF_AVAILABLE));
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client start diff mode exception: " + e.getMessage());
		}		
	}
	
	/**
	 * Sends the appropriate request to the server to reset
	 * the current configuration.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @throws EMIException if there is a connection error.
	 */
	public void reset() throws EMIException {
		try {
			// The reset kind depends on local diff mode, so the server answers with a diff (kind
			// 4) or a full configuration (kind 3), and the dispatcher handles each one.
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_RESET_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_RESET));
			}			
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client reset exception: " + e.getMessage());
		}
	}
	
	/**
	 * Sends the appropriate request to the server to get the
	 * current configuration.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @throws EMIException if there is a connection error.
	 */
	public void getConfiguration() throws EMIException {
		try {
			// Kind 5 asks for a diff against the reference and kind 4 for the whole configuration,
			// chosen by the mode at the time the request is sent.
			if (isDiffMode()) {
				EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_GET_CONFIGURATION_DIFF));
			} else {
				EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_GET_CONFIGURATION));
			}			
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get configuration exception: " + e.getMessage());
		}		
	}
	
	/**
	 * Sends the appropriate request to the server to get the list
	 * of fireable transitions from the current configuration.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @throws EMIException if there is a connection error.
	 */
	public void getFireableTransitions() throws EMIException {
		try {
			EMIProtocol.writeHeader(getConnection(),
						new EMIProtocol.Header(EMIProtocol.REQ_GET_FIREABLE_TRANSITIONS));
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get fireable transition exception: " + e.getMessage());
		}
	}
	
	/**
	 * Sends the fireable transitions request with the given
	 * configuration.
	 * The received response contains all the information to
	 * rebuild the current configuration from the given configuration.
	 * The response is managed by the dispatcher thread.
	 * 
	 * If the diff mode is activated, sends the difference with
	 * the reference configuration.
	 * 
	 * @throws EMIException if there is a connection error or if the
	 * given configuration is null.
	 */
	public void getFireableTransitions(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI asynchronous client get fireable transitions stateless exception: configuration is null");
		}
		try {
			sendRequestGetFireableTransition(configuration);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get fireable transitions stateless exception: " + e.getMessage());
		}
	}
	
	/**
	 * Sends the fire transition message with the given
	 * transition and configuration.
	 * 
	 * If the diff mode is activated, sends the difference with
	 * the reference configuration.
	 * 
	 * @throws EMIException if there is a connection error or if the
	 * given transition or configuration is null.
	 */
	public void fireTransition(EMIFireableTransition transition, EMIConfiguration configuration) throws EMIException {
		if (transition == null) {
			throw new EMIException("EMI asynchronous client fire transition stateless exception: transition is null");
		}
		if (configuration == null) {
			throw new EMIException("EMI asynchronous client fire transition stateless exception: configuration is null");
		}
		try {
			// The stateless fire request may move the reference configuration in diff mode, even
			// though its answer comes back later on the dispatcher thread.
			sendRequestFireTransition(transition, configuration);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client fire transition stateless exception: " + e.getMessage());
		}
	}
	
	/**
	 * Sends the atoms evaluation request with the given
	 * atoms.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @param atoms the array of atoms to evaluate.
	 * @param params the read parameters sent by receive commands.
	 * @throws EMIException if there is a connection error or if the
	 * given atoms reference is null.
	 */
	public void evaluateAtoms(EMIAtom[] atoms, List<byte[]> params) throws EMIException {
		// The null params list is handed on as is; only the atoms array is checked here.
		if (atoms == null) {
			throw new EMIException("EMI asynchronous client evaluate atoms exception: atoms are null");
		}
		try {
			sendRequestEvaluateAtoms(atoms, params);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client evaluate atoms exception: " + e.getMessage());
		}
	}
	
	/**
	 * Requests the translation of a configuration.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @param configuration the configuration
	 * @throws EMIException if there is a connection error or if the
	 * given configuration is null.
	 */
	public void getTranslation(EMIConfiguration configuration) throws EMIException {
		if (configuration == null) {
			throw new EMIException("EMI asynchronous client get translation: configuration is null");
		}
		try {
			sendRequestTranslate(configuration);
		} catch (IOException e) {
			throw new EMIException("EMI asynchronous client get translation: " + e.getMessage());
		}	
	}
	
	/**
	 * Requests the translation of a fireable transition.
	 * The response is managed by the dispatcher thread.
	 * 
	 * @param fireableTransition the fireable transition
	 * @throws EMIException if there is a connection error or if the
	 * given fireable transition is null.
	 */
	public void getTranslation(EMIFireableTransition fireableTransition) throws EMIException {
		if (fireableTransition == null) {
			throw new EMIException("EMI asynchronous client get translation: fireable transition is null");
		}
		try {
			sendRequestTranslate(fireableTransition);
		} catch (IOException e) {
			throw new EMIException("EMI synchronous client get translation: " + e.getMessage());
		}	
	}
	
	/*
	 * Represents the dispatcher thread.
	 * This class is a routine at the reception of messages from server.
	 * 
	 * It is responsible of the protocol encoding and decoding.
	 * 
	 * Notify client of the reception of an error message.
	 */
	private static final class Dispatcher extends Thread {
		// to know if this thread must continue its execution
		private boolean isRunning;
		
		// to access to the socket and to callbacks
		private EMIAsynchronousClient client;
		
		// to create this object in the client
		// initialize isRunning to false as consequence of run
		private Dispatcher(EMIAsynchronousClient client){
			this.client = client;
			// isRunning starts false and is set true only when run begins; a stopRunning call made
			// before that would be overwritten.
			this.isRunning = false;
		}
		
		// the start method of thread
		@Override
		public void run() {
			// sign the entry in this routine
			isRunning = true;
			// Any IOException ends the loop for good, and that includes an unknown message kind
			// thrown by dispatch, since after it the stream position cannot be trusted.
			while(isRunning) {
				try {
					// read the next header
					EMIProtocol.Header header = EMIProtocol.readHeader(client.getConnection());
					// and dispatch the header to the correct management
					dispatch(header);
				} catch (IOException e) {
					// sign that the client is not usable anymore
					isRunning = false;
					// isRunning is already cleared before this call, so the callback is made once
					// and the loop does not read again.
					client.callback.onDisconnected("EMI asynchronous client dispatch stop: " + e.getMessage());
				}
			}
		}
		
		// method to notify this dispatcher to stop its execution
		private void stopRunning() {
			isRunning = false;
		}
		
		/*
		 * Executes the suitable routine for the header
		 */
		private void dispatch(EMIProtocol.Header header) throws IOException {
			// Each case reads exactly header.size bytes, so the next header starts at the right
			// place in the stream.
			switch(header.kind) {
			case EMIProtocol.RSP_ERROR:
				// error, with the message in its body, if any
				byte[] message = client.getConnection().read(header.size);
				client.callback.onError("error message received" + (message.length > 0 ? ": " + new String(message) : ""));
				break;
			case EMIProtocol.RSP_DIFF_AVAILABLE:
				// start diff mode: read the body of the message according header
				EMIConfiguration configuration = client.readResponseStartDiffMode(header);
				client.callback.onStartDiffMode(client.isDiffMode(), configuration);
				break;
			case EMIProtocol.RSP_CONFIGURATION:
				// send the get configuration
				client.callback.onReceiveConfiguration(EMIProtocolConfiguration.deserialize(client.getConnection().read(header.size)));
				break;
			case EMIProtocol.RSP_CONFIGURATION_DIFF:
				// send the get configuration diff
				client.callback.onReceiveConfiguration(client.readResponseGetConfigurationDiff(header));
				break;
			case EMIProtocol.RSP_FIREABLE_TRANSITIONS:
				// send user data to transitions
				ArrayList<EMIFireableTransition> fireableTransitions = new ArrayList<EMIFireableTransition>();
				EMIProtocolFireableTransition.deserialize(fireableTransitions, client.getConnection().read(header.size));
				client.callback.onReceiveFirableTransitions(fireableTransitions);
				break;
			case EMIProtocol.RSP_ATOMS_EVALUATION:
				// send decisions to xdsml tool
				client.callback.onReceiveEvaluateAtoms(EMIProtocolAtoms.deserializeEvaluationResults(client.getConnection().read(header.size)));
				break;
			case EMIProtocol.RSP_TRANSLATE_CONFIGURATION:
				// send translated configuration to client
				client.callback.onReceiveTranslationOfConfiguration(EMIProtocolTranslation.deserialize(client.getConnection().read(header.size)));
				break;
			case EMIProtocol.RSP_TRANSLATE_FIREABLE_TRANSITION:
				// send translation fireable transition to client
				client.callback.onReceiveTranslationOfFireableTransition(EMIProtocolTranslation.deserialize(client.getConnection().read(header.size)));
				break;		
			default:
				// An unknown kind has a body of unknown length, so reading stops instead of
				// skipping bytes.
				throw new IOException("the received message kind is not in the protocol");
			}
		}
	}
}
