/*
 * Two no-argument callbacks, inflate and deflate, that implementers define.
 */
package org.zaldatro.trackccforandroid;

public interface InflateDeflate {
    void inflate();
    void deflate();
}
