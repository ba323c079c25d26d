package emi.xdsml.analysis.com;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP implementation of a connection, made on an already connected socket. Reads are whole: they
 * return exactly the requested number of bytes, or throw once the peer has closed.
 */
public class TCPConnection implements IConnection {

	/**
	 * Every read and write goes through the socket's streams, so closing the socket ends both.
	 */
	private Socket socket;
	private DataInputStream input;
	private OutputStream output;

	/**
	 * Constructor
	 * 
	 * @param socket
	 *            the connected socket
	 * @throws IOException
	 *             if the socket streams could not be opened
	 */
	public TCPConnection(Socket socket) throws IOException {
		this.socket = socket;
		this.input = new DataInputStream(socket.getInputStream());
		this.output = socket.getOutputStream();
	}

	@Override
	public void write(byte[] data) throws IOException {
		output.write(data);
		output.flush();
	}

	@Override
	public byte[] read(int size) throws IOException {
		// A size of 0 returns an empty array without blocking. A negative size throws before
		// anything is read.
		byte[] data = new byte[size];
		try {
			// readFully blocks until all bytes have arrived.
			input.readFully(data);
		} catch (EOFException e) {
			// A peer that closes partway through a message lands here too. The bytes already read
			// are dropped, and callers only need to catch IOException.
			throw new IOException("connection closed by the peer");
		}
		return data;
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also closes both streams taken from it.
		socket.close();
	}
}
