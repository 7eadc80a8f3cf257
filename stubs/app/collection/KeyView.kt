// Adapter: a read-only view of a map's key set (kotlin.collections) under an invented name.
package app.collection

class KeyView(keys: Set<String>) : Set<String> by keys
