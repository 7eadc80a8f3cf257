// Adapter: the boxed Compose Velocity (packed x and y) that app.motion.coroutine.AnimationSource returns.
package N0

class o_2(@JvmField val a: Long)
