package emi.xdsml.analysis.com;

import java.io.IOException;

/**
 * This interface defines the communication functions used by EMI
 * 
 */
public interface IConnection {

	/**
	 * Writes the data in the connection
	 * 
	 * @param data
	 *            the data to write in the connection
	 * @throws IOException
	 */
	public void write(byte[] data) throws IOException;

	/**
	 * Reads the data from the connection
	 * 
	 * @param size
	 *            number of bytes to read from the connection
	 * 
	 * @return the data read in the connection
	 * 
	 * @throws IOException
	 */
	public byte[] read(int size) throws IOException;

	/**
	 * Closes the connection
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;
}
