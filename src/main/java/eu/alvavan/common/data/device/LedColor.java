/*
 * An LED colour of RED or BLUE, or UNDEFINED, with no fields or methods.
 */
package eu.alvavan.common.data.device;

public enum LedColor {
	RED,BLUE,UNDEFINED
}
