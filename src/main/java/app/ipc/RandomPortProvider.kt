package app.ipc

import kotlin.jvm.internal.Lambda
import kotlin.random.Random

/** Returns a random number from 65536 up to Int.MAX_VALUE. */
object RandomPortProvider : Lambda<Int>(0), () -> Int {
	/**
	 * The bound plus offset equals 2^31, so the largest result is exactly Int.MAX_VALUE.
	 */
	override fun invoke(): Int = Random.nextInt(2147418112) + 65536
}
