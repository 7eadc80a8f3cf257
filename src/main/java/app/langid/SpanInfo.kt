/*
 * Holds a read-only offset; source and origin are constructor parameters only, not properties.
 */
package app.langid

class SpanInfo(val offset: Int, source: String, origin: String)
