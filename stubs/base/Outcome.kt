// Adapter: kotlin.Result.exceptionOrNull under an invented readable name.
package base

object Outcome {
    @JvmStatic fun exceptionOrNull(result: Any?): Throwable? = if (result is FailureBox) result.exception else null
}
