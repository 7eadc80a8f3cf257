// Adapter: kotlin.jvm.internal.FunctionReferenceImpl (a bound reference receiver::name with no arguments)
// under an invented readable name; invoking it calls the method.
package app.reference

class BoundMethodReference(
    arity: Int, val receiver: Any?, val owner: Class<*>, val name: String, signature: String, flags: Int, kind: Int,
) : G1.a_2<Any?> {
    override fun a(): Any? = owner.getMethod(name).invoke(receiver)

    override fun equals(other: Any?) = other is BoundMethodReference && other.receiver === receiver && other.name == name

    override fun hashCode() = System.identityHashCode(receiver) * 31 + name.hashCode()
}
