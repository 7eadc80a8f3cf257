/*
 * Draws one row of a list of VoiceCatalogPackage items. It takes the item scope, an index n,
 * lastXLazyItemScope and an integer of flags, picks items[n] and passes it to PackageRow together
 * with the shared downloadState. The flags decide whether the row body runs or only
 * lastXLazyItemScope.M() is called. The row's action is an ItemAction that wraps onDownload and
 * the item. It is kept between calls and rebuilt only when f reports a change in either of them.
 */
package app.voice.ui

import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceCatalogVoice
import app.voice.PackageRow

class CatalogItemsContent(
    val items: ArrayList<VoiceCatalogPackage>,
    val downloadState: VoiceCatalogVoice,
    val onDownload: Function1<Any?, Any?>
) : kotlin.jvm.internal.Lambda<Any>(4), G1.g_2<Any?, Comparable<*>?, Any?, Any?, Any> {

    override fun f(
        itemsIndexedLazyItemScope: Any?,
        n: Comparable<*>?,
        lastXLazyItemScope: Any?,
        composableLambdaDjB99Vw: Any?
    ): Any {
        val itemsIndexedLazyItemScope = itemsIndexedLazyItemScope as s.c_2
        val n = (n as Number).toInt()
        val lastXLazyItemScope = lastXLazyItemScope as H.p_2
        val i = (composableLambdaDjB99Vw as Number).toInt()
        // Fold the changed state of the scope and the index into the flags.
        var i2: Int
        if ((i and 6) == 0) {
            i2 = i or (if (lastXLazyItemScope.f(itemsIndexedLazyItemScope)) 4 else 2)
        } else {
            i2 = i
        }
        val i3 = i2 and 48
        var i4 = i2
        if (i3 == 0) {
            i4 = i2 or (if (lastXLazyItemScope.d(n)) 32 else 16)
        }
        // Worked case: with i = 128, f false and d(n) false, i4 is 128|2|16 = 146, so the body is
        // skipped when y() returns true. With i = 0 and the same answers, i4 is 18 and the body
        // runs.
        if ((i4 and 147) != 146 || !lastXLazyItemScope.y()) {
            val item = items[n]

            lastXLazyItemScope.R(1359864566)

            lastXLazyItemScope.R(-1633490746)
            val changed = lastXLazyItemScope.f(onDownload) or lastXLazyItemScope.f(item)
            var rememberedValue = lastXLazyItemScope.H()
            if (changed || rememberedValue === H.l_2.a) {
                rememberedValue = ItemAction(onDownload, 2, item)
                lastXLazyItemScope.a0(rememberedValue)
            }
            lastXLazyItemScope.p(false)

            PackageRow(
                downloadState,
                item,
                rememberedValue as G1.a_2<*>,
                lastXLazyItemScope,
                0
            )
            lastXLazyItemScope.p(false)
        } else {
            lastXLazyItemScope.M()
        }
        return Unit
    }
}
