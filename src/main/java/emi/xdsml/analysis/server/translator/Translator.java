package emi.xdsml.analysis.server.translator;

import emi.xdsml.analysis.model.EMIConfiguration;
import emi.xdsml.analysis.model.EMIFireableTransition;
import emi.xdsml.analysis.server.log.Log;
import emi.xdsml.serializer.metamodel.utils.SerializerExtensions;
import emi.xdsml.serializer.symbols.SymbolMatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Translates the low level observed data (such as a store of the frame
 * stack of an interpreter) into meaningful objects for the end-user (such
 * as transformation models).
 */
public final class Translator
{	
	/**
	 * Used by TranslatorFactory when no dwarf tool is given.
	 */
	public final static String DEFAULT_DWARF_TOOL = "pahole";
	
	/**
	 * Static and shared by all translators; the factory overwrites it whenever a language name is
	 * passed.
	 */
	private static String languageName = "DSML";

	/**
	 * Set the language name (in upper case) which is used as a filter on the EMI model.
	 * The language name is used to filter the variables and the data types.
	 * Only the item names and types starting with [languageName]_ (for example DSML_, XDSML_, etc.) are taken into account.
	 * The default filter is "DSML_".
	 * @param languageName the language name
	 */
	public static void setLanguageName(String languageName) {
		// No case change is made here; callers pass the upper-case form, as the factory does.
		Translator.languageName = languageName;
	}
	
	/**
	 * Item of the MetaEC (generated from the initial EMI model - '/emi/model/emi.json' file).
	 *
	 */
	public static class MetaECTreeItem {
		
		// type (it can have the following formats: primitiveType, primitiveType*, userType, userType*, array (its name is "anArrayName[i]"))
		private String type;
		// name
		private String name;
		// number of elements (if there are inner components)
		private int nbElements;
		// offset (can be relative to the beginning of the configuration, or to the beginning of the primary entity of the item)
		private int offset;
		// size
		private int size;
		// children (not empty only if the item is a nested entity)
		private final List<MetaECTreeItem> children = new ArrayList<MetaECTreeItem>();
		// the parent of this item. Used for computing data such as the instruction name.
		private MetaECTreeItem parent;
		// target endianness detected at the runtime
		private static EndiannessDetection.Endianness endianness;
		// symbol matcher. Used for resolving data (such as the instruction name).
		private static SymbolMatcher symbolMatcher;				
				
		/**
		 * Creates a Meta EMI configuration item.
		 * @param type the type
		 * @param name the name
		 * @param nbElements the number of elements
		 * @param offset the offset
		 * @param size the size
		 * @param children the children items, or null for none
		 */
		public MetaECTreeItem(String type, String name, int nbElements, int offset, int size, List<MetaECTreeItem> children) {
			this.type = type;
			this.name = name;
			this.nbElements = nbElements;
			this.offset = offset;
			this.size = size;
			if (children != null) {
				this.children.addAll(children);
			}
		}				
		
		/**
		 * Returns the type
		 * @return the type
		 */
		public String getType() {
			return type;
		}
		
		/**
		 * Returns the name
		 * @return the name
		 */
		public String getName() {
			return name;
		}
				
		/**
		 * Returns the number of elements
		 * @return the number of elements
		 */
		public int getNbElements() {
			return nbElements;
		}		

		/**
		 * Sets the number of elements
		 * @param nbElements the number of elements
		 */
		public void setNbElements(int nbElements) {
			this.nbElements = nbElements;
		}
		
		/**
		 * Returns the offset (address)
		 * @return the offset (address)
		 */
		public int getOffset() {
			return offset;
		}

		/**
		 * Returns the size
		 * @return the size
		 */
		public int getSize() {
			return size;
		}
		
		/**
		 * Sets the size
		 * @param size the size
		 */
		public void setSize(int size) {
			this.size = size;
		}
		
		/**
		 * Returns a list of (nested) MetaECTreeItem
		 * @return the list of (nested) MetaECTreeItem or an empty list if the item has no children 
		 */
		public List<MetaECTreeItem> getChildren() {
			return children;
		}
		
