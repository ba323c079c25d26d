package emi.xdsml.serializer.symbols;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Finds the model elements behind the ids that an interpreter uses, e.g. the id-th instruction.
 * It loads every .xmi file of the model's src/ directory; their metamodel is loaded on demand
 * from the .ecore file that their schema location names.
 */
public class SymbolMatcher {

	private static final String SRC_DIR = "src";

	private final ResourceSet resourceSet = new ResourceSetImpl();

	/**
	 * Loads the model.
	 * @param emiModel the EMI model directory
	 * @param emiHome the EMI home directory (may be null)
	 * @param languageName the language name
	 * @throws IOException if the model has no .xmi file or a file can't be loaded
	 */
	public SymbolMatcher(String emiModel, String emiHome, String languageName) throws IOException {
		// Registered on this resource set only. This lets a .ecore named by a schema location load
		// on demand, alongside the .xmi files.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());

		File srcDir = new File(emiModel, SRC_DIR);
		// listFiles returns null when src/ is not a readable directory. Both that and an empty
		// list end in the exception below.
		File[] xmiFiles = srcDir.listFiles((dir, name) -> name.endsWith(".xmi"));
		if (xmiFiles == null || xmiFiles.length == 0) {
			throw new IOException("Symbol matcher: " + srcDir.getPath() + " holds no .xmi model");
		}
		// listFiles gives no order. Sorting fixes the load order, and searchSymbol counts ids in
		// that order.
		Arrays.sort(xmiFiles);
		for (File xmiFile : xmiFiles) {
			try {
				// With true, the file is loaded now. EMF reports load failures as runtime
				// exceptions, which are turned into an IOException that names the file.
				resourceSet.getResource(URI.createFileURI(xmiFile.getAbsolutePath()), true);
			} catch (RuntimeException e) {
				throw new IOException("Symbol matcher: can't load " + xmiFile.getPath() + " (" + e.getMessage() + ")");
			}
		}
	}

	/**
	 * Returns the id-th element (from 0, in containment order) whose class, or one of its super
	 * classes, is named typeName.
	 * @param typeName the class name
	 * @param id the index of the element among those of the class
	 * @return the element, or null when there is none
	 */
	public EObject searchSymbol(String typeName, int id) {
		int count = 0;
		for (Resource resource : resourceSet.getResources()) {
			// Metamodels loaded on demand sit in the same resource set. Skipping them keeps their
			// elements out of the count.
			if (!resource.getURI().lastSegment().endsWith(".xmi")) continue;
			for (Iterator<EObject> it = resource.getAllContents(); it.hasNext();) {
				EObject eObject = it.next();
				if (isKindOf(eObject.eClass(), typeName)) {
					// Ids run from 0 across all .xmi files in load order. E.g. with 3 matches in
					// a.xmi, id 4 is the second match in b.xmi. A negative id never matches, so
					// null is returned.
					if (count == id) return eObject;
					count++;
				}
			}
		}
		return null;
	}

	private static boolean isKindOf(EClass eClass, String typeName) {
		// Matching is by simple name, so same-named classes of different packages all count.
		if (typeName.equals(eClass.getName())) return true;
		for (EClass superType : eClass.getEAllSuperTypes()) {
			if (typeName.equals(superType.getName())) return true;
		}
		return false;
	}
}
