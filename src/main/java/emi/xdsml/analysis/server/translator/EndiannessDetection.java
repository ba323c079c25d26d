package emi.xdsml.analysis.server.translator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * This class reads the endianness information for the IEMI interpreter
 *
 */
public final class EndiannessDetection
{
   /**
    * The text values are searched for in the endianness file, so they must match its wording
    * exactly.
    */
   public enum Endianness
   {
      BIG_ENDIAN("big endian"),
      LITTLE_ENDIAN("little endian");
      
      private String value;
      
      Endianness(String value) { this.value = value; }
      public String getValue() { return value; }
   }

   private static final String ENDIANNESS_FILE = "interpreter.endianness";

   private EndiannessDetection() { }
   
   /**
    * Detect the endianness, if possible
    * @param searchDir the directory to search the endianness file
    * @return the endianness detected
    * @throws IOException when (i) no directory, (ii) no file, (iii) empty, (v) no endianness detected
    */
   public static Endianness detectEndianness(String searchDir) throws IOException
   {
      Endianness endianness;
      
      //get the endianness file, if possible
      String endiannessFileName = searchDir + "/" + ENDIANNESS_FILE;
      File endiannessFile = new File(endiannessFileName);
      if(endiannessFile.exists() && endiannessFile.isFile())
      {
         //get the file content
         DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(endiannessFile)));
         // The whole file is read at once; the cast to int limits it to files under 2 GB.
         byte[] buffer = new byte[(int) endiannessFile.length()];
         try
         {
            stream.readFully(buffer);
         }
         catch (IOException e)
         {
            throw new IOException("Translator: " + e.getMessage());
         }
         finally
         {
            // Closing in finally releases the file handle even when the read fails.
            stream.close();
         }
         // Decoded with the platform default charset.
         String endiannessString = new String(buffer);

         //check whether the file is not empty
         if(endiannessString.length() == 0)
         {
            throw new IOException("Translator: " + endiannessFile + " is an empty file");
         }

         //get the endianness mode
         if(Pattern.compile(Endianness.LITTLE_ENDIAN.getValue()).matcher(endiannessString).find())
         {
            endianness = Endianness.LITTLE_ENDIAN;
         }
         else if(Pattern.compile(Endianness.BIG_ENDIAN.getValue()).matcher(endiannessString).find())
         {
            endianness = Endianness.BIG_ENDIAN;
         }
         else
         {
            throw new IOException("Translator: " + endiannessFile + " does not provide a support endianness");
         }
      }
      else
      {
         // A missing path and a directory both end here.
         throw new IOException("Translator: " + endiannessFile + " is not a valid file");
      }

      return endianness;
   }
}
