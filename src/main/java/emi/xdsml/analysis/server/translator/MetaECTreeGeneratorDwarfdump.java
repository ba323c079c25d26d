package emi.xdsml.analysis.server.translator;

import static emi.xdsml.analysis.server.translator.Translator.createArrayItemName;
import static emi.xdsml.analysis.server.translator.Translator.isPointerType;
import static emi.xdsml.analysis.server.translator.Translator.isPrimitiveType;
import static emi.xdsml.analysis.server.translator.Translator.isUnion;
import static emi.xdsml.analysis.server.translator.Translator.isUserType;

import emi.xdsml.analysis.server.translator.Translator.MetaECTreeItem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class implementing the Meta EC items tree construction
 * from a Dwarfdump produced file
 *
 */
public class MetaECTreeGeneratorDwarfdump implements Translator.IMetaECTreeGenerator
{
   /**
    * Expected inside the search directory; its text is parsed with regexes that depend on the
    * dwarfdump layout "<level><0xaddress> DW_TAG_x" followed by indented attribute lines.
    */
   private static final String DWARFDUMP_FILE = "interpreter.dwarfdump";

   /**
    * Slots of the String[] returned by the match and search helpers; slot 0 holds the matched text
    * of the whole object.
    */
   private static final int DW_INDEX_ADDRESS = 1;
   private static final int DW_INDEX_TAG_TYPE = 2;
   private static final int DW_INDEX_NAME = 3;
   private static final int DW_INDEX_SIZE = 4;
   private static final int DW_INDEX_TYPE = 5;
   private static final int DW_INDEX_NB_ELEMENTS = 6;
   private static final int DW_INDEX_LEVEL = 7;
   private static final int DW_NB_INDEX = 8;
   private static final int RADIX_HEXA = 16;
   
   private File dwarfdumpFile;
   private String dwarfdumpString;

