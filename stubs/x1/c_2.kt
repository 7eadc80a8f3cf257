// Adapter: kotlin.coroutines.Continuation under its minified name.
package x1

interface c_2<T> : kotlin.coroutines.Continuation<T>
