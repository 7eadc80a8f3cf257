/*
 * Six pack operations, PROBE through DELETE; ordinal() follows declaration order.
 */
package app.langid;

public enum PackOperation {
    PROBE,
    RESTORE,
    ACTIVATE,
    DOWNLOAD,
    CANCEL,
    DELETE;

    PackOperation() {}
}
