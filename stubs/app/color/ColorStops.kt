// Adapter: androidx.core's colour-resource helpers (ColorStateListInflaterCompat, the gradient
// colour stops and the GradientColor/GradientColorItem styleables) under the names
// app.parse.ParseState uses.
package app.color

import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.AttributeSet
import androidx.core.content.res.ColorStateListInflaterCompat
import org.xmlpull.v1.XmlPullParser

object ColorStateLists {
    fun inflate(resources: Resources, parser: XmlPullParser, attrs: AttributeSet, theme: Resources.Theme?): ColorStateList =
        ColorStateListInflaterCompat.createFromXmlInner(resources, parser, attrs, theme)
}

object GradientStyleables {
    val GRADIENT: IntArray = androidx.core.R.styleable.GradientColor
    val ITEM: IntArray = androidx.core.R.styleable.GradientColorItem
}

class ColorStop(val offset: Float, val color: Int)

class ColorStops(val colors: IntArray, val offsets: FloatArray?) {
    constructor(colors: List<Int>, offsets: List<Float>) : this(colors.toIntArray(), offsets.toFloatArray())
    constructor(start: Int, end: Int) : this(intArrayOf(start, end), floatArrayOf(0f, 1f))
    constructor(start: Int, center: Int, end: Int) : this(intArrayOf(start, center, end), floatArrayOf(0f, 0.5f, 1f))
}
