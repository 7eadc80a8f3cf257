// Adapter: kotlin.Unit under an invented readable name.
package base

class UnitValue private constructor() {
    override fun toString() = "kotlin.Unit"

    companion object {
        @JvmField val INSTANCE = UnitValue()
    }
}
