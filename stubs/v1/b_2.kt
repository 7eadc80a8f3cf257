// Adapter: kotlin.collections.builders.ListBuilder under a minified name.
package v1

class b_2(capacity: Int) : ArrayList<Any?>(capacity)
