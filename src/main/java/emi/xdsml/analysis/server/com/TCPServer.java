/*
 * Listens on a port and keeps at most one accepted client as a TCPConnection. open must run before
 * accept, which otherwise throws. accept waits for a client and turns off Nagle's algorithm on its
 * socket, so small writes go out without delay. close releases the client first, then the
 * listening socket.
 */
package emi.xdsml.analysis.server.com;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.com.TCPConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer
{
   private ServerSocket serverSocket;
   /**
    * Set by accept and cleared by closeClient; it is null before the first client connects.
    */
   private IConnection clientConnection;

   private int port;

   public IConnection getClientConnection() { return clientConnection; }

   public TCPServer(int port) { this.port = port; }

   public void open() throws IOException
   {
      //open the server
      try
      {
         serverSocket = new ServerSocket(port);
      }
      catch(IOException e)
      {
         throw new IOException("TCP server exception: can't open the server @any:" + port + " " + e.getMessage());
      }
   }

   protected void accept() throws IOException
   {
      if(serverSocket != null)
      {
         //wait for a client
         Socket clientSocket = serverSocket.accept();

         //take into account the TCP client socket into the TCP client connection
         clientSocket.setTcpNoDelay(true);
         // Each accept replaces this reference, so getClientConnection and close see only the
         // latest client.
         clientConnection = new TCPConnection(clientSocket);
      }
      else
      {
         throw new IOException("TCP server exception: try to accept a connection before openning the server");
      }
   }

   public void close() throws IOException
   {
      closeClient();
      closeServer();
   }

   private void closeClient() throws IOException
   {
      try
      {
         if(clientConnection != null)
         {
            clientConnection.close();
            // Clearing the reference lets a repeated close skip the client.
            clientConnection = null;
         }
      }
      catch(IOException e)
      {
         throw new IOException("Can't close the TCP client connection (" + e.getMessage() + ")");
      }
   }

   private void closeServer() throws IOException
   {
      try
      {
         if(serverSocket != null)
         {
            serverSocket.close();
         }
      }
      catch(IOException e)
      {
         throw new IOException("Can't close the TCP server connection (" + e.getMessage() + ")");
      }
   }
}
