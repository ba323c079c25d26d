package emi.xdsml.analysis.server;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.protocol.EMIProtocolFireableTransition;
import emi.xdsml.analysis.protocol.EMIProtocolTranslation;
import emi.xdsml.analysis.server.log.Log;
import emi.xdsml.analysis.server.translator.Translator;
import emi.xdsml.analysis.server.translator.TranslatorException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The service which permit to translate a fireable transition into a model usable by other analysis features 
 */
public class ServiceTranslateFireableTransition extends EMIServer.AService {

	/**
	 * @see Translator
	 */
	private Translator translator;
	
	/**
	 * Constructor of the service
	 * @param translator the configuration/fireable transitions utility tool
	 * @param log the log flag which permit to print services request
	 */
	public ServiceTranslateFireableTransition(Translator translator, boolean log) {
		super(log);
		this.translator = translator;
		if (this.translator != null) Log.i("Service: translation of fireable transitions"); 
	}

	@Override
	public void execute(EMIProtocol.Header header, IConnection clientConnection) throws IOException {
		// deserialize data
		ArrayList<EMIFireableTransition> fireableTransitions = new ArrayList<>();
		// Exactly one transition is expected in the payload; the get below throws if none was
		// decoded.
		EMIProtocolFireableTransition.deserializeOne(fireableTransitions, clientConnection.read(header.size));
		// An empty payload raises IndexOutOfBoundsException, which is not an IOException and so is
		// not caught by dispatch.
		EMIFireableTransition transition = fireableTransitions.get(0);

		try {
			if (translator == null) {
				throw new TranslatorException("not available");
			} else {
				if (log || translator.hasLog()) Log.d("Service: translate fireable transition (" + transition.toString() +")");
				String translation = translator.translate(transition);
				// Mirrors the configuration service with kind 102; the size is taken from the
				// string length before serialization.
				EMIProtocol.writeHeader(clientConnection, new EMIProtocol.Header(EMIProtocol.RSP_TRANSLATE_FIREABLE_TRANSITION, translation.length()));
				clientConnection.write(EMIProtocolTranslation.serialize(translation));
			}
		} catch (TranslatorException e) {
			// when a problem occur to translate a fireable transition, send the error message to the client
			Log.e("Translation service: " + e.getMessage());
			// Errors are signalled only by a header of kind 1, keeping the stream in step because
			// no body follows.
			EMIProtocol.writeHeader(clientConnection, new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
		}
	}

}
