/*
 * Identifies a node's place in a pipe: at either end, between the ends, or nowhere.
 */
package eu.alvavan.common.android.ui.pipe2;

public enum NodePosition {

    LEFT_NODE,
    RIGHT_NODE,
    INTERMEDIATE_NODE,
    NO_NODE
}
