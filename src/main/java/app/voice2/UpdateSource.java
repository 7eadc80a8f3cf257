/*
 * Two update sources, MANUAL and CATALOG, with no data attached to either constant.
 */
package app.voice2;

public enum UpdateSource {
    MANUAL,
    CATALOG;

    UpdateSource() {
    }
}