		/**
		 * Returns <code>false</code> if the MetaECTreeItem contains another list of MetaECTreeItem, <code>true</code> otherwise.
		 * @return <code>true</code> if the item has no children, <code>false</code> otherwise
		 */
		public boolean isLeaf() {
			return children == null || children.size() == 0;
		}
		
		@Override
		public String toString() {
			return type + " " + name + " (nb: " + nbElements + ", offset: " + offset + " size: " + size + " children: " + children.size() + ")";
		}
		
		/**
		 * Displays details about the item and iterates recursively on children.
		 * @param level the level of the item from the MetaECTree root starting at 0
		 * @param last <code>true</code> if it is the last child of the parent items, <code>false</code> otherwise
		 * @param connectParent the list of levels where lines (connecting parents and child items) have to be drawn
		 */
		public void display(int level, Boolean last, boolean[] connectParent) {
			// The tree is printed through Log.d, one line per item, prefixed with box-drawing
			// connectors built from connectParent.
			StringBuffer indent = new StringBuffer();
			
			if (level > 0) {
				// Levels above the parent draw a vertical bar only where an ancestor still has
				// siblings below it; connectParent must hold at least level - 1 entries.
				for (int i = 0; i < level - 1; i++) {
					indent.append(connectParent[i] ? " \u2502 " : "   ");
				}
				// The last child of a parent gets a corner connector, the others a tee, so the
				// vertical line stops after the final child.
				indent.append(last ? " \u2514\u2500 " : " \u251c\u2500 ");
			}
			Log.d("[MetaECTree] " + indent.toString() + toString());
			
			// The copy is one longer than the current level so that children can read an entry for
			// this item's own level; the caller's array is never modified.
			boolean[] cParent = new boolean[level + 1];
			for (int i = 0; i < connectParent.length; i++) {
				cParent[i] = connectParent[i];			
			}
			// This item's level is marked as connected by default, so its children draw a bar
			// under it.
			cParent[cParent.length - 1] = true;
			// For level 0 this indexes -1; the root is displayed with last set to false, so this
			// line is not reached for it.
			if (last) {
				cParent[level - 1] = false;
			}
			
			// The index is counted from 1 so that the final child sees index == children.size()
			// and is drawn as the last one.
			int index = 0;
			for (MetaECTreeItem child : children) {
				index++;				
				child.display(level + 1, index == children.size(), cParent);
			}
		}
		
		/**
		 * Sets the parent of all children and iterates recursively on them.
		 * @param parent the item to set as the parent to children items.
		 */
		public void computeParent(MetaECTreeItem parent) {
			// The root receives null, which computeValue uses to skip instruction-name resolution
			// for an item without a parent.
			this.parent = parent;
			for (MetaECTreeItem child : children) {
				child.computeParent(this);
			}
		}		
		
