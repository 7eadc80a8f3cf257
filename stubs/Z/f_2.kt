// Adapter: androidx.compose.ui.geometry.Size (packed in a long) under a minified name (a_3: the packed value).
package Z

class f_2(@JvmField val a_3: Long)
