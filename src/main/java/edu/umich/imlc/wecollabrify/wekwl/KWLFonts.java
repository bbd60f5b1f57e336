/*
 * Empty class with no fields or methods.
 */
package edu.umich.imlc.wecollabrify.wekwl;

public class KWLFonts {
}
