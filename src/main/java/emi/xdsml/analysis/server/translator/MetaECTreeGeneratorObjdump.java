package emi.xdsml.analysis.server.translator;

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
 * Implementation for a Meta EC Tree generator, getting typing informations from
 * a file containing objdump
 * result.
 * 
 */
public class MetaECTreeGeneratorObjdump implements Translator.IMetaECTreeGenerator {
    private static final String OBJDUMP_FILE = "interpreter.objdump";

    private static final int DW_INDEX_ADDRESS = 1;
    private static final int DW_INDEX_TAG_TYPE = 2;
    private static final int DW_INDEX_NAME = 3;
    private static final int DW_INDEX_SIZE = 4;
    private static final int DW_INDEX_TYPE = 5;
    private static final int DW_INDEX_NB_ELEMENTS = 6;
    private static final int DW_INDEX_LEVEL = 7;
    private static final int DW_NB_INDEX = 8;

    private File objdumpFile;
    private String objdumpString;

    public MetaECTreeGeneratorObjdump(String searchDir) throws IOException {
        // Try to extract information from <searchDir>/interpreter.objdump

        String objdumpFileName = searchDir + "/" + OBJDUMP_FILE;
        objdumpFile = new File(objdumpFileName);
        if (objdumpFile.exists() && objdumpFile.isFile()) {
            collectObjdumpInformations();
            // Test if it is a valid objdump
            if (matchObjectByName("Store", "DW_TAG_structure_type")[0] == null) {
                throw new IOException(
                        "Objdump (Meta EC Tree Generator): " + objdumpFileName + " is not a valid Objdump file");
            }
        } else {
            throw new IOException(
                    "Objdump (Meta EC Tree Generator): " + objdumpFileName + " is not a valid objdump file");
        }
    }

