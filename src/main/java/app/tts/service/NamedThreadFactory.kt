/*
 * Names threads by `kind`. Kinds 0 and 1 make daemon threads numbered from 1 through
 * incrementAndGet.
 */
package app.tts.service

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class NamedThreadFactory(val kind: Int) : ThreadFactory {
    val counter: Number = when (kind) {
        1 -> AtomicLong()
        2 -> AtomicInteger(0)
        else -> AtomicLong()
    }

    override fun newThread(task: Runnable): Thread = when (kind) {
        0 -> Thread(task, "Vocalizer-Native-${(counter as AtomicLong).incrementAndGet()}").apply {
            isDaemon = true
        }
        1 -> Thread(task, "Vocalizer-Frontend-Prefetch-${(counter as AtomicLong).incrementAndGet()}").apply {
            isDaemon = true
        }
        else -> Thread(task).apply {
            // Kind 2 numbers threads from 0 through getAndIncrement and leaves their daemon flag
            // as inherited.
            name = "arch_disk_io_" + (counter as AtomicInteger).getAndIncrement()
        }
    }
}