   /**
    * Constructor
    * @param searchDir the directory to search the dwarfdump file
    * @throws IOException when (i) no directory, (ii) no file, (iii) empty, or (iv) not a dwarfdump file
    */
   public MetaECTreeGeneratorDwarfdump(String searchDir) throws IOException
   {
      //get the dwarfdump file, if possible
      String dwarfdumpFileName = searchDir + "/" + DWARFDUMP_FILE;
      dwarfdumpFile = new File(dwarfdumpFileName);
      if(dwarfdumpFile.exists() && dwarfdumpFile.isFile())
      {
         //get the file content
         collectDwarfdumpInformations();
         
         //Is the file a valid Dwarfdump file?
         if(matchObjectByName("Store", "DW_TAG_structure_type")[0] == null)
         {
            throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFileName + " is not a valid dwarfdump file");
         }
      }
      else
      {
         throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFileName + " is not a valid file");
      }
   }
   
   private void collectDwarfdumpInformations() throws IOException
   {
      DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(dwarfdumpFile)));
      byte[] buffer = new byte[(int) dwarfdumpFile.length()];
      try
      {
         stream.readFully(buffer);
      }
      catch (IOException e)
      {
         throw new IOException("Dwarfdump (Meta EC Tree Generator): " + e.getMessage());
      }
      finally
      {
         stream.close();
      }
      dwarfdumpString = new String(buffer);

      //check whether the file is not empty
      if(dwarfdumpString.length() == 0)
      {
         throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " is an empty file");
      }
   }

   /**
    * Fills treeRoot with one item per member of its struct type, then recurses into nested structs
    * and expands arrays element by element.
    */
   @Override
   public void generateMetaECTree(MetaECTreeItem treeRoot) throws IOException
   {
      //collect locally the children (array)
      List<MetaECTreeItem> items = collectItems(treeRoot.getType(), treeRoot.getOffset(), null);

      //for each item, generate its children, if any
      for(MetaECTreeItem item : items)
      {
         String typeName = item.getType();
         if(item.getNbElements() == 1)
         {
            // Primitive, pointer, union and user types are leaves here; unions and unnamed
            // structures already got their children in matchMembers.
            if(!isPrimitiveType(typeName) && !isPointerType(typeName) && !isUnion(typeName) && !isUserType(typeName) && !"structure".equals(typeName))
            {
               generateMetaECTree(item);
            }
         }
         else
         {
            generateMetaECTreeFromItemArray(item);
         }
         treeRoot.getChildren().add(item);
      }
   }

   /**
    * Splits an array into items of equal size; for example size 12 with 3 elements at offset 8
    * gives elements at 8, 12 and 16, each of size 4.
    */
   private void generateMetaECTreeFromItemArray(MetaECTreeItem itemArray) throws IOException
   {
      //prepare an item
      MetaECTreeItem item;
      List<MetaECTreeItem> children = new ArrayList<>();
      // A zero count, from an array with no bound, produces no children and avoids dividing by
      // zero.
      if(itemArray.getNbElements() != 0)
      {
         //for each item, generate its children, if any
         int sizeElement = itemArray.getSize() / itemArray.getNbElements();
         int offset = itemArray.getOffset();
         for(int i = 0; i < itemArray.getNbElements(); i++)
         {
            item = new MetaECTreeItem(itemArray.getType(),
                                      createArrayItemName(itemArray.getName(), i),
                                      1,
                                      offset + i * sizeElement,
                                      sizeElement,
                                      null);
            children.add(item);
   
            //generate also its children
            if(!isPrimitiveType(itemArray.getType()) && !isPointerType(itemArray.getType()) && !isUnion(itemArray.getType()) && !isUserType(itemArray.getType()))
            {
               generateMetaECTree(item);
            }
         }
         
         itemArray.getChildren().addAll(children);
      }
   }

   /**
    * Finds a struct by name, or any object by address when one is given, and returns its members
    * one nesting level deeper with absolute offsets.
    */
   private List<MetaECTreeItem> collectItems(String nodeTypeName, int globalOffset, String nodeTypeAddress) throws IOException
   {
      List<MetaECTreeItem> result = new ArrayList<>();
      
      //get the structure by name or address
      String[] groups;
      if(nodeTypeAddress != null)
      {
         groups = matchObjectByAddress(nodeTypeAddress);
      }
      else
      {
         groups = matchObjectByName(nodeTypeName, "DW_TAG_structure_type");
      }
      String dwarfdumpItemString = groups[0];
      
      //get the level of the structure
      int level = 1;
      if(groups[DW_INDEX_LEVEL] != null)
      {
         // With no level captured, the object is taken as level 1, so members are matched at level
         // 2.
         level = Integer.parseInt(groups[DW_INDEX_LEVEL]);
      }

      //get the size
      int itemSize = Integer.parseInt(matchIntegerAttribute("DW_AT_byte_size", true, false, dwarfdumpItemString), RADIX_HEXA);
      
      //collect the members
      result.addAll(matchMembers(dwarfdumpItemString, globalOffset, itemSize, level + 1));

      return result;
   }

   private List<MetaECTreeItem> matchMembers(String dwarfdumpStructString, int globalOffset, int structSize, int level) throws IOException
   {
      List<MetaECTreeItem> result = new ArrayList<>();

      //make a pattern for the members of a C struct
      Pattern memberPattern = Pattern.compile("<\\s*" + level + "><0x\\p{XDigit}+>\\s*DW_TAG_member\n(.*?)(?=(<\\s*\\d+><)|$)", Pattern.DOTALL);
      Matcher memberMatcher = memberPattern.matcher(dwarfdumpStructString);
      
      //try to find a member
      while(memberMatcher.find())
      {
         //get the member
         String member = memberMatcher.group(0);
         
         //get member info
         String name = matchStringAttribute("DW_AT_name", member);
         String type = matchIntegerAttribute("DW_AT_type", true, true, member);
         String sOffset = matchIntegerAttribute("DW_AT_data_member_location", false, false, member);
         int relativeOffset = 0;
         if(sOffset != null)
         {
            // Member location is read as decimal, unlike other numeric attributes here.
            relativeOffset = Integer.parseInt(sOffset);
         }

         //compute the absolute offset
         int offset = globalOffset + relativeOffset;

         //get type info
         String[] typeGroups = searchType(type);
         String address = typeGroups[DW_INDEX_ADDRESS];
         String typeName = typeGroups[DW_INDEX_TYPE];
         int nbElements = computeNbElements(typeGroups[DW_INDEX_NB_ELEMENTS]);
         // Size is hexadecimal; for example an element of size 0x10 in an array of 4 gives size
         // 64.
         int sizeOneElement = Integer.parseInt(typeGroups[DW_INDEX_SIZE], RADIX_HEXA);
         int size = sizeOneElement * nbElements;
         
         //generate the local children
         List<MetaECTreeItem> children = null;
         // Anonymous members and unnamed type names fall back to "structure" or "union" from
         // searchType.
         if(name == null)
         {
            name = typeGroups[DW_INDEX_NAME];
         }
         if(typeName == null)
         {
            typeName = typeGroups[DW_INDEX_NAME];
         }
         // Union members share the union's offset; their items, and those of an unnamed
         // structure, which has no name to be looked up by, are built here from the type's
         // address because generateMetaECTree skips them.
         if("union".equals(typeGroups[DW_INDEX_NAME]) || ("structure".equals(typeName) && nbElements == 1))
         {
            children = new ArrayList<>();
            children.addAll(collectItems(null, offset, address));
            for(MetaECTreeItem child : children)
            {
               if(child.getNbElements() != 1)
               {
                  generateMetaECTreeFromItemArray(child);
               }
               else if(!isPrimitiveType(child.getType()) && !isPointerType(child.getType()) && !isUnion(child.getType()) && !isUserType(child.getType()) && !"structure".equals(child.getType()))
               {
                  generateMetaECTree(child);
               }
            }
         }

         //prepare the item to be added to the list
         MetaECTreeItem item = new MetaECTreeItem(typeName, name, nbElements, offset, size, children);

         //add it to the list
         result.add(item);
      }
      
      return result;
   }

   private int computeNbElements(String arraySize)
   {
      if(arraySize != null)
      {
         return Integer.parseInt(arraySize);
      }
      else
      {
         return 1;
      }
   }

   private String[] matchObjectByName(String name, String tagType) throws IOException
   {
      Matcher matcher;
      String beginPattern = "^\\s+";
      // Used both to capture the level of the matching entry and as a lookahead for the start of
      // the next entry.
      String endPattern = "^<\\s*(\\d+)><";
      
      //check the existence of the struct information with the given name
      matcher = Pattern.compile(endPattern +
                                "0x\\p{XDigit}+>\\s*" +
                                tagType + "\n" +
                                '(' +
                                beginPattern + "DW_AT_name\\s*" + name + "\n(?:" + beginPattern + ".*?\n)*" +
                                ')' +
                                "(?=" + endPattern + ')',
                                Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
      if(!matcher.find())
      {
         throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object \"" + name + "\" of type " + tagType);
      }
      else
      {
         String level = matcher.group(1);
         String dwarfdumpAttributesString = matcher.group(2);

         //get the struct information
         matcher = Pattern.compile("^<\\s*" +
                                   level + ">" +
                                   "<0x(\\p{XDigit}+)>\\s*" +
                                   tagType + "\n(" +
                                   beginPattern + "DW_AT_name\\s*" + name + "\n(?:" + beginPattern + "[^<]*?\n)*)" +
                                   ".*?" +
                                   "(?=<\\s*" + level + ">)",
                                   Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
         if(!matcher.find()) throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object \"" + name + "\" of type " + tagType);
         String dwarfdumpObjectString = matcher.group(0);

         //prepare the output
         String[] groups = new String[DW_NB_INDEX];
         groups[0] = dwarfdumpObjectString;
         groups[DW_INDEX_ADDRESS] = matcher.group(1);
         groups[DW_INDEX_TAG_TYPE] = tagType;
         groups[DW_INDEX_NAME] = name;
         groups[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", true, false, dwarfdumpAttributesString);
         groups[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true, true, dwarfdumpAttributesString);
         groups[DW_INDEX_LEVEL] = level;
         
         return groups;
      }
   }
   
   private String[] matchObjectByAddress(String address) throws IOException
   {
      Matcher matcher;
      String endPattern = "^<\\s*(\\d+)><";
      
      //check the existence of the object at the given address
      matcher = Pattern.compile(endPattern +
                                   "0x" + address + ">\\s*\\w*\n" +
                                   '(' +
                                      ".*?" +
                                      ')' +
                                      "(?=^<)",
                                      Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
      if(!matcher.find())
      {
         throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object at address " + address);
      }
      else
      {
         String level = matcher.group(1);
         String dwarfdumpAttributesString = matcher.group(2);

         //get the object information
         matcher = Pattern.compile("^<\\s*" +
                                   level + ">" +
                                   "<0x" + address + ">\\s*" +
                                   "(\\w*)\n" +
                                   ".*?" +
                                   "(?=<\\s*" + level + ">)",
                                   Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpString);
         if(!matcher.find()) throw new IOException("Dwarfdump (Meta EC Tree Generator): " + dwarfdumpFile.getName() + " does not provide the needed object at address " + address);
         String dwarfdumpObjectString = matcher.group(0);
         String tagType = matcher.group(1);

         //prepare the output
         String[] groups = new String[DW_NB_INDEX];
         groups[0] = dwarfdumpObjectString;
         groups[DW_INDEX_ADDRESS] = address;
         groups[DW_INDEX_TAG_TYPE] = tagType;
         groups[DW_INDEX_NAME] = matchStringAttribute("DW_AT_name", dwarfdumpAttributesString);
         groups[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", true, false, dwarfdumpAttributesString);
         groups[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true, true, dwarfdumpAttributesString);
         groups[DW_INDEX_LEVEL] = level;
         
         return groups;
      }
   }

   /**
    * Returns only the digits of the first match, or null when absent; the caller chooses hex or
    * decimal parsing to match the flags.
    */
   private String matchIntegerAttribute(String fieldName, boolean isHexa, boolean withBrackets, String dwarfdumpObjectString)
   {
      String result = null;
      
      String pattern;
      
      //make the regex pattern
      if(isHexa)
      {
         if(withBrackets)
         {
            pattern = fieldName + "\\s*<0x(\\p{XDigit}+)>\\s*";
         }
         else
         {
            pattern = fieldName + "\\s*0x(\\p{XDigit}+)\\s*";
         }
      }
      else
      {
         pattern = fieldName + "\\s*(\\d+)\\s*";
      }
      
      //get the attribute
      Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpObjectString);
      if(matcher.find())
      {
         result = matcher.group(1);
      }
      
      return result;
   }
   
   private String matchStringAttribute(String fieldName, String dwarfdumpObjectString)
   {
      // A name is one or more words, such as "unsigned int"; a name with other characters
      // fails, and an empty match gives "".
      String pattern = fieldName + "\\s*(\\w*(?: \\w+)*)\n";
      
      //get the attribute
      Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL).matcher(dwarfdumpObjectString);
      String result = null;
      if(matcher.find())
      {
         result = matcher.group(1);
      }
      
      return result;
   }
   
   /**
    * Returns the element count as a decimal string; with neither bound nor count it is "0".
    */
   private String matchNbElements(String dwarfdumpObjectString) throws IOException
   {
      String nbElements = null;
      
      //attempt to match
      String upperBound = matchIntegerAttribute("DW_AT_upper_bound", false, false, dwarfdumpObjectString);
      String count = matchIntegerAttribute("DW_AT_count", true, false, dwarfdumpObjectString);

      if(upperBound != null)
      {
         // Upper bound is inclusive and printed in decimal: a bound of 9 gives 10 elements.
         nbElements = Integer.toString(Integer.parseInt(upperBound) + 1);
      }
      else if(count != null)
      {
         // A count is matched in hexadecimal and handed on in decimal.
         nbElements = Integer.toString(Integer.parseInt(count, RADIX_HEXA));
      }
      else
      {
         nbElements = "0";
      }
      
      return nbElements;
   }

   /**
    * Search type according to its address
    * @param typeAddress the address of the type
    *        (basically a number in hexadecimal format)
    * @return an array which contains
    *     DW_INDEX_ADDRESS the address of the structure or union type, if any
    *     DW_INDEX_NAME "structure" or "union", if any
    *     DW_INDEX_TYPE the type name
    *     DW_INDEX_NB_ELEMENTS the number of elements
    *     DW_INDEX_SIZE the size of one element
    * @throws IOException when the address is not provided by the dwarfdump file
    */
   private String[] searchType(String typeAddress) throws IOException
   {
      String currentAddress = typeAddress;
      String typeName = null;
      String nbElements = "1";
      String typeSizeOneElement = null;
      String name = null;
      String address = null;
      boolean pointer = false;
      
      while(currentAddress != null)
      {
         String[] objGroups = matchObjectByAddress(currentAddress);
         
         switch(objGroups[DW_INDEX_TAG_TYPE])
         {
         case "DW_TAG_typedef":
            // The first typedef on the chain gives the reported name, so later typedefs and the
            // base type do not replace it.
            if(typeName == null)
            {
               typeName = objGroups[DW_INDEX_NAME];
            }
            // After a pointer the chain ends at the typedef, so a struct behind a pointer is not
            // expanded.
            if(pointer)
            {
               currentAddress = null;
            }
            else
            {
               currentAddress = objGroups[DW_INDEX_TYPE];
            }
            break;
         case "DW_TAG_base_type":
            if(pointer)
            {
               // Behind a pointer the size stays that of the pointer.
               typeName = objGroups[DW_INDEX_NAME];
            }
            else
            {   
               // Replaces any typedef name found earlier, so a typedef to a base type reports the
               // base type name.
               typeName = objGroups[DW_INDEX_NAME];
               typeSizeOneElement = objGroups[DW_INDEX_SIZE];
            }
            currentAddress = null;
            break;
         // Behind a pointer only the name of a structure, union or enumeration is taken: the size
         // stays that of the pointer, and the members are not expanded.
         case "DW_TAG_structure_type":
            if(!pointer)
            {
               name = "structure";
               typeSizeOneElement = objGroups[DW_INDEX_SIZE];
               address = objGroups[DW_INDEX_ADDRESS];
            }
            typeName = objGroups[DW_INDEX_NAME];
            currentAddress = null;
            break;
         case "DW_TAG_union_type":
            if(!pointer)
            {
               name = "union";
               typeSizeOneElement = objGroups[DW_INDEX_SIZE];
               address = objGroups[DW_INDEX_ADDRESS];
            }
            // A named union is reported as "union <name>", so it is taken as a union.
            typeName = objGroups[DW_INDEX_NAME] == null ? null : "union " + objGroups[DW_INDEX_NAME];
            currentAddress = null;
            break;
         case "DW_TAG_enumeration_type":
            if(!pointer)
            {
               typeSizeOneElement = objGroups[DW_INDEX_SIZE];
            }
            // Without a typedef, an enumeration is reported as "enum <name>".
            if(typeName == null)
            {
               typeName = objGroups[DW_INDEX_NAME] == null ? "enum" : "enum " + objGroups[DW_INDEX_NAME];
            }
            currentAddress = null;
            break;
         // The pointer size is kept as the element size, and the chain goes on only to learn the
         // target name.
         case "DW_TAG_pointer_type":
            typeSizeOneElement = objGroups[DW_INDEX_SIZE];
            currentAddress = objGroups[DW_INDEX_TYPE];
            pointer = true;
            break;
         // Nested arrays keep only the last count found, so the size covers only the innermost
         // dimension.
         case "DW_TAG_array_type":
            nbElements = matchNbElements(objGroups[0]);
            currentAddress = objGroups[DW_INDEX_TYPE];
            break;
         // Any other tag, such as const or volatile, stops the search with an error.
         default:
            throw new IOException("Dwarfdump (Meta EC Tree Generator): DW_TAG named \"" + objGroups[DW_INDEX_TAG_TYPE] + " \" is inknown");
         }
      }
      
      //prepare outputs
      String[] groups = new String[DW_NB_INDEX];
      groups[DW_INDEX_ADDRESS] = address;
      groups[DW_INDEX_NAME] = name;
      if(pointer)
      {
         groups[DW_INDEX_TYPE] = typeName + " *";
      }
      else
      {
         groups[DW_INDEX_TYPE] = typeName;
      }
      groups[DW_INDEX_NB_ELEMENTS] = nbElements;
      groups[DW_INDEX_SIZE] = typeSizeOneElement;
      
      return groups;
   }

   @Override
   public void close() throws IOException
   {
      // Drops the dump text so it can be reclaimed; using the object afterwards fails.
      dwarfdumpString = null;
   }
}
