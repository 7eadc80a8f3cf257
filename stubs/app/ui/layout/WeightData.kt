// Adapter: foundation-layout's RowColumnParentData (weight and fill) under an invented readable name, in the
// folder of the project's layout copies.
package app.ui.layout

class WeightData {
    @JvmField var weight = 0f
    @JvmField var fill = true
}
