// Adapter: kotlin.Result.Failure (the failed value) under an invented readable name.
package base

class FailureBox(@JvmField val exception: Throwable)
