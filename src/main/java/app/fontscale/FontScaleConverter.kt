/*
 * Converts a float by passing it to the interpolate helper with two equal-length, nonempty tables,
 * in one order or the other depending on direction. Equality, hashing and the text form all use
 * the arrays' contents, not their identities.
 */
package app.fontscale

import app.util.interpolate

/**
 * Maps sp values to dp values by interpolating between two parallel lookup tables.
 */
class FontScaleConverter(
  val fromSpValues: FloatArray,

  val toDpValues: FloatArray
) : FloatConverter {
  init {
    // Throws IllegalArgumentException for tables of different lengths or for two empty tables, so
    // each instance holds at least one pair.
    require(fromSpValues.size == toDpValues.size && fromSpValues.isNotEmpty()) {
      "Array lengths must match and be nonzero"
    }
  }

  override fun fromSpValues(spValue: Float): Float =
    spValue.interpolate(toDpValues, fromSpValues)

  override fun toDpValues(dpValue: Float): Float =
    dpValue.interpolate(fromSpValues, toDpValues)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FontScaleConverter) return false

    return fromSpValues.contentEquals(other.fromSpValues) &&
      toDpValues.contentEquals(other.toDpValues)
  }

  override fun hashCode(): Int {
    var result = fromSpValues.contentHashCode()
    result = 31 * result + toDpValues.contentHashCode()
    return result
  }

  override fun toString(): String =
    "FontScaleConverter{" +
      "fromSpValues=${fromSpValues.contentToString()}, " +
      "toDpValues=${toDpValues.contentToString()}" +
      "}"
}
