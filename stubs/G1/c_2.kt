// Adapter: kotlin.jvm.functions.Function1 under a minified name.
package G1

interface c_2<P1, R> : Function1<P1, R>
