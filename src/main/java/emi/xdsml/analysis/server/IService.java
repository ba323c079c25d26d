package emi.xdsml.analysis.server;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.protocol.EMIProtocol;

import java.io.IOException;

/**
 * Service interface definition
 */
public interface IService {
	
	/**
	 * Service type and implementation
	 * @param header the service header
	 * @param clientConnection the client connection
	 * @throws IOException when a I/O connection error occurs
	 */
	public void execute(EMIProtocol.Header header, IConnection clientConnection) throws IOException;

}
