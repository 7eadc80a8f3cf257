/*
 * Six states of a download, declared as QUEUED, DOWNLOADING, IMPORTING, COMPLETED, FAILED and
 * CANCELED, so ordinals follow that order.
 */
package app.voice2;

public enum DownloadState {
    QUEUED,
    DOWNLOADING,
    IMPORTING,
    COMPLETED,
    FAILED,
    CANCELED;

    DownloadState() {
    }
}