		/**
		 * Computes the value in the configuration byte array from the data type and offset.
		 * @param configuration the configuration of the interpreter memory store
		 * @return the value as a string or "***error***" if there is a data type problem
		 */
		public String computeValue(EMIConfiguration configuration) {
			// Values are read from the configuration's byte buffer at this item's offset and size;
			// size picks the width of the read.
			String value = null;
			
			// Pointer types are shown as hexadecimal; only 4 and 8 byte pointers are supported,
			// any other size yields "***error***".
			if (getType().endsWith("*")) {
				
				// hexadecimal conversions
				switch (size) {
					
					case 4 : {
						// transform the value to a hexadecimal integer representation
						int intValue = configuration.getData().getInt(offset);  
						// The buffer is read in its own order and reversed for a little-endian
						// target, so the result matches the target layout only while the buffer
						// itself reads big-endian.
						if (endianness == EndiannessDetection.Endianness.LITTLE_ENDIAN) {
							intValue = Integer.reverseBytes(intValue);
						}						
						value = "0x" + Integer.toHexString(intValue);
						break;
					}
					
					case 8 : {
						// very tricky code for retrieving a double value, according to the endianness
						ByteBuffer bb = ByteBuffer.wrap(configuration.getData().array());
						double doubleValue = configuration.getData().getDouble(offset);
						if (endianness == EndiannessDetection.Endianness.LITTLE_ENDIAN) {
							doubleValue = bb.order(ByteOrder.LITTLE_ENDIAN).getDouble(offset);
						}
						else {
							doubleValue = bb.order(ByteOrder.BIG_ENDIAN).getDouble(offset);
						}
						
						// transform the value to a hexadecimal long representation						
						long doubleAsLong = Double.doubleToRawLongBits(doubleValue);
						value = "0x" + Long.toHexString(doubleAsLong);
						break;
					}
					
					default : {
						value = "***error***";
						break;
					}
				}
			}
			else {
				
				// decimal conversions
				switch (size) {
					// A zero-size item, such as a struct container, has no value of its own and is
					// shown as an empty string.
					case 0 : {
						value = "";
						break;
					}
					case 1 : {
						// A single byte is read signed, so 0xFF is shown as -1.
						value = Integer.toString(configuration.getData().get(offset));
						break;
					}
					// Example: bytes 01 00 00 00 read as 0x01000000 and, on a little-endian
					// target, are reversed to 1.
					case 4 : {
						int intValue = configuration.getData().getInt(offset);
						if (endianness == EndiannessDetection.Endianness.LITTLE_ENDIAN) {
							intValue = Integer.reverseBytes(intValue);
						}						
						value = Integer.toString(intValue);
						break;
					}
					case 8 : {
						// very tricky code for retrieving a double value, according to the endianness
						ByteBuffer bb = ByteBuffer.wrap(configuration.getData().array());
						double doubleValue = configuration.getData().getDouble(offset);
						if (endianness == EndiannessDetection.Endianness.LITTLE_ENDIAN) {
							doubleValue = bb.order(ByteOrder.LITTLE_ENDIAN).getDouble(offset);
						}
						else {
							doubleValue = bb.order(ByteOrder.BIG_ENDIAN).getDouble(offset);
						}						
						// Only a double is shown as one; any other 8-byte value, such as a long
						// or a uint64_t, is an integer read in the same byte order.
						value = getType().startsWith("double") ? Double.toString(doubleValue) : Long.toString(bb.getLong(offset));
						break;
					}
					default : {
						value = "***error***";
						break;
					}
				}
			}
			
			// read the instruction name if it is an instruction
			if ("instruction".equals(name) && parent != null) {
				value = resolveInstructionName(symbolMatcher, Integer.parseInt(value));
			}
			
			return value;
		}
	}
	
	/**
	 * An EMIFireableTransition item used by a translator.
	 *
	 */
	public static class MetaEFT {
		
		// the instruction name
		private String instruction;
		
        // the program counter value (for ordering purpose)
		private String counter;
		
		// the kind of transition id (id > 0, no_transition_id, initial_transition_id)
		private TransitionIdKind transitionIdKind;
					
		/**
		 * Creates a MetaEFT with the name of the instruction and its program counter value.
		 * @param instruction the name of the instruction of the fireable transition
		 * @param counter the program counter of the fireable transition
		 * @param transitionIdKind the kind of transition
		 */
		public MetaEFT(String instruction, String counter, TransitionIdKind transitionIdKind) {
			this.instruction = instruction;
			this.counter = counter;
			this.transitionIdKind = transitionIdKind;
		}
	 
		/**
		 * Returns the instruction name.
		 * @return the instruction name
		 */
		public String getInstruction() {
			return instruction;
		}
				
		/**
		 * Returns the program counter value related to this fireable transition.
		 * @return the program counter value
		 */
		public String getCounter() {
			return counter;
		}
		
		/**
		 * Returns the kind of transition
		 * @return the kind of transition
		 */
		public TransitionIdKind getTransitionIdKind() {
			return transitionIdKind;
		}
		
		@Override
		public String toString() {
			return "instruction: " + getInstruction() + " counter: " + getCounter();
		}
	}
	
	/**
	 * The generator to use for creating the MetaEC item tree from the EMI configuration of the interpreted language ('emi.json' file). 
	 *
	 */
	public interface IMetaECTreeGenerator {
		public void generateMetaECTree(MetaECTreeItem metaECTreeRoot) throws IOException;
		public void close() throws IOException;
	}
	
	/**
	 * The builder of translation for models (configuration and fireable transitions)
	 *
	 */
	public interface ITranslationBuilder {
		public String translate(EMIConfiguration configuration, MetaECTreeItem metaECTreeRoot);
		public String translate(List<MetaEFT> listEFT);
	}
	
