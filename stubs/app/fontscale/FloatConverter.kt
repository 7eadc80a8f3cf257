// Adapter: androidx.compose.ui.unit.fontscaling.FontScaleConverter under an invented readable name
// (fromSpValues: convertSpToDp, toDpValues: convertDpToSp).
package app.fontscale

import androidx.compose.ui.unit.fontscaling.FontScaleConverter

interface FloatConverter : FontScaleConverter {
    fun fromSpValues(spValue: Float): Float

    fun toDpValues(dpValue: Float): Float

    override fun convertSpToDp(sp: Float): Float = fromSpValues(sp)

    override fun convertDpToSp(dp: Float): Float = toDpValues(dp)
}
