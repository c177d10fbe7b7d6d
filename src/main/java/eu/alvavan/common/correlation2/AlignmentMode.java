/*
 * Defines three constants, AUTO, TIME and FREQUENCY, naming an alignment mode.
 */
package eu.alvavan.common.correlation2;

public enum AlignmentMode {
    AUTO,
    TIME,
    FREQUENCY
}
