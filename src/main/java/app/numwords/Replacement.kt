/*
 * Holds replacement text and the start and end offsets it covers.
 */
package app.numwords

class Replacement(val replacement: String, val start: Int, val end: Int)
