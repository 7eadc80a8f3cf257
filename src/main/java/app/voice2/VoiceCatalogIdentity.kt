/*
 * Groups a catalog voice with its package, language3, optional country3 and quality model.
 */
package app.voice2

data class VoiceCatalogIdentity(
    val voice: VoiceCatalogVoice,
    val packageInfo: VoiceCatalogPackage,
    val language3: String,
    val country3: String?,
    val qualityModel: String?,
)
