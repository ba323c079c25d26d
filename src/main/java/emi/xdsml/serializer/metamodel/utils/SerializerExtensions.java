package emi.xdsml.serializer.metamodel.utils;

import org.eclipse.emf.ecore.EObject;

/**
 * Names given to model elements in the serialized (C) form of a model.
 */
public final class SerializerExtensions {

	private SerializerExtensions() {
	}

	/**
	 * Returns the variable name of a model element: its name, "_", and its class name in lower
	 * case, e.g. an Instruction named load_int gives load_int_instruction.
	 * @param eObject the model element
	 * @return the variable name of the element
	 */
	public static String variableName(EObject eObject) {
		// The name is read reflectively, so any class with a name feature works. A null name
		// appears as "null" in the result.
		Object name = eObject.eGet(eObject.eClass().getEStructuralFeature("name"));
		return name + "_" + eObject.eClass().getName().toLowerCase();
	}
}
