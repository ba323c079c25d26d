package emi.xdsml.analysis.client.com;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.com.TCPConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP/IP client implementation for XDsML. Allows
 * to establish and close TCP connections corresponding to XDsML clients. It
 * throws an IOException is this TCP connection could not be established or
 * closed.
 * 
 */
public class TCPClient {

	private String address;
	private int port;

	private IConnection connection;

	public IConnection getConnection() {
		return connection;
	}

	/**
	 * Timeout in milliseconds for establishing the connection only, not for later reads.
	 */
	private static final int CONNECTION_TIMEOUT = 3000;

	/**
	 * Constructor
	 */
	public TCPClient() {
	}

	/**
	 * Connects the TCP/IP client to the server
	 * 
	 * @param address
	 *            the IP address for the connection
	 * @param port
	 *            the port number for the connection
	 * @throws IOException
	 *             if the connection could not be established
	 */
	public void connect(String address, int port) throws IOException {
		this.address = address;
		this.port = port;
		Socket socket;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(this.address, this.port),
					CONNECTION_TIMEOUT);
			// Disables Nagle's algorithm so the small header and payload writes of the protocol
			// are sent at once instead of being delayed.
			socket.setTcpNoDelay(true);
			connection = new TCPConnection(socket);
		} catch (IOException e) {
			// Wraps the failure with the target endpoint; only the message of the cause is kept,
			// not the cause itself.
			throw new IOException("Can't connect by TCP to the server @"
					+ this.address + ":" + this.port + ", " + e.getMessage());
		}
	}

	/**
	 * Closes the TCP/IP connection
	 * 
	 * @throws IOException
	 *             if the connection could not be closed
	 */
	public void close() throws IOException {
		try {
			// Closing before any successful connect is a no-op.
			if (null != connection) {
				connection.close();
			}
		} catch (IOException e) {
			throw new IOException("Can't close the TCP connection ("
					+ e.getMessage() + ")");
		}
	}
}
