package app.pcm;

public final class WatchdogState {

    public final long stallTimeoutNanos;

    public long deadlineNanos;

    public long elapsedMillis;

    public boolean expired;

    public WatchdogState(WatchdogPolicy policy, boolean coldStart, long startTime) {
        // No-progress limit is 10 s, in nanoseconds: 10,000 ms × 1,000,000.
        this.stallTimeoutNanos = 10000000000L;
        // First-PCM budget in milliseconds, converted to nanoseconds
        this.deadlineNanos = (coldStart ? 15000L : 3000L) * 1000000L + startTime;
    }
}
