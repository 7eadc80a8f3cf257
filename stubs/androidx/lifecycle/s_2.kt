// Adapter: androidx.lifecycle.LifecycleOwner under a minified name (c: lifecycle, whose f is
// removeObserver).
package androidx.lifecycle

class s_2(val owner: LifecycleOwner) {
    fun c() = Observers(owner.lifecycle)

    class Observers(val lifecycle: Lifecycle) {
        fun f(observer: LifecycleObserver) = lifecycle.removeObserver(observer)
    }
}
