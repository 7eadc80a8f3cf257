// Adapter: androidx.compose.ui.input.pointer.util.VelocityTracker under a minified name: a and b the x and
// y trackers (each a library VelocityTracker1D: b its samples, c its index, where setting 0 resets it,
// a(time, value) adds a point), c the last move time.
package n0

import androidx.compose.ui.input.pointer.util.VelocityTracker1D

class c_2 {
    @JvmField val a = Axis()
    @JvmField val b = Axis()
    @JvmField var c = 0L

    class Axis {
        val tracker = VelocityTracker1D(isDataDifferential = false)
        @JvmField val b = arrayOfNulls<Any?>(20)

        var c = 0
            set(value) {
                field = value
                if (value == 0) tracker.resetTracking()
            }

        fun a(time: Long, value: Float) = tracker.addDataPoint(time, value)
    }
}
