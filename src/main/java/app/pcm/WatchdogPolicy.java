package app.pcm;

import util.Formatting;

/**
 * Stateless policy object whose settings are the constants shown in toString: 15000 ms and 3000 ms
 * first-PCM limits and a 10000 ms progress limit. Every instance equals every other, and the hash
 * is a fixed value built from those three constants.
 */
public final class WatchdogPolicy {
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WatchdogPolicy)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Long.hashCode(10000L) + Formatting.hashStep(Long.hashCode(15000L) * 31, 31, 3000L);
    }

    public final String toString() {
        return "WatchdogPolicy(coldFirstPcmMillis=15000, warmFirstPcmMillis=3000, progressMillis=10000)";
    }
}
