/*
 * Names the two watchdog triggers: no first PCM in time, or no progress.
 */
package app.pcm;

public enum WatchdogReason {
    FIRST_PCM,
    NO_PROGRESS
}
