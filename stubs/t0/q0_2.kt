// Adapter: kotlin.jvm.internal.Ref.ObjectRef (a one-value holder) under a minified name (a: the value).
package t0

class q0_2 {
    @JvmField var a: Any? = null
}
