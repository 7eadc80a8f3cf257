// Adapter: kotlin.Unit under a minified name; a is the one value.
package t1

class m_2 private constructor() {
    override fun toString() = "kotlin.Unit"

    companion object {
        @JvmField val a = m_2()
    }
}
