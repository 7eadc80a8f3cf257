// Adapter: Kotlin stdlib's IndexedValue (an element with its index) under the name
// app.tts.service.SortComparator casts to.
package app.dictionary

typealias IndexedEntry = IndexedValue<*>
