// Adapter: kotlin.sequences.Sequence under a minified name.
package N1

typealias a_2 = Sequence<Any?>
