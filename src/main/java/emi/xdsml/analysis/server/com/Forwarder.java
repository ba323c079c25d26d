/*
 * Relays one protocol message between connections: writes the header to the destination, then
 * copies its header.size payload bytes from the source; a size of zero sends only the header.
 */
package emi.xdsml.analysis.server.com;

import emi.xdsml.analysis.com.IConnection;
import emi.xdsml.analysis.protocol.EMIProtocol;

import java.io.IOException;

public final class Forwarder
{

   private Forwarder() { }

   public static void forward(IConnection src, IConnection dst, EMIProtocol.Header header) throws IOException
   {
      //forward the header
      EMIProtocol.writeHeader(dst, header);

      //forward the content
      if(header.size > 0)
      {
         dst.write(src.read(header.size));
      }
   }
}
