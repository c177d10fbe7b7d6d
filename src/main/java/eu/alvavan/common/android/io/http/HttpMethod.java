/*
 * Request methods an HttpRequest can send; POST is the only one.
 */
package eu.alvavan.common.android.io.http;

/**
 * Request methods of an {@link HttpRequest}.
 */
public enum HttpMethod {
	POST
}
