// Adapter: androidx.compose.foundation.gestures.Orientation under a minified name.
package p

typealias V_2 = androidx.compose.foundation.gestures.Orientation
