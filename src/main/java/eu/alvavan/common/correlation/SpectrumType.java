/*
 * Names which spectrum to use: none, the absolute cross spectrum, or spectrum A or B.
 */
package eu.alvavan.common.correlation;

public enum SpectrumType {
	NONE,
	ABS_CROSS_SPECTRUM,
	SPECTRUM_A,
	SPECTRUM_B
}
