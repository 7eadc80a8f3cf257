package app.pcm

import java.util.concurrent.atomic.AtomicBoolean

/**
 * An engine whose running request has its own cancel flag, swapped for each new request; a flag
 * that is no longer the current one counts as cancelled (DeferredTask kind 3).
 */
interface EngineRequest {
    val cancelFlag: AtomicBoolean?
}