    /**
     * Collect informations from objdumpFile
     * 
     * @throws IOException
     */
    private void collectObjdumpInformations() throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(objdumpFile)));
        // The whole file is read into memory; the cast to int assumes the file is smaller than 2
        // GB.
        byte[] buffer = new byte[(int) objdumpFile.length()];
        try {
            stream.readFully(buffer);
        } catch (IOException e) {
            throw new IOException("Objdump (Meta EC Tree Generator): " + e.getMessage());
        } finally {
            stream.close();
        }
        // Decoded with the platform default charset; the regexes only rely on ASCII content.
        objdumpString = new String(buffer);
        if (objdumpString.length() == 0) {
            throw new IOException(
                    "Objdump (Meta EC Tree Generator): " + objdumpFile.getName() + " is an empty file");
        }
    }

    /**
     * This method generate the EC tree in order to obtain the Meta EC tree
     * from an Objdump file.
     */
    @Override
    public void generateMetaECTree(Translator.MetaECTreeItem treeRoot) throws IOException {
        // Members are collected first and then expanded depth-first; each item is attached to
        // treeRoot only after its own subtree has been generated.
        List<Translator.MetaECTreeItem> items = collectItems(treeRoot.getType(), treeRoot.getOffset(), null);
        for (Translator.MetaECTreeItem item : items) {
            String typeName = item.getType();
            // Exactly one element means a scalar member; any other count, including 0 for an array
            // without bounds, goes through the array path, which adds no children when the count
            // is 0.
            if (item.getNbElements() == 1) {
                // Do nothing for primitive types, user types, unions, unnamed
                // structures (expanded in matchMembers) and pointers
                if (!Translator.isPrimitiveType(typeName) && !Translator.isPointerType(typeName)
                        && !Translator.isUnion(typeName) && !Translator.isUserType(typeName)
                        && !"structure".equals(typeName)) {
                    generateMetaECTree(item);
                }
            } else {
                generateMetaECTreeFromItemArray(item);
            }
            treeRoot.getChildren().add(item);
        }
    }

    /**
     * Create the children items from an array item and call the generation of
     * the EC tree on each child item.
     */
    private void generateMetaECTreeFromItemArray(Translator.MetaECTreeItem itemArray) throws IOException {
        List<Translator.MetaECTreeItem> children = new ArrayList<>();

        if (itemArray.getNbElements() != 0) {
            // Each element gets an equal share of the array size, e.g. size 24 with 3 elements
            // gives elements at offset, offset+8, offset+16; integer division drops any remainder.
            int sizeElement = itemArray.getSize() / itemArray.getNbElements();
            int offset = itemArray.getOffset();
            for (int i = 0; i < itemArray.getNbElements(); i++) {
                Translator.MetaECTreeItem item = new Translator.MetaECTreeItem(itemArray.getType(),
                        Translator.createArrayItemName(itemArray.getName(), i), 1, (offset + i * sizeElement),
                        sizeElement, null);
                children.add(item);

                // Expansion is applied per element, so an array of N structures generates N
                // separate subtrees.
                if (!Translator.isPrimitiveType(itemArray.getType()) && !Translator.isPointerType(itemArray.getType())
                        && !Translator.isUnion(itemArray.getType())) {
                    // Do nothing for primitive types, user types, unions, and
                    // pointers
                    if (!Translator.isUserType(itemArray.getType())) {
                        generateMetaECTree(item);
                    }
                }
            }
            itemArray.getChildren().addAll(children);
        }
    }

    /**
     * Fetch information from a type whose name is <code>nodeTypeName</code> (or
     * whose address is <code>nodeTypeAddress</code> if the name is the keyword
     * <code>union</code> or whose name is <code>anonymous</code>) located at an
     * offset of <code>globalOffset</code>
     * 
     * @param nodeTypeName
     *            the name of the structure or the keyword anonymous or the
     *            keyword union
     * @param globalOffset
     *            the offset of this type
     * @param nodeTypeAddress
     *            the address of the type (structure or union). Optional if the
     *            name is not the keyword union
     * @return List&lt;MetaECTreeItem&gt; the list of meta items children of the
     *         type
     * @throws IOException
     */
    private List<Translator.MetaECTreeItem> collectItems(String nodeTypeName, int globalOffset,
            String nodeTypeAddress) throws IOException {
        List<Translator.MetaECTreeItem> result = new ArrayList<>();
        String[] groups;

        // Get structure informations if the type is not a union
        if (nodeTypeAddress != null) {
            // The type is a union (nodeTypeName is the keyword union or the
            // keyword anonymous)
            groups = matchObjectByAddress(nodeTypeAddress);
        } else {
            // The type is not an union
            groups = matchObjectByName(nodeTypeName, "DW_TAG_structure_type");
        }
        String objdumpItemString = groups[0];
        int level = 1;
        // Top-level DIEs may lack a captured level; 1 is assumed so members are looked for at
        // level 2.
        if (groups[DW_INDEX_LEVEL] != null) {
            level = Integer.parseInt(groups[DW_INDEX_LEVEL]);
        }
        // Throws NumberFormatException if the structure has no DW_AT_byte_size, since
        // matchIntegerAttribute then returns null.
        int itemSize = Integer.parseInt(matchIntegerAttribute("DW_AT_byte_size", false, objdumpItemString));

        // Members are direct children, one nesting level below the structure itself.
        result.addAll(matchMembers(objdumpItemString, globalOffset, itemSize, level + 1));
        return result;
    }


    /**
     * Fetch information from members of a type represented by
     * <code>objdumpStructString</code>
     * located at an offset of <code>globalOffset</code>.
     * 
     * @param objdumpStructString
     *            the string representing the structure
     * @param globalOffset
     *            the offset of this type
     * @param structSize
     *            the size of the structure
     * @param level
     *            the level of inclusion of the members in the structure
     * @return List&lt;MetaECTreeItem&gt; the list of meta items children of the
     *         type
     * @throws IOException
     */
    private List<Translator.MetaECTreeItem> matchMembers(String objdumpStructString, int globalOffset,
            int structSize, int level) throws IOException {
        List<Translator.MetaECTreeItem> result = new ArrayList<>();

        // ^ <0><17c000b>:[^:]*: \d+ \(DW_TAG_member\)\n(^\s{4}<.*?\n)*
        Matcher matcher;
        // A member block is its header line at exactly this nesting level plus every following
        // line indented four spaces; deeper children (level+1) have a different header and stop
        // the match, so only direct members are returned.
        matcher = Pattern.compile(
                "^ <" + level + "><\\p{XDigit}+>:[^:]*: \\d+ \\(DW_TAG_member\\)\n(^\\s{4}<.*?\n)*",
                Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpStructString);

        while (matcher.find()) {
            String member = matcher.group(0);
            String name = matchStringAttribute("DW_AT_name", member);
            String type = matchIntegerAttribute("DW_AT_type", true, member);
            // A missing DW_AT_data_member_location means offset 0, as union members usually have
            // no location.
            String sOffset = matchIntegerAttribute("DW_AT_data_member_location", false, member);
            int relativeOffset = 0;
            if (sOffset != null) {
                relativeOffset = Integer.parseInt(sOffset);
            }
            // Offsets are absolute from the tree root, e.g. a member at 4 inside a struct located
            // at 16 gets offset 20.
            int offset = globalOffset + relativeOffset;

            String[] typeGroups = searchType(type);
            String address = typeGroups[DW_INDEX_ADDRESS];
            String typeName = typeGroups[DW_INDEX_TYPE];
            int nbElements = computeNbElements(typeGroups[DW_INDEX_NB_ELEMENTS]);
            // Throws NumberFormatException if the resolved type has no size, e.g. a typedef chain
            // that ends without a sized type.
            int sizeOneElement = Integer.parseInt(typeGroups[DW_INDEX_SIZE]);
            // Total size is per-element size times count, e.g. int[10] with 4-byte ints gives 40.
            int size = sizeOneElement * nbElements;

            List<Translator.MetaECTreeItem> children = null;

            // Anonymous members take searchType's DW_INDEX_NAME, which is "structure" or "union"
            // for aggregates and null otherwise.
            if (name == null) {
                name = typeGroups[DW_INDEX_NAME];
            }
            if (typeName == null) {
                typeName = typeGroups[DW_INDEX_NAME];
            }
            // Unions and unnamed structures are expanded here by address, since they may be
            // anonymous and cannot be looked up by name; each member's subtree is generated
            // immediately, as generateMetaECTree does for its items.
            if ("union".equals(typeGroups[DW_INDEX_NAME]) || ("structure".equals(typeName) && nbElements == 1)) {
                children = new ArrayList<>();
                children.addAll(collectItems(null, offset, address));

                // Generate children of all the unionItems
                for (Translator.MetaECTreeItem child : children) {
                    if (child.getNbElements() != 1) {
                        generateMetaECTreeFromItemArray(child);
                    } else if (!Translator.isPrimitiveType(child.getType()) && !Translator.isPointerType(child.getType())
                            && !Translator.isUnion(child.getType()) && !Translator.isUserType(child.getType())
                            && !"structure".equals(child.getType())) {
                        generateMetaECTree(child);
                    }
                }
            }

            Translator.MetaECTreeItem item = new Translator.MetaECTreeItem(typeName, name, nbElements, offset,
                    size, children);
            result.add(item);
        }
        return result;
    }


    /**
     * Compute nb elements regards to <code>arraySize</code>
     * 
     * @return the number of elements of an item
     */
    private int computeNbElements(String arraySize) {
        if (arraySize != null) {
            return Integer.parseInt(arraySize);
        }
        return 1;
    }

    /**
     * Search first the item definition of the region named <code>name</code>
     * with type <code>tagType</code> in the whole objdump file.
     * 
     * Then provide all needed informations (size, level, type address) for
     * future requests on the objdump file
     * 
     * @param name
     *            the name of the item to find
     * @param tagType
     *            the type of the item to find (structure, base type, pointer,
     *            ...)
     * 
     * @return String
     *         [DW_NB_INDEX] containing all informations extracted about the
     *         object in the same order as in a result of searchType. The first
     *         element contains the Objdump string representing the object.
     * @throws IOException
     */
    private String[] matchObjectByName(String name, String tagType) throws IOException {
        Matcher matcher;
        String objdumpAttributesString;
        String objdumpObjectString;

        String beginPattern = "\\s{4}<\\p{XDigit}+>\\s*";
        // First pass finds the DIE whose first attribute line is DW_AT_name equal to name and
        // captures its nesting level and attribute lines only; the lookahead stops at the next DIE
        // header of any level.
        matcher = Pattern
                .compile("^ <(\\d+)><\\p{XDigit}+>:[^:]*: \\d+ \\(" + tagType + "\\)\n(" + beginPattern
                        + "DW_AT_name\\s*:(?:\\s*\\([^)]*\\):)?\\s*" + name + "\n(?:" + beginPattern
                        + ".*?\n)*)(?=^ <\\d+><)", Pattern.MULTILINE | Pattern.DOTALL)
                .matcher(objdumpString);
        if (matcher.find()) {
            String level = matcher.group(1);
            objdumpAttributesString = matcher.group(2);
            // Second pass reuses the level to extend the match up to the next header at that same
            // level, so the returned text also holds all nested children such as members; the
            // first pass's attribute block is kept separately so that child attributes cannot be
            // mistaken for the object's own.
            matcher = Pattern.compile(
                    "^ <" + level + "><(\\p{XDigit}+)>:[^:]*: \\d+ \\(" + tagType + "\\)\n(" + beginPattern
                            + "DW_AT_name\\s*:(?:\\s*\\([^)]*\\):)?\\s*" + name + "\n(?:" + beginPattern
                            + ".*?\n)*).*?(?=<" + level + ">)",
                    Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpString);
            if (matcher.find()) {
                objdumpObjectString = matcher.group(0);
                String[] groups = new String[DW_NB_INDEX];

                groups[0] = objdumpObjectString;
                groups[DW_INDEX_ADDRESS] = matcher.group(1);
                groups[DW_INDEX_TAG_TYPE] = tagType;
                groups[DW_INDEX_NAME] = name;
                groups[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", false, objdumpAttributesString);
                groups[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true, objdumpAttributesString);
                groups[DW_INDEX_LEVEL] = level;

                return groups;
            } else {
                throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName()
                        + " does not provide the needed object \"" + name + "\" of type " + tagType);
            }
        } else {
            throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName()
                    + " does not provide the needed object \"" + name + "\" of type " + tagType);
        }
    }

    /**
     * Match an object considering only its address and provide informations
     * 
     * @param address
     *            the address of the object to match
     * 
     * @return String [DW_NB_INDEX] containing all informations extracted about
     *         the
     *         object in the same order as in a result of searchType. The first
     *         element contains the Objdump string representing the object
     * @throws IOException
     */
    private String[] matchObjectByAddress(String address) throws IOException {
        Matcher matcher;
        String objdumpAttributesString;
        String objdumpObjectString;

        // The tag is captured without filtering, so any DIE at this address is found; searchType
        // decides what to do with the tag.
        matcher = Pattern
                .compile("^ <(\\d+)><" + address + ">:[^:]*: \\d+ \\((?:\\w*)\\)\n(.*?)(?=^ <\\d+><)",
                        Pattern.MULTILINE | Pattern.DOTALL)
                .matcher(objdumpString);
        if (matcher.find()) {
            String level = matcher.group(1);
            objdumpAttributesString = matcher.group(2);
            // As in matchObjectByName, the second pass runs to the next header at the same level
            // so that members and subranges of this DIE are included in group 0.
            matcher = Pattern
                    .compile("^ <" + level + "><" + address + ">:[^:]*: \\d+ \\((\\w*)\\)\n.*?(?=<" + level + ">)",
                            Pattern.MULTILINE | Pattern.DOTALL)
                    .matcher(objdumpString);

            if (matcher.find()) {
                objdumpObjectString = matcher.group(0);
                String[] groups = new String[DW_NB_INDEX];
                groups[0] = objdumpObjectString;
                groups[DW_INDEX_ADDRESS] = address;
                groups[DW_INDEX_TAG_TYPE] = matcher.group(1);
                groups[DW_INDEX_NAME] = matchStringAttribute("DW_AT_name", objdumpAttributesString);
                groups[DW_INDEX_SIZE] = matchIntegerAttribute("DW_AT_byte_size", false, objdumpAttributesString);
                groups[DW_INDEX_TYPE] = matchIntegerAttribute("DW_AT_type", true, objdumpAttributesString);
                groups[DW_INDEX_LEVEL] = level;
                return groups;
            } else {
                throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName()
                        + " does not provide the needed object at address " + address);
            }
        } else {
            throw new IOException("Objdump (Meta EC Tree Generator): " + objdumpFile.getName()
                    + " does not provide the needed object at address " + address);
        }
    }

    /**
     * Search an integer value for the field described by <code>fieldName</code>
     * in the string <code>objdumpObjectString</code>. If hexa is true, the the
     * integer value is described by an hexadecimal value
     * 
     * @param fieldName
     *            the name of the field for which we search the integer value
     * @param isHexa
     *            specify if the value is an hexa value or not
     * @param objdumpObjectString
     *            the string in which we search the information
     * @return the integer value for the field name or null
     */
    private String matchIntegerAttribute(String fieldName, boolean isHexa, String objdumpObjectString) {
        String pattern;
        Matcher matcher;

        String result = null;
        if (isHexa) {
            // Type references are hexadecimal offsets written as <0x...>; only the hex digits are
            // returned.
            pattern = fieldName + "\\s*:\\s*<0x(\\p{XDigit}+)>";
        } else {
            // Only the first decimal number after the field is taken, and only the first
            // occurrence in the whole string, so callers must pass text whose first match is the
            // wanted one.
            pattern = fieldName + "\\s*:\\s*(\\d+)";
        }
        matcher = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpObjectString);
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

    /**
     * Search a string value for the field described by
     * <code>fieldName</code> in the string <code>objdumpObjectString</code>
     * 
     * @param fieldName
     *            the name of the field for which we search the string value
     * @param objdumpObjectString
     *            the string in which we search the information
     * @return the string value for the field name or null
     */
    private String matchStringAttribute(String fieldName, String objdumpObjectString) {
        // The optional parenthesised part skips an indirect-string prefix before the value; the
        // value is one or more words, such as "unsigned int", and a name with other characters
        // does not match.
        String pattern = fieldName + "\\s*:(?:\\s*\\([^)]*\\):)?\\s*(\\w*(?: \\w+)*)\n";
        Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL).matcher(objdumpObjectString);

        String result = null;
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

    /**
     * Search for the number of element of an array type in
     * the string <code>objdumpObjectString</code>. Return the number of element
     * 
     * @param objdumpObjectString
     *            the string in which we search the information
     * @return &lt;upperBound&gt;+1 or count or 0
     * @throws IOException
     */
    private String matchNbElements(String objdumpObjectString) throws IOException {
        String nbElements = null;
        String upperBound = matchIntegerAttribute("DW_AT_upper_bound", false, objdumpObjectString);
        String count = matchIntegerAttribute("DW_AT_count", false, objdumpObjectString);

        if (upperBound != null) {
            // DWARF upper bounds are inclusive, so an upper bound of 9 yields 10 elements.
            nbElements = Integer.toString(Integer.parseInt(upperBound) + 1);
        } else if (count != null) {
            nbElements = count;
        } else {
            // No bound or count (for example a flexible array) yields 0 elements.
            nbElements = "0";
        }
        return nbElements;
    }

    /**
     * Returns an array of informations representing the type whose address is
     * <code>typeAddress</code>
     * <ul>
     * <li><b>If the type is a structure</b>,
     * <ul>
     * <li>index DW_INDEX_ADDRESS contains the address of the type</li>
     * <li>index DW_INDEX_NAME contains <code>structure</code></li>
     * <li>index DW_INDEX_TYPE contains the name of the structure</li>
     * <li>index DW_INDEX_NB_ELEMENTS contains the number of elements or 1 if it
     * is not an array</li>
     * <li>index DW_INDEX_SIZE contains the size of the structure</li>
     * </ul>
     * </li>
     * <li><b>If the type is an union</b>,
     * <ul>
     * <li>index DW_INDEX_ADDRESS contains the address of the type</li>
     * <li>index DW_INDEX_NAME contains <code>union</code></li>
     * <li>index DW_INDEX_TYPE contains <code>union</code> and the name of the union, if any</li>
     * <li>index DW_INDEX_NB_ELEMENTS contains the number of elements or 1 if it
     * is not an array</li>
     * <li>index DW_INDEX_SIZE contains the size of the union</li>
     * </ul>
     * </li>
     * <li><b>If the type is a primitive type</b>,
     * <ul>
     * <li>index DW_INDEX_ADDRESS is null</li>
     * <li>index DW_INDEX_NAME is null</li>
     * <li>index DW_INDEX_TYPE contains the name of the type</li>
     * <li>index DW_INDEX_NB_ELEMENTS contains the number of elements or 1 if it
     * is not an array</li>
     * <li>index DW_INDEX_SIZE contains the size of the type of one element</li>
     * </ul>
     * </li>
     * <li><b>If the type is an enumeration</b>,
     * <ul>
     * <li>index DW_INDEX_ADDRESS is null</li>
     * <li>index DW_INDEX_NAME is null</li>
     * <li>index DW_INDEX_TYPE contains the typedef name if any, otherwise <code>enum</code> and the name of the enumeration</li>
     * <li>index DW_INDEX_NB_ELEMENTS contains the number of elements or 1 if it
     * is not an array</li>
     * <li>index DW_INDEX_SIZE contains the size of the type</li>
     * </ul>
     * </li>
     * <li><b>If the type is a pointer</b>,
     * <ul>
     * <li>index DW_INDEX_TYPE contains the name of the type + " *"</li>
     * <li>index DW_INDEX_NB_ELEMENTS contains the number of elements or 1 if it
     * is not an array</li>
     * <li>index DW_INDEX_SIZE contains the size of the pointer type</li>
     * </ul>
     * </li>
     * </ul>
     * DW_INDEX_TYPE has the name fully qualified with the pointer part.
     * 
     * @param typeAddress
     *            the address for the next type to investigate
     * @return an array containing all information for the type whose address is
     *         <code>typeAddress</code>
     * @throws IOException
     */
    private String[] searchType(String typeAddress) throws IOException {
        String currentAddress = typeAddress;

        String typeName = null;
        String nbElements = "1";
        String typeSizeOneElement = null;
        String name = null;
        String address = null;
        boolean pointer = false;

        // Follows the DW_AT_type chain until a structure, union, base, enumeration, or a typedef
        // reached after a pointer ends it; a DIE without DW_AT_type also ends the loop because the
        // next address becomes null.
        while (currentAddress != null) {
            String[] objGroups = matchObjectByAddress(currentAddress);
            switch (objGroups[DW_INDEX_TAG_TYPE]) {
                case "DW_TAG_typedef":
                    // The outermost typedef name wins, so members keep their declared alias rather
                    // than the underlying type name.
                    if (typeName == null) {
                        typeName = objGroups[DW_INDEX_NAME];
                    }
                    if (pointer) {
                        // After a pointer, the chain stops at the first typedef so the type is
                        // reported as that alias plus " *".
                        currentAddress = null;
                    } else {
                        currentAddress = objGroups[DW_INDEX_TYPE];
                    }
                    break;
                // Behind a pointer only the name of a structure, union or enumeration is taken:
                // the size stays that of the pointer, and the members are not expanded.
                case "DW_TAG_structure_type":
                    if (!pointer) {
                        name = "structure";
                        typeSizeOneElement = objGroups[DW_INDEX_SIZE];
                        address = objGroups[DW_INDEX_ADDRESS];
                    }
                    typeName = objGroups[DW_INDEX_NAME];
                    currentAddress = null;
                    break;
                case "DW_TAG_union_type":
                    if (!pointer) {
                        name = "union";
                        typeSizeOneElement = objGroups[DW_INDEX_SIZE];
                        address = objGroups[DW_INDEX_ADDRESS];
                    }
                    // A named union is reported as "union <name>", so it is taken as a union.
                    typeName = objGroups[DW_INDEX_NAME] == null ? null : "union " + objGroups[DW_INDEX_NAME];
                    currentAddress = null;
                    break;
                case "DW_TAG_array_type":
                    // Only the last array seen is kept, so multi-dimensional arrays report just
                    // one dimension's count.
                    nbElements = matchNbElements(objGroups[0]);
                    currentAddress = objGroups[DW_INDEX_TYPE];
                    break;
                case "DW_TAG_base_type":
                    // Behind a pointer the pointer's own size is kept instead of the pointee's
                    // size.
                    if (pointer) {
                        typeName = objGroups[DW_INDEX_NAME];
                    } else {
                        typeName = objGroups[DW_INDEX_NAME];
                        typeSizeOneElement = objGroups[DW_INDEX_SIZE];
                    }
                    currentAddress = null;
                    break;
                case "DW_TAG_enumeration_type":
                    if (!pointer) {
                        typeSizeOneElement = objGroups[DW_INDEX_SIZE];
                    }
                    // Without a typedef, an enumeration is reported as "enum <name>".
                    if (typeName == null) {
                        typeName = objGroups[DW_INDEX_NAME] == null ? "enum" : "enum " + objGroups[DW_INDEX_NAME];
                    }
                    currentAddress = null;
                    break;
                case "DW_TAG_pointer_type":
                    // The pointer's size is the element size: what the chain meets behind it
                    // gives only its name.
                    typeSizeOneElement = objGroups[DW_INDEX_SIZE];
                    currentAddress = objGroups[DW_INDEX_TYPE];
                    pointer = true;
                    break;
                default:
                    throw new IOException("Objdump (Meta EC Tree Generator): DW_TAG named \""
                            + objGroups[DW_INDEX_TAG_TYPE] + " \" is inknown");
            }
        }
        // Index 0 is left null here, unlike in the match methods; callers of searchType read only
        // the indexes set below.
        String[] groups = new String[DW_NB_INDEX];
        groups[DW_INDEX_ADDRESS] = address;
        groups[DW_INDEX_NAME] = name;
        if (pointer) {
            groups[DW_INDEX_TYPE] = typeName + " *";
        } else {
            groups[DW_INDEX_TYPE] = typeName;
        }
        groups[DW_INDEX_NB_ELEMENTS] = nbElements;
        groups[DW_INDEX_SIZE] = typeSizeOneElement;

        return groups;
    }

    @Override
    public void close() throws IOException {
        // Releases the loaded text; any further generation calls after close will fail with a
        // NullPointerException.
        objdumpString = null;
    }
}
