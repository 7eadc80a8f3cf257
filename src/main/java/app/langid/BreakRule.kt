/*
 * Immutable holder of a break rule's key, category, width, isWide and enName.
 */
package app.langid

class BreakRule(val key: String, val category: Int, val width: Int,
                val isWide: Boolean,
                val enName: String
)
