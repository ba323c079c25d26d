/*
 * Pairs a list of atoms with their serialized parameter buffers, the two arguments evaluation
 * takes, storing both references as given.
 */
package emi.xdsml.analysis.server.atom;

import emi.xdsml.analysis.model.EMIAtom;

import java.util.ArrayList;
import java.util.List;

public class AtomsAndParams {
	private ArrayList<EMIAtom>		atoms;
	private List<byte[]>			params;

	public AtomsAndParams(ArrayList<EMIAtom> atoms, List<byte[]> params) {
		this.atoms = atoms;
		this.params = params;
	}

	public ArrayList<EMIAtom> getAtoms() {
		return atoms;
	}

	public List<byte[]> getParams() {
		return params;
	}
}
