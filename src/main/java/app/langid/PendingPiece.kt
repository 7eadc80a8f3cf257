/*
 * Bundles a text run with its identifications; only clauseFamily is mutable.
 */
package app.langid

data class PendingPiece(
    val piece: TextRun,
    val family: String?,
    val word: Identification,
    val clause: Identification,
    var clauseFamily: String?,
    val scope: Int,
)
