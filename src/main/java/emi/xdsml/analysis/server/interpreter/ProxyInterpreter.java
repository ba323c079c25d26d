package emi.xdsml.analysis.server.interpreter;

import emi.xdsml.analysis.client.com.TCPClient;
import emi.xdsml.analysis.protocol.EMIProtocol;
import emi.xdsml.analysis.server.EMIServer;
import emi.xdsml.analysis.server.com.Forwarder;
import emi.xdsml.analysis.server.log.Log;

import java.io.IOException;

/**
 * Class to encapsulate the forwarding task
 *
 */
public final class ProxyInterpreter extends TCPClient
{
   /**
    * Thread to dispatch data received on an EMIInterpreter
    *
    */
   private static class Dispatcher extends Thread
   {
      /**
       * Written by close() on another thread and read by the loop without synchronization or
       * volatile, so the loop may not see the change until the read blocks or fails.
       */
      private boolean isRunning;

      private ProxyInterpreter interpreter;

      /**
       * Constructor
       * @param interpreter the service to configure
       */
      Dispatcher(ProxyInterpreter interpreter)
      {
         this.interpreter = interpreter;
         isRunning = false;
      }

      @Override
      public void run()
      {
         // Set here rather than in the constructor, so a stop requested before the thread runs is
         // overwritten.
         isRunning = true;
         while(isRunning)
         {
            try
            {
               //get header
               EMIProtocol.Header header = EMIProtocol.readHeader(interpreter.getConnection());

               //forward some data (if possible); the server is read once, as another thread may
               //record or remove it meanwhile
               EMIServer server = interpreter.server;
               if(server != null)
               {
                  if(server.hasLogServices())
                  {
                     Log.d("Interpreter forwarding: kind = " + header.kind + ", size = " + header.size);
                  }
                  // Sends each message from the interpreter on to the current client connection of
                  // the registered server.
                  Forwarder.forward(interpreter.getConnection(), server.getClientConnection(), header);
               }
               else
               {
                  // A message arriving with no server registered ends the dispatch, since its body
                  // would stay unread and break framing.
                  throw new IOException("no forwarding (no server available)");
               }
            }
            catch(IOException e)
            {
               //connection closed?
               Log.i("Interpreter dispatch stop: " + e.getMessage());
               // Any read or forward failure is treated as the end of the interpreter link; the
               // loop does not retry.
               isRunning = false;

               //server registered?
               EMIServer server = interpreter.server;
               if(server != null)
               {
                  // The server is told of the disconnect only when one is registered at the moment
                  // of failure.
                  server.onInterpreterDisconnect();
               }
            }
         }
      }

      private void stopRunning()
      {
         isRunning = false;
      }
   }

   private Dispatcher dispatcher;
   private volatile EMIServer server;

   /**
    * Connects and starts dispatching at once, so messages can arrive before recordServer() is
    * called.
    */
   public ProxyInterpreter(String address, int port) throws IOException
   {
      try
      {
         connect(address, port);

         //build and start the thread to dispatch the messages received on this interpreter
         dispatcher = new Dispatcher(this);
         dispatcher.start();
      }
      catch(IOException e)
      {
         throw new IOException("Proxy interpreter exception: " + e.getMessage());
      }
   }

   public void recordServer(EMIServer server)
   {
      this.server = server;
   }

   /**
    * The argument is ignored; whichever server is registered is cleared.
    */
   public void removeServer(EMIServer server)
   {
      this.server = null;
   }

   @Override
   public void close()
   {
      try
      {
         // The stop flag is set before the connection closes, so the blocked read that then fails
         // ends the loop.
         dispatcher.stopRunning();
         super.close();
      }
      catch(IOException e)
      {
         Log.e("Proxy interpreter exception: " + e.getMessage());
      }
   }
}
