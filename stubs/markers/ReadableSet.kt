// Adapter: kotlin.jvm.internal.markers.KMutableSet under an invented readable name.
package markers

interface ReadableSet : kotlin.jvm.internal.markers.KMutableSet