	private boolean log;
	
	// the root of the MetaEC item tree
	private MetaECTreeItem metaECTreeRoot;	
	
	// the generator used for building the MetaEC (from the EMI configuration of the interpreted language)
	private IMetaECTreeGenerator metaECTreeGenerator;
	
	// the builder used for building the translation of EMI models
	private ITranslationBuilder translationBuilder;
	
	// the symbol matcher used to get the instruction names from their int values
	private SymbolMatcher symbolMatcher;
	
	
	/**
	 * Indicates if the translation contains logging information.
	 * @return true if the translation contains logging information, false otherwise
	 */
	public boolean hasLog() {
		return log;
	}
	
	/**
	 * Creates a Translator (only way to create a translator is using the TranslatorFactory)
	 * @throws IOException if an exception occurs when creating the Translator
	 */
	Translator(String searchDir, String emiModel, String emiHome, IMetaECTreeGenerator metaECTreeGenerator, ITranslationBuilder translationBuilder, boolean log) throws IOException
	{
		// The constructor steps depend on order: the tree is generated and the generator closed
		// before parents are linked.
		this.log = log;
		
		// the dwarf file visitor and the JSON builder
		this.metaECTreeGenerator = metaECTreeGenerator;
		this.translationBuilder = translationBuilder;
			
		// creates a symbol matcher for reading info on model elements, e.g. names of instructions
		symbolMatcher = new SymbolMatcher(emiModel, emiHome, languageName);
			
		// generates the MetaEC item tree	
		metaECTreeRoot = new MetaECTreeItem("Store", "store", 1, 0, 0, null);
		try {
			this.metaECTreeGenerator.generateMetaECTree(metaECTreeRoot);
		} finally {
			this.metaECTreeGenerator.close();
		}
		// Parents must be set after generation, since computeValue relies on them to detect
		// instruction items.
		metaECTreeRoot.computeParent(null); // finally, set the parent references
		// finds the target endianness
		MetaECTreeItem.endianness = EndiannessDetection.detectEndianness(searchDir); 
		MetaECTreeItem.symbolMatcher = symbolMatcher;
	}
	
	/**
	 * Returns the root of the MetaEC item tree
	 * @return the root of the MetaEC item tree
	 */
	public MetaECTreeItem getMetaECTreeRoot() {
		return metaECTreeRoot;
	}
	
	/**
	 * Returns the SymbolMatcher used by the Translator. Can be useful for runtime tools.
	 * @return the SymbolMatched used by the Translator
	 */
	public SymbolMatcher getSymbolMatcher() {
		return symbolMatcher;
	}
	
	/**
	 * Resolves the String name of the intruction from the int identifier.
	 * @param symbolMatcher the symbol matcher allowing to resolve name of instructions (e.g. load_int_instruction)
	 * @param id the instruction identifier (e.g. 29 or 5)
	 * @return the String name of the instruction taken from the int identifier
	 */
	private static String resolveInstructionName(SymbolMatcher symbolMatcher, int id) {
		String symbol = null;
		
		// An identifier of -1 is shown as "none" without asking the symbol matcher.
		if (id == -1) {
			symbol = "none";
		}
		else {
			// When no Instruction symbol matches, the numeric identifier is returned as text so
			// the translation still shows something.
			EObject eObject = symbolMatcher.searchSymbol("Instruction", id);
			if (eObject != null) {
				// if symbol is found
				symbol = SerializerExtensions.variableName(eObject);
			}
			else {
				// otherwise return the id
				symbol = Integer.toString(id);
			}			
		}
		
		return symbol;
	}
	
	/**
	 * Translate an EMIConfiguration to a string representation from the MetaEMI tree
	 * @param configuration the configuration to transform
	 * @return the string representation of the configuration
	 * @throws TranslatorException if a problem occurs during the translation
	 */
	public String translate(EMIConfiguration configuration) throws TranslatorException {
		return translationBuilder.translate(configuration, metaECTreeRoot);
	}
	
