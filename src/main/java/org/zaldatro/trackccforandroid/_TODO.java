/*
 * Declares an empty public class with no fields or methods.
 */
package org.zaldatro.trackccforandroid;

public class _TODO {}
