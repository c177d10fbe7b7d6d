/*
 * Declares an empty public class with no fields or methods.
 */
package eu.alvavan.common.android.model.deployment.service;

public class Placeholder {}
