// Stand-in: the library holder of the shared 91-float table that LanguageUtils.getCachedTable fills.
package stream

object SegmentSynthesizer {
    @JvmField
    var cachedTable: FloatArray? = null
}
