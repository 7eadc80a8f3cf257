// Adapter: androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider under a minified name (c: item
// count, d(i): key, d.b(key): index).
@file:OptIn(ExperimentalFoundationApi::class)

package s

import androidx.compose.foundation.ExperimentalFoundationApi

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider

class i_2(val provider: LazyLayoutItemProvider) {
    fun c(): Int = provider.itemCount

    fun d(index: Int): Any = provider.getKey(index)

    val d = KeyIndexMap()

    inner class KeyIndexMap {
        fun b(key: Any): Int = provider.getIndex(key)
    }
}
