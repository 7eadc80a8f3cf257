// Adapter: kotlin.ranges' Int.coerceIn(IntRange) under an invented readable name.
package util

fun clampToRange(value: Int, range: IntRange): Int = value.coerceIn(range)
