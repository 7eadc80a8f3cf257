package app.langid

/**
 * The product-quantised input matrix that [Predictor] reads. Each row is stored as rowCount
 * one-byte codes, one per block of blockSize columns (the last block is lastBlockSize wide); the
 * code picks that block's values from the block's own 256-entry part of table. With scales, a
 * row's byte picks its weight from scaleTable.
 */
class DownloadRequest(
    val dimension: Int,
    val rowCount: Int,
    val blockSize: Int,
    val lastBlockSize: Int,
    val codes: ByteArray,
    val table: FloatArray,
    val scales: ByteArray?,
    val scaleTable: FloatArray?,
)
