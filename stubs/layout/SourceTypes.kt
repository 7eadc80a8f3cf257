// Adapter: Compose's LayoutDirection and Density under the names lang.util.LanguageUtils uses.
package layout

typealias SourceConfig = androidx.compose.ui.unit.LayoutDirection
typealias SourceOptions = androidx.compose.ui.unit.Density
