/*
 * Holds one POI DocumentEntry for a cabinet document.
 */
package app.voice2

import org.apache.poi.poifs.filesystem.DocumentEntry

data class CabDocument(
    val entry: DocumentEntry
)
