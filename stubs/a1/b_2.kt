// Adapter: androidx.core.provider.FontRequest under a minified name.
package a1

typealias b_2 = androidx.core.provider.FontRequest
