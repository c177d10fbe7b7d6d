/*
 * Lists the correlation modes; each constant carries a boolean preselection flag set by its
 * constructor argument, true for five of the eight.
 */
package eu.alvavan.common.correlation;

/**
 * Modes that can be used for correlation.
 */
public enum CorrelationMode {

	NONE(false),
	MANUAL(true),
	AUTO(false),
	AUTO_WITH_PRESELECTION(true),
	AUTO_WITH_INCLUSIVE_PRESELECTION(true),
	PASS_BAND_NORMED(true),
	WAVELET(true),
	BEST(false);

	private final boolean preselection;
	
	private CorrelationMode(boolean preselection) {
		this.preselection = preselection;
	}

}
