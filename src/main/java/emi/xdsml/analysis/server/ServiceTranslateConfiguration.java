package emi.xdsml.analysis.server;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.protocol.EMIProtocolConfiguration;
import emi.xdsml.analysis.protocol.EMIProtocolTranslation;
import emi.xdsml.analysis.server.log.Log;
import emi.xdsml.analysis.server.translator.Translator;
import emi.xdsml.analysis.server.translator.TranslatorException;

import java.io.IOException;

/**
 * The service which permit to translate a configuration into a model usable by other analysis features 
 */
public class ServiceTranslateConfiguration extends EMIServer.AService {

	/**
	 * @see Translator
	 */
	private Translator translator;
	
	/**
	 * Constructor of the service
	 * @param translator the configuration/fireable transitions utility tool
	 * @param log the log flag which permit to print services request
	 */
	public ServiceTranslateConfiguration(Translator translator, boolean log) {
		super(log);
		this.translator = translator;
		if (this.translator != null) Log.i("Service: translation of configurations"); 
	}

	@Override
	public void execute(EMIProtocol.Header header, IConnection clientConnection) throws IOException {
		// deserialize data
		EMIConfiguration configuration = EMIProtocolConfiguration.deserialize(clientConnection.read(header.size));
		
		try {
			if (translator == null) {
				throw new TranslatorException("not available");
			} else {
				if (log || translator.hasLog()) Log.d("Service: translate configuration (" + configuration.hashCode() +")");
				String translation = translator.translate(configuration);
				// The reply reuses kind 101; the size is the translation's character count, which
				// equals its byte count only when serialize writes one byte per character.
				EMIProtocol.writeHeader(clientConnection, new EMIProtocol.Header(EMIProtocol.RSP_TRANSLATE_CONFIGURATION, translation.length()));
				clientConnection.write(EMIProtocolTranslation.serialize(translation));
			}
		} catch (TranslatorException e) {
			// when a problem occur to translate a configuration, send the error message to the client
			Log.e("Translation service: " + e.getMessage());
			// A failed translation returns a bare error header, kind 1, so the client must accept
			// either reply kind.
			EMIProtocol.writeHeader(clientConnection, new EMIProtocol.Header(EMIProtocol.RSP_ERROR));
		}
	}

}
