/*
 * Describes one voice package in the catalog: its source, versions, download URL, size, checksums
 * and flags.
 */
package app.voice2

data class VoiceCatalogPackage(@JvmField val id: String, val sourceId: String, val sourceName: String, val catalogVersion: String, val sourceVersion: String, @JvmField val url: String, @JvmField val sizeBytes: Long?, val sizeText: String, @JvmField val sha1: String, @JvmField val sha256: String, val format: String, val platform: String, val modelId: String, val header: String, val sku: String, val packageVersion: String, val sampleUrl: String, val pruneCompact: Boolean, val initialAsset: Boolean, val seedOnly: Boolean, val metadata: String, val qualityId: String) {
    val isDownloadable: Boolean
        get() = !seedOnly && !url.startsWith("asset:///");
}
