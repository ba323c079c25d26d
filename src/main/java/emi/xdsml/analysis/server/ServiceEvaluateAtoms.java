package emi.xdsml.analysis.server;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.model.EMIAtom;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.protocol.EMIProtocolAtoms;
import emi.xdsml.analysis.server.atom.AtomManagementException;
import emi.xdsml.analysis.server.atom.AtomManager;
import emi.xdsml.analysis.server.atom.AtomsAndParams;
import emi.xdsml.analysis.server.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service which permit to evaluate atoms
 */
public class ServiceEvaluateAtoms extends EMIServer.AService {

	/**
	 * @see AtomManager
	 */
	private AtomManager atomManager;
	
	/**
	 * Constructor of the service
	 * @param atomManager the atom manager which provides the interpreter
	 * @param log the log flag which permit to print services request
	 */
	public ServiceEvaluateAtoms(AtomManager atomManager, boolean log) {
		// The atom manager may be null when atom evaluation is off; the service then still
		// consumes requests and replies with an error.
		super(log);
		this.atomManager = atomManager;
		if (this.atomManager != null) Log.i("Service: evaluation of atoms"); 
	}

	@Override
	public void execute(EMIProtocol.Header header, IConnection clientConnection) throws IOException {
		// deserialize data
		AtomsAndParams deserialized = EMIProtocolAtoms.deserialize(clientConnection.read(header.size));
		ArrayList<EMIAtom> atoms = deserialized.getAtoms();
		List<byte[]> params = deserialized.getParams();
		
		try {
			if (atomManager == null)
				throw new AtomManagementException("not available");
			else {
				if (log || atomManager.hasLog()) Log.d("Service: evaluate " + atoms.size() + " atom" + (atoms.size() > 1 ? "s" : ""));
				// No success reply is written here; any answer to the client comes from the atom
				// manager.
				atomManager.evaluate(atoms, params);
			}
		} catch (AtomManagementException e) {
			// when a problem occur to evaluate atoms, send the error message to the client
			Log.e("Atom evaluation service: " + e.getMessage());
			// Only the header of kind 1 is sent, with no message body; I/O errors still go up to
			// dispatch and end the session.
			EMIProtocol.writeHeader(clientConnection, new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
		}
	}

}
