// Adapter: Composer.Empty under a minified name. The composer adapter's H() returns it for an empty slot.
package H

object l_2 {
    @JvmField val a = V_2()
}
