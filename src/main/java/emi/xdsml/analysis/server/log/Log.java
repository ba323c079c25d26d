package emi.xdsml.analysis.server.log;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Very convenient class to manage message printing in a console.
 * This class prevents from the use of directly System.out.println.
 *
 */
public final class Log
{
   private Log() { }
   
   /**
    * Debug and info both go to standard output, and errors go to standard error.
    */
   private static PrintStream debug = System.out;
   private static PrintStream info = System.out;
   private static PrintStream error = System.err;

   private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

   public static void d(String message)
   {
      log(debug, "[D] " + message);
   }

   public static void i(String message)
   {
      log(info, "[I] " + message);
   }

   public static void e(String message)
   {
      log(error, "[E] " + message);
   }

   private static void log(PrintStream ps, String message)
   {
      // Each line begins with a local time stamp such as "[2024/01/31 13:05:09][I] message".
      ps.println("[" + dateTimeFormatter.format(LocalDateTime.now()) + "]" + message);
      // Flushing after each line keeps the output in order with other streams and the process's
      // own output.
      ps.flush();
   }
}
