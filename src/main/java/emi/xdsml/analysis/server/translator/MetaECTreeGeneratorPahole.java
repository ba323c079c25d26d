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

//Meta EC Tree : Pahole
public class MetaECTreeGeneratorPahole implements Translator.IMetaECTreeGenerator{
	private static final String PAHOLE_FILE = "interpreter.pahole";
	private File paholeFile;
	private String paholeString;

	/**
	 * Builds its tree from the pahole text file in searchDir; the constructor reads the whole file
	 * and rejects it unless it holds a "Store" structure, so later lookups never start on an empty
	 * or unrelated file.
	 */
	public MetaECTreeGeneratorPahole(String searchDir) throws IOException {
		String paholeFileName = searchDir + "/" + MetaECTreeGeneratorPahole.PAHOLE_FILE;
		this.paholeFile = new File(paholeFileName);

		if (this.paholeFile.exists() && this.paholeFile.isFile()) {
			collectPaholeInformations();

			//Is this Pahole file a Store File?
			if (matchStructure("Store") == null) {
				throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFileName + " is not a valid pahole file");
			}
		}
		else {
			throw new IOException("Pahole (Meta EC Tree Generator): " + paholeFileName + " is not a valid file");
		}
	}

	private void collectPaholeInformations() throws IOException {
		DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(this.paholeFile)));
		// The file length is cast to int, so the buffer is sized once and readFully fills it
		// completely or throws.
		byte[] bytes = new byte[(int)this.paholeFile.length()];

		try {
			dataInputStream.readFully(bytes);
		} catch (IOException e) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + e.getMessage());
		} finally {
			dataInputStream.close();
		}

		// Decoded with the platform default charset; the regexes below only need ASCII
		// identifiers, digits and tabs.
		this.paholeString = new String(bytes);

		if (this.paholeString.length() == 0) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + this.paholeFile.getName() + " is an empty file");
		}
	}

	@Override
	public void generateMetaECTree(MetaECTreeItem treeRoot) throws IOException {
		/*	Type : struct name
		 */
		List<MetaECTreeItem> items = collectItems(treeRoot.getType(), treeRoot.getOffset());

		/*
		 * For each subItem, knowing that each item can be :
		 * - primitive : terminal node
		 * - pointer : terminal node
		 * - array : non-terminal node
		 * - struct : non-terminal node
		 * - union : non-terminal node
		 */
		for (MetaECTreeItem item : items) {
			String typeName = item.getType();

			// A single element that is not primitive, pointer, union or user type is taken to be a
			// struct name and expanded recursively; anything with a count other than 1 goes
			// through the array path, including a count of 0.
			if (item.getNbElements() == 1) {
				if (!isPrimitiveType(typeName) && !isPointerType(typeName) && !isUnion(typeName) && !isUserType(typeName)) {
					generateMetaECTree(item);
				}
			}
			else {	//Array treatment
				generateMetaECTreeFromItemArray(item);
			}

			// Children are appended in the order pahole lists fields, then the union, if any,
			// last.
			treeRoot.getChildren().add(item);
		}
	}

	/**
	 * Splits an array into one child per element, each of size total/count at offset base +
	 * i*size; for example 24 bytes of 3 elements at offset 8 give children at 8, 16 and 24, each 8
	 * bytes long. A count of 0 leaves the array without children.
	 */
	private void generateMetaECTreeFromItemArray(MetaECTreeItem itemArray) throws IOException {
		List<MetaECTreeItem> children = new ArrayList<MetaECTreeItem>();

		if (itemArray.getNbElements() != 0) {
			int sizeElement = itemArray.getSize() / itemArray.getNbElements();
			int offset = itemArray.getOffset();

			for (int i = 0; i < itemArray.getNbElements(); i++) {
				MetaECTreeItem item = new MetaECTreeItem(itemArray.getType(), createArrayItemName(itemArray.getName(), i), 1, offset + i * sizeElement, sizeElement, null);
				children.add(item);

				if (!isPrimitiveType(itemArray.getType()) && !isPointerType(itemArray.getType()) && !isUnion(itemArray.getType()) && !isUserType(itemArray.getType())) {
					generateMetaECTree(item);
				}
			}

			itemArray.getChildren().addAll(children);
		}
	}

	/**
	 * Offsets in pahole are relative to the struct, so globalOffset is added to every field to
	 * make them absolute within the root.
	 */
	private List<MetaECTreeItem> collectItems(String nodeTypeName, int globalOffset) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();

		//Extract paholeStructString
		String paholeStructString = matchStructure(nodeTypeName);

		//Extract size of the structure
		int structSize = matchStructureSize(nodeTypeName, paholeStructString);

		//Extract fields of the structure
		result.addAll(matchStructureFields(paholeStructString, globalOffset, structSize));

		//Union matching
		result.addAll(matchUnion(paholeStructString, globalOffset));

		return result;
	}

	private String matchStructure(String structName) throws IOException {
		// Scans line by line and returns the first struct whose header starts with "struct
		// <name> {", up to and including the first line starting with "}". The brace keeps
		// "Store" from matching a header such as "struct StoreX".
		final String[] lines = this.paholeString.split("\n");
		String struct = "";
		boolean found = false;
		boolean inStruct = false;

		for (int i = 0; !found && i < lines.length; i++) {
			if (lines[i].startsWith("struct " + structName + " {")) {
				inStruct = true;
			}
			else if (inStruct && lines[i].startsWith("}")) {
				struct = struct.concat(lines[i]);
				inStruct = false;
				found = true;
			}

			if (inStruct) {
				struct = struct.concat(lines[i] + "\n");
			}
		}

		if (!found) {
			throw new IOException("Pahole (Meta EC Tree Generator): " + this.paholeFile.getName() + " does not provide the needed " + structName + " structure");
		}

		return struct;
	}

	private int matchStructureSize(String structName, String paholeStructString) throws IOException {
		// Only the size group is used; cachelines and members must still be present for the
		// comment line to match.
		final String pattern = "[/][*] size: (([\\p{Digit}]+)), cachelines: ([\\p{Digit}]+), members: ([\\p{Digit}]+) [*][/]";
		final Pattern regex = Pattern.compile(pattern);
		final Matcher matcher = regex.matcher(paholeStructString);
		final int SIZE_INDEX = 1;

		if (matcher.find()) {
			return Integer.parseInt(matcher.group(SIZE_INDEX));
		}
		else
			throw new IOException("Pahole (Meta EC Tree Generator): " + this.paholeFile.getName() + " does not provide the needed " + structName + " structure size");
	}

	private List<MetaECTreeItem> matchStructureFields(String paholeStructString, int globalOffset, int structSize) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();
		// Type names allow extra words, such as "unsigned int" or "long unsigned int", and any
		// number of trailing " *" pointer marks.
		final String typeNamePattern = "([\\p{Alpha}_][\\p{Alnum}_]*(?:[ ][\\p{Alnum}_]+)*(?:[\\p{Space}][*])*)";	//C89 compliant identifiers for variables (i.e. cannot begin by _[A-Z])
		final String namePattern = "([\\p{Alpha}][\\p{Alnum}_]*)(?:\\[([\\p{Digit}]+)\\])?";		//C89 compliant identifiers for variables (i.e. cannot begin by _[A-Z])
		final String offsetPattern = "([\\p{Digit}]+)";		//Integer value
		final String sizePattern = "([\\p{Digit}]+)";		//Integer value
		// Captures the byte count of a hole comment that directly follows a field. It is used only
		// when a zero-length array is repaired.
		final String paddingPattern = "(?:\n\n\t[/][*] XXX (?:([\\p{Digit}]+)) bytes hole, try to pack [*][/])?";
		final int typeNameIndex = 1, nameIndex = 2, arraySizeIndex = 3, offsetIndex = 4, sizeIndex = 5, paddingIndex = 6;
		// Fields must start with a single tab. That excludes members nested one level deeper
		// inside a union block, which matchUnion handles instead.
		final String pattern = "\t" + typeNamePattern + "[\\p{Space}]+" + namePattern + ";[\\p{Space}]+[/][*][\\p{Space}]+" + offsetPattern + "[\\p{Space}]+" + sizePattern + "[\\p{Space}]+[*][/]" + paddingPattern;
		final Pattern regex = Pattern.compile(pattern);
		final Matcher matcher = regex.matcher(paholeStructString);

		while (matcher.find()) {
			String typeName = matcher.group(typeNameIndex);
			String name = matcher.group(nameIndex);
			int relativeOffset = Integer.parseInt(matcher.group(offsetIndex));
			int offset = globalOffset + relativeOffset;
			int size = Integer.parseInt(matcher.group(sizeIndex));
			String padding = matcher.group(paddingIndex);
			int nbElements = computeNbElements(matcher.group(arraySizeIndex));

			MetaECTreeItem item = new MetaECTreeItem(typeName, name, nbElements, offset, size, null);

			//fix paholeClangBug
			fixPaholeClangBug(item, structSize, padding, relativeOffset);

			//Add to result list
			result.add(item);
		}

		return result;
	}

	private int computeNbElements(String arraySize) {
		if (arraySize != null) {
			return Integer.parseInt(arraySize);
		}
		else {
			return 1;
		}
	}

	/**
	 * When pahole reports an array declared with [0], the array size is recovered here. If no size
	 * was reported, it is taken from the following hole, or otherwise from the remaining bytes up
	 * to the end of the struct; for example a struct of 64 bytes with the field at 48 gives 16.
	 * The element count is then size / element struct size.
	 */
	private void fixPaholeClangBug(MetaECTreeItem item, int structSize, String padding, int relativeOffset) throws IOException {
		if (item.getNbElements() == 0) {
			//Clang Bug Case : set size()
			if (item.getSize() == 0) {
				if (padding != null) {
					item.setSize(Integer.parseInt(padding));
				}
				else
					item.setSize(structSize - relativeOffset);
			}

			// Only an array of structs has an element size to look up.
			if (item.getSize() > 0 && !isPrimitiveType(item.getType()) && !isPointerType(item.getType()) && !isUnion(item.getType()) && !isUserType(item.getType())) {
				//Clang Bug Case : set nbElements()
				String psString = matchStructure(item.getType());
				// Item names go only into the error message; the size is read from psString, which
				// is the struct of the item's type.
				int sSize = matchStructureSize(item.getName(), psString);
				item.setNbElements(item.getSize() / sSize);
			}
		}
	}

	private List<MetaECTreeItem> matchUnion(String paholeStructString, int globalOffset) throws IOException {
		List<MetaECTreeItem> result = new ArrayList<MetaECTreeItem>();
		//union item
		MetaECTreeItem unionItem;

		//matching the union
		final String typeNamePattern = "([\\p{Alpha}][\\p{Alnum}_]*(?:[ ][\\p{Alnum}_]+)*(?:[\\p{Space}][*])*)";	//C89 compliant identifiers for variables (i.e. cannot begin by _[A-Z])
		final String namePattern = "([\\p{Alpha}][\\p{Alnum}_]*)(?:\\[([\\p{Digit}]+)\\])?";		//C89 compliant identifiers for variables (i.e. cannot begin by _[A-Z])
		final String offsetPattern = "([\\p{Digit}]+)";		//Integer value
		final String sizePattern = "([\\p{Digit}]+)";		//Integer value
		final int unionOffsetIndex = 1, unionSizeIndex = 2;
		// Only the first top-level union in a struct is matched. Its body runs up to the line
		// "\n\t};", followed by the union's offset and size comment.
		final String patternUnion = "union \\{(?:.|\n\t[^}])*\n\t};[\\p{Space}]+[/][*][\\p{Space}]+" + offsetPattern + "[\\p{Space}]+" + sizePattern + "[\\p{Space}]+[*][/]";
		final Pattern regexUnion = Pattern.compile(patternUnion);
		final Matcher matcherUnion = regexUnion.matcher(paholeStructString);

		if (matcherUnion.find()) {
			List<MetaECTreeItem> children = new ArrayList<MetaECTreeItem>();
			String union = matcherUnion.group(0);
			int unionOffset = globalOffset + Integer.parseInt(matcherUnion.group(unionOffsetIndex));
			int unionSize = Integer.parseInt(matcherUnion.group(unionSizeIndex));


			//matching children
			final int typeNameIndex = 1, nameIndex = 2, arraySizeIndex = 3, sizeIndex = 4;
			// Union members are indented with two tabs and carry only a size, so every member
			// starts at the union's own offset.
			final String pattern = "\t\t" + typeNamePattern + "[\\p{Space}]+" + namePattern + ";[\\p{Space}]+[/][*][\\p{Space}]+" + sizePattern + "[\\p{Space}]+[*][/]";
			final Pattern regex = Pattern.compile(pattern);
			final Matcher matcher = regex.matcher(union);

			while (matcher.find()) {
				String typeName = matcher.group(typeNameIndex);
				String name = matcher.group(nameIndex);
				int size = Integer.parseInt(matcher.group(sizeIndex));
				int nbElements = computeNbElements(matcher.group(arraySizeIndex));

				//Little Endian : smallest element has the offset
				MetaECTreeItem item = new MetaECTreeItem(typeName, name, nbElements, unionOffset, size, null);
				//Final Union is make by these elements
				children.add(item);
				// A union member is expanded as generateMetaECTree expands a struct field.
				if (nbElements != 1) {
					generateMetaECTreeFromItemArray(item);
				}
				else if (!isPrimitiveType(typeName) && !isPointerType(typeName) && !isUnion(typeName) && !isUserType(typeName)) {
					generateMetaECTree(item);
				}
			}

			unionItem = new MetaECTreeItem("union", "union", 1, unionOffset, unionSize, children);
			result.add(unionItem);
		}

		return result;
	}

	@Override
	public void close() throws IOException {
		// After close, any further tree generation fails with a NullPointerException in
		// matchStructure.
		this.paholeString = null;
	}
}
