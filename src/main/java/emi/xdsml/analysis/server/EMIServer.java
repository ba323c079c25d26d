package emi.xdsml.analysis.server;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.server.atom.AtomManager;
import emi.xdsml.analysis.server.com.Forwarder;
import emi.xdsml.analysis.server.com.TCPServer;
import emi.xdsml.analysis.server.interpreter.ProxyInterpreter;
import emi.xdsml.analysis.server.log.Log;
import emi.xdsml.analysis.server.translator.Translator;

import java.io.IOException;
import java.util.HashMap;

/**
 * EMI Server class. This class is automatically instancied by the main to run
 * an instance of EMI server.
 * <p>
 * The EMIServer use predefined services to answer user requests.<br/>
 * Each available service information is stored into the services map. This
 * information define the implementing class of each service (see services field
 * for more details).<br/>
 * This class implements the algorithm which listen the user request and
 * dispatch it on the right service.
 * <p>
 * For every unknown requests, the EMIServer forward this request to the linked
 * interpreter. It also forwards data between the client and the interpreter.
 * 
 */
public class EMIServer extends TCPServer {

	/**
	 * The log flag of services
	 */
	private boolean logServices;

	/**
	 * @return the log flag of services
	 */
	public boolean hasLogServices() {
		return logServices;
	}

	/**
	 * The associated interpreter
	 */
	private ProxyInterpreter interpreter;

	/**
	 * A service is an abstract request which the server accept.
	 * <p>
	 * The EMI Server use three services:
	 * <ul>
	 * <li>The first one is used to delegate operations on atoms to an interpreter (evaluation, ...).</li>
	 * <li>The second one is used to translate a configuration into a model usable by other analysis features.</li>
	 * <li>The last one is used to translate a fireable transition into a model usable by other analysis features.</li>
	 * </ul>
	 */
	public abstract static class AService {

		/**
		 * A log flag used to log services execution requests (useful for services debug)
		 */
		protected boolean log;
		
		/**
		 * Service constructor
		 * @param log the log flag which print on standard output every call of the service
		 */
		public AService(boolean log) {
			this.log = log;
		}
		
		/**
		 * Service type and implementation
		 * @param header the service header
		 * @param clientConnection the client connection
		 * @throws IOException when a I/O connection error occurs
		 */
		public abstract void execute(EMIProtocol.Header header, IConnection clientConnection) throws IOException;
	}

	/**
	 * The services of the server, indexed by the kind of request they answer
	 */
	private final HashMap<Byte, AService> services = new HashMap<>();
	
	/**
	 * The service object which give the ability to evaluate atoms
	 */
	private ServiceEvaluateAtoms serviceEvaluateAtoms;
	
	/**
	 * The service object which give the ability to translate a configuration into other analysis tool format
	 */
	private ServiceTranslateConfiguration serviceTranslateConfiguration;
	
	/**
	 * The service object which give the ability to translate a fireable transition into other analysis tool format
	 */
	private ServiceTranslateFireableTransition serviceTranslateFireableTransition;
	
	/**
	 * All information used by these services are passed as parameters
	 * @param port the port to use
	 * @param interpreter the interpreter
	 * @param atomManager the atom manager which provides the interpreter
	 * @param translator the configuration/fireable transitions utility tool
	 * @param logServices the log flag which permit to print services request
	 */
	public EMIServer(int port, ProxyInterpreter interpreter, AtomManager atomManager, Translator translator, boolean logServices) {
		// Binds only the configured port here; the socket is opened later by open(), so
		// constructing the server does not accept clients yet.
		super(port);
		
		this.logServices = logServices;
		
		this.interpreter = interpreter;
		// Registering with the interpreter lets it call onInterpreterDisconnect on this server
		// when its link drops.
		this.interpreter.recordServer(this);

		// Services are built even when atomManager or translator is null, so their kinds stay
		// claimed and answer with an error header instead of being forwarded to the interpreter.
		serviceEvaluateAtoms = new ServiceEvaluateAtoms(atomManager, this.logServices);
		// Kind 15 is handled locally; any kind absent from this map goes to the interpreter
		// unchanged, so adding a kind here stops forwarding it.
		services.put(EMIProtocol.REQ_EVALUATE_ATOMS, serviceEvaluateAtoms);
		
		serviceTranslateConfiguration = new ServiceTranslateConfiguration(translator, this.logServices);
		services.put(EMIProtocol.REQ_TRANSLATE_CONFIGURATION, serviceTranslateConfiguration);
		
		serviceTranslateFireableTransition = new ServiceTranslateFireableTransition(translator, this.logServices);
		services.put(EMIProtocol.REQ_TRANSLATE_FIREABLE_TRANSITION, serviceTranslateFireableTransition);
	}

	/**
	 * The main job of the server: accept a client and dispatch its requests.
	 * @return true when the server must be stopped (stop or error), otherwise false
	 * @throws IOException when a I/O connection error occurs
	 */
	public boolean run() throws IOException {
		// Only one client is served per call; the next client is accepted only after this one
		// disconnects.
		accept();
		Log.i("EMI Server accept the client");
		dispatch();
		Log.i("EMI Server lost the client");
		// Always true, so main's loop runs the server once and stops after the first client
		// leaves.
		return true;
	}

	/**
	 * Accept for new client connection.
	 * @throws IOException when a I/O connection error occurs
	 */
	@Override
	protected void accept() throws IOException {
		try {
			super.accept();
		} catch (IOException e) {
			// The original message is kept in the text, but the cause exception itself is not
			// chained.
			throw new IOException("Server exception: can't accept a client (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * Dispatch data received to the right destination: service, interpreter or client.
	 */
	public void dispatch() {
		// Any IOException, from reading the header, from a service or from forwarding, ends the
		// loop; there is no per-request recovery.
		boolean connected = true;
		while (connected) {
			try {
				// read the datagram header
				EMIProtocol.Header header = EMIProtocol.readHeader(getClientConnection());

				// get the service which manage the given datagram
				AService service = services.get(header.kind);

				// call the service when it exists
				if (service != null)  {
					service.execute(header, getClientConnection());
				// otherwise forward the datagram to the interpreter as well as
				// the associated data
				} else { 
					if (logServices) Log.d("EMI Client forwarding: kind = " + header.kind + ", size = " + header.size);
					// The header is passed along so the forwarder can carry header.size bytes of
					// payload to the interpreter; a wrong size would desynchronize both streams.
					Forwarder.forward(getClientConnection(), interpreter.getConnection(), header);
				}
			} catch (IOException e) {
				connected = false;
				Log.i("EMI Server dispatch stop: " + e.getMessage());
			}
		}
	}

	/**
	 * Warn the EMI Client that the interpreter disconnected.
	 */
	public void onInterpreterDisconnect() {
		try {
			// No client may be connected yet, in which case only the close below runs.
			if (getClientConnection() != null) {
				// Kind 1 is the same error header that services send on failure, so the client
				// sees the interpreter loss as an error reply.
				EMIProtocol.writeHeader(getClientConnection(), new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
			}
		} catch (IOException e) {
			Log.e("EMI Server exception: can't send error message to analysis client.");
		} finally {
			// Runs even if the warning could not be written, so a lost interpreter always shuts
			// this server down.
			close();
		}
	}
	
	@Override
	public void close() {
		Log.i("EMI Server close connection");
		// Unregistered first so the interpreter no longer notifies a server that is closing.
		interpreter.removeServer(this);
		try {
			super.close();
		} catch (IOException e) {
			Log.e("EMI Server exception: " + e.getMessage());
		}
	}

}
