// Adapter: the scroll capture candidate consumer ((ScrollCaptureCandidate) -> Unit) under a minified name.
package y0

typealias j_2 = (l_2) -> Unit
