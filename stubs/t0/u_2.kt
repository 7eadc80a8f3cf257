// Adapter: androidx.compose.ui.platform.AndroidComposeView (an internal View) under a minified name: the View.
package t0

typealias u_2 = android.view.View
