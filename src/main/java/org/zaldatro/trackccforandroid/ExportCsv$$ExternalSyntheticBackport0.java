/*
 * Declares an empty final class with no fields, methods or references to it here.
 */
package org.zaldatro.trackccforandroid;

public final class ExportCsv$$ExternalSyntheticBackport0 {
}
