/*
 * Tracks a watchdog's next deadline and progress in nanoseconds. The deadline starts at startTime
 * plus 15 s for a cold start or 3 s otherwise.
 */
package app.pcm;

public final class WatchdogState {

    public final long stallWindowNanos;

    public long deadline;

    public long lastProgress;

    public boolean sawProgress;

    public WatchdogState(WatchdogPolicy policy, boolean coldStart, long startTime) {
        // 10000 ms stall window in nanoseconds.
        this.stallWindowNanos = 10000000000L;
        // First-PCM budget in milliseconds, converted to nanoseconds
        this.deadline = (coldStart ? 15000L : 3000L) * 1000000L + startTime;
    }
}
