// Adapter: the iterator of a transformed sequence (TransformingSequence) under a minified name.
package N1

class c_2(sequence: Sequence<*>) : Iterator<Any?> by sequence.iterator()