	/**
	 * Translate a fireable transition to a string representation
	 * @param transition the fireable transition to transform
	 * @return the string representation of the fireable transition
	 * @throws TranslatorException if a problem occurs during the translation
	 */
	public String translate(EMIFireableTransition transition) throws TranslatorException {
		List<MetaEFT> listEFT = new ArrayList<MetaEFT>();
		
		// manage special kind of transitions (no_transition_id and initial_transition_id) that contain no instruction id
		int transitionId = transition.getInstructionId();
		TransitionIdKind transitionIdKind = TransitionIdKind.getTransitionIdKindByValue(transitionId);
		if ((transitionId == TransitionIdKind.NO_TRANSITION_ID.getValue()) || (transitionId == TransitionIdKind.INITIAL_TRANSITION_ID.getValue()))
		{
			// add a meta EMI transition without an instruction name (to display the special kind of transition instead)
			listEFT.add(new MetaEFT(null, null, transitionIdKind));
			return translationBuilder.translate(listEFT);
		}
		
		String instruction = resolveInstructionName(symbolMatcher, transition.getInstructionId());
		String counter = Integer.toString(transition.getCounter());		
		listEFT.add(new MetaEFT(instruction, counter, transitionIdKind));
		return translationBuilder.translate(listEFT);
	}
		
	/**
	 * Displays the MetaEC tree (taken from the initial EMI model - '/emi/model/emi.json' file).
	 */
	public void displayMetaECTree() {				
		// Endianness is static and set only by a constructor, so this fails if no Translator has
		// been built yet.
		Log.d("Target endianness: " + MetaECTreeItem.endianness.getValue());	
		if (metaECTreeRoot != null) {
			// The root is drawn at level 0 with an empty parent-connection array.
			metaECTreeRoot.display(0, false, new boolean[]{});
		}
		else {
			Log.d("[MetaECTree] The meta EMI configuration tree is null (bug)");
		}
	}

	/**
	 * Creates a meta EMI configuration item name for an element of an array.
	 * @param itemName the item (array) name
	 * @param index the index of the element (array)
	 * @return an item name for an element of an array
	 */
	public static String createArrayItemName(String itemName, int index) {
		return itemName + "[" + index + "]";
	}
	
    /**
     * Indicates if the data type is a primitive type allowed for a MetaEC item.
     * @param typeName the data type name
     * @return true if the data type is a primitive type, false otherwise
     */	
	public static boolean isPrimitiveType(String typeName) {
		// Matching is by prefix or "_t" suffix, so "int*" and "char[8]" count as primitive too;
		// an enumeration is a primitive value.
		return typeName != null
				&& (typeName.startsWith("int")
					|| typeName.startsWith("unsigned int")
					|| typeName.startsWith("long ")
					|| typeName.startsWith("enum")
					|| typeName.startsWith("char")
					|| typeName.startsWith("unsigned char")
					|| typeName.startsWith("bool")
					|| typeName.startsWith("_Bool")
					|| typeName.startsWith("double")
					|| typeName.endsWith("_t"));
	}
	
	/**
	 * Indicates if the data type is a union (dwarf type unclear).
     * @param typeName the data type name
     * @return true if the data type is a  union name, false otherwise
	 */
	public static boolean isUnion(String typeName) {
		return typeName != null && typeName.startsWith("union");
	}
	
	/**
	 * Indicates if the data type represents an EMI language name (<code>[languageName]_</code>).
     * @param typeName the data type name
     * @return true if it represents an EMI language name, false otherwise
	 */
	public static boolean isDSMLType(String typeName) {
		// The filter is read at call time, so it follows any later setLanguageName call, including
		// one made by another Translator build.
		return typeName != null && typeName.startsWith(languageName + "_");
	}
	
	/**
	 * Indicates if the data type represents a user type (ends with '_ut').
     * @param typeName the data type name
     * @return true if it represents a user type, false otherwise
	 */
	public static boolean isUserType(String typeName) {
		return typeName != null && typeName.endsWith("_ut");
	}
	
    /**
     * Indicates if the data type represents a pointer type (ends with '*').
     * @param typeName the data type name
     * @return true if it represents a pointer type, false otherwise
     */
	public static boolean isPointerType(String typeName) {
		return typeName != null && typeName.endsWith("*");
	}
}
