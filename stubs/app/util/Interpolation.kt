// Adapter: the lookup-and-interpolate step of androidx.compose.ui.unit.fontscaling's FontScaleConverterTable
// under an invented readable name: this value looked up in source and interpolated into target.
package app.util

import androidx.compose.ui.unit.fontscaling.FontScaleConverterTable

fun Float.interpolate(target: FloatArray, source: FloatArray): Float = FontScaleConverterTable(source, target).convertSpToDp(this)
