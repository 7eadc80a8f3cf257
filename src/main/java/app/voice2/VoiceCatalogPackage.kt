package app.voice2

data class VoiceCatalogPackage(val id: String, val sourceId: String, val sourceName: String, val catalogVersion: String, val sourceVersion: String, val url: String, val sizeBytes: Long?, val sizeText: String, val sha1: String, val sha256: String, val format: String, val platform: String, val modelId: String, val header: String, val sku: String, val packageVersion: String, val sampleUrl: String, val pruneCompact: Boolean, val initialAsset: Boolean, val seedOnly: Boolean, val metadata: String, val qualityId: String) {
    val isDownloadable: Boolean
        get() = !seedOnly && !url.startsWith("asset:///");
}
