// Adapter: androidx.activity.result.ActivityResultLauncher under a minified name.
package c

typealias h_2 = androidx.activity.result.ActivityResultLauncher<Any?>
