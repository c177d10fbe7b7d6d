/*
 * Completion flag of a calculation; CalculationStatus stores one for each project time slot.
 */
package eu.alvavan.common.android.model.db;

public enum CalculationState
{
	INCOMPLETE, COMPLETE;
}
