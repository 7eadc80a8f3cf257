/*
 * Takes a numeric index, reads the element at that position in items and always returns null,
 * whatever the kind is. An index outside the list throws instead of returning.
 */
package app.voice.ui

import kotlin.jvm.internal.Lambda

class IndexGetterLambda(
    val kind: Int,
    val items: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {

        // An argument that is not a Number throws ClassCastException here.
        val index = (p1 as Number).toInt()

        // The element is only read; its value is discarded.
        if (kind == 0) {

            items[index]
            return null
        }

        if (kind == 1) {

            items[index]

            return null
        }

        if (kind == 2) {

            items[index]

            return null
        }

        if (kind == 3) {

            items[index]

            return null
        }

        items[index]
        return null
    }
}
