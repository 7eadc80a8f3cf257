/*
 * Twelve pack states; ordinals follow declaration order, so reordering changes ordinal() values.
 */
package app.langid;

public enum PackState {
    MISSING,
    CONFIRM_DOWNLOAD,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    ENABLING,
    READY,
    CANCELING,
    FAILED,
    CANCELED,
    DELETING,
    DELETE_FAILED;

    PackState() {}
}
