// Adapter: kotlin.jvm.internal.markers.KMutableList under an invented readable name.
package markers

interface MutableListMarker : kotlin.jvm.internal.markers.KMutableList
