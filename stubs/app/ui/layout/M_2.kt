// Adapter: androidx.compose.ui.layout.MeasurePolicy under a minified name.
package app.ui.layout

typealias M_2 = androidx.compose.ui.layout.MeasurePolicy
