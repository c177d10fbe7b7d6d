package eu.alvavan.common.android.ui.pipe;

/**
 * An enum to inform the UI processes desires. Regarding the error or progress
 * state or the correlation calculation.
 * 
 */
public enum LeakCalculationResult {
	/**
	 * Values fall into pipe classification, calculation outcome and leak verdict; the activity
	 * treats NO_PIPE as the sign that segments must be created.
	 */
	LEAK_FOUND, NO_LEAK_FOUND, INSUFFICIENT_QUALITY, SINGLE_PIPE, MIXED_PIPE, 
	NO_PIPE, CALCULATION_FAILED, CALCULATION_SUCCESS
}
