/*
 * Abstract base for normalizers that extend SinkBinder. It holds reference and candidate feature
 * range lists, selected indices, a Correlator, order bounds, and a list of named reference value
 * arrays seeded by the constructor. The nested NormResult bundles two curves, two range lists and
 * indices, and can locate the first candidate range within the spectra list.
 */
package eu.alvavan.common.roi;

import eu.alvavan.common.binding.SinkBinder;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.spectrum.Range;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractNormalizer extends SinkBinder {

	protected List<Range>	referenceFeatures;
	protected List<Range>	candidateFeatures;
	protected int[]			selectedIndices;

	protected Correlator	correlator	= new Correlator();

	protected int minOrder = 2;
	protected int maxOrder = 3;
	/**
	 * Starts with room for 64 entries; the constructor adds two entries, each holding a single
	 * value.
	 */
	List<ReferenceEntry> references = new ArrayList<ReferenceEntry>(64);

	class ReferenceEntry {
		String name;
		double[] values;
		public ReferenceEntry(String name, double[] values) {
			this.name = name;
			this.values = values;
		}

	}

	// construction ////////////////////////////////////////////////////////////

	protected AbstractNormalizer(String name) {
		super(name);

		// Entries are appended in this order, so the first reference is always at index 0.
		references.add(new ReferenceEntry("450TM194m", new double[] { 41.5 }));
		references.add(new ReferenceEntry("Department of Community-Steel-150-96", new double[] { 37.6 }));
	}

	// nested classes //////////////////////////////////////////////////////////

	public class NormResult {
		protected DataCurve first;
		protected DataCurve second;
		protected List<Range> spectra;
		protected List<Range> candidates;
		protected int[] indices;

		/**
		 * Stores the given lists and array references as passed, without copying them.
		 */
		public NormResult(DataCurve first, DataCurve second, List<Range> spectra, List<Range> candidates, int[] indices) {
			this.first = first;
			this.second = second;
			this.spectra = spectra;
			this.candidates = candidates;
			this.indices = indices;
		}

		public DataCurve getFirst() {
			return first;
		}

		public List<Range> getSpectra() {
			return spectra;
		}

		public List<Range> getCandidates() {
			return candidates;
		}

		public int[] getIndices() {
			return indices;
		}

		/**
		 * Returns the position in spectra of the first range that equals candidates.get(0),
		 * compared with equals. If that range appears more than once, the earliest position wins.
		 * Throws IllegalStateException if either list is null, if candidates is empty, or if no
		 * match exists.
		 */
		public int indexOfFirstCandidate() {
			if (spectra == null || candidates == null || candidates.size() < 1)
				throw new IllegalStateException();
			Range region = candidates.get(0);
			for (int i = 0; i < spectra.size(); i++) {
				if (spectra.get(i).equals(region))
					return i;
			}
			throw new IllegalStateException();
		}
	}

}
