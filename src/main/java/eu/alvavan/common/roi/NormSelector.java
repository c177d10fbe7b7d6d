package eu.alvavan.common.roi;

import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.spectrum.QualityEstimator;

public class NormSelector {

	protected Correlator	correlator	= new Correlator();
	private DataCurve[]		spectra;

	private final int		minSamples	= 10;

	private double			bestScore;
	private DataCurve		bestSpectrum;
	private DataCurve		bestReference;
	private int				bestIndex;
	private QualityEstimator		scorer;

	public QualityEstimator getScorer() {
		return scorer;
	}

	public NormSelector(DataCurve spectrumA, DataCurve spectrumB) {
		super();
		// The index order matters: toString and getBestIndex rely on 0 none, 1 absGxy, 2
		// spectrumA, 3 spectrumB.
		this.spectra = new DataCurve[] {
						null, // none
						null, // absGxy
						spectrumA,
						spectrumB,
		};
		this.bestIndex = -1;
	}

	/**
	 * Builds the absGxy norm from the correlation of the given frame, applies all norms and returns
	 * the spectrum with the best quality.
	 * 
	 * @param correlations
	 *        the frame correlation bank
	 * @param frameIndex
	 *        index of the correlation used for the absGxy norm
	 * @param traceMask
	 *        mask applied to the correlations
	 * @return the best spectrum, or null if the mask is too short
	 */
	public DataCurve select(FrameCorrelationBank correlations, int frameIndex, DataCurve traceMask) {

		// create absGxy norm curve
		Curve c = correlations.getCorrelations()[frameIndex];
		// Slot 1 is rebuilt on every call from the chosen frame.
		spectra[1] = c.getAmplitudeCurve();
		int maskLen = correlations.getOffsetSamples();

		// block the first offset samples
		for (int i = 0; i <= maskLen; i++)
			spectra[1].setAt(i, Double.POSITIVE_INFINITY);

		// apply all filters, choose best result
		return evaluate(correlations, traceMask);
	}

	/**
	 * Check the quality of the current correlation for each mask in spectra[] and return the best
	 * solution.
	 */
	private DataCurve evaluate(FrameCorrelationBank correlations, DataCurve traceMask) {

		bestScore = Double.NEGATIVE_INFINITY;
		bestSpectrum = null;
		scorer = null;
		bestReference = null;
		bestIndex = -1;

		// give up if the active part of the mask is too short
		int activeSamples = 0;
		for (int i = 0; i < traceMask.getLength(); i++)
			if (traceMask.valueAt(i) != 0)
				activeSamples++;
		// Mask width is measured in axis units (count times delta), not raw samples.
		if (activeSamples * traceMask.getDelta() < minSamples)
			return null;

		for (int i = 0; i < spectra.length; i++) {
			// A null norm means the trace mask is used alone.
			DataCurve ref = (spectra[i] == null) ? traceMask : traceMask.divide(spectra[i]);

			// correlate filtered frames
			FrameCorrelationBank fcb = correlations.applyFilter(ref);
			DataCurve currentSpectrum = correlator.correlate(fcb);
			QualityEstimator currentScorer = new QualityEstimator();
			double currentScore = currentScorer.computeQuality(currentSpectrum);
			// Strict > keeps the earliest norm on ties; if no score beats -infinity, null is
			// returned.
			if (currentScore > bestScore) {
				bestScore = currentScore;
				bestSpectrum = currentSpectrum;
				bestReference = ref;
				bestIndex = i;
				scorer = currentScorer;
			}
		}
		return bestSpectrum;
	}

	public double getBestScore() {
		return bestScore;
	}

	public DataCurve getBestSpectrum() {
		return bestSpectrum;
	}

	public DataCurve getBestReference() {
		return bestReference;
	}

	public int getBestIndex() {
		return bestIndex;
	}

	@Override
	public String toString() {
		if (bestIndex < 0)
			return "no norm";
		switch (bestIndex) {
			case 0:
				return "none";
			case 1:
				return "absGxy";
			case 2:
				return "spectrumA";
			case 3:
				return "spectrumB";
			default:
				return "normIndex=" + bestIndex;
		}
	}

	public void setBestScore(double bestScore) {
		this.bestScore = bestScore;
	}
}
