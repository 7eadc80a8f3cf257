package components

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceCatalogVoice

/**
 * A row of the package choice (CatalogItemsContent): the package's source name, or its id, which
 * picks it. Smallest form, so that the app's merged lambdas compile; the settings screen's own row
 * (app.voice.PackageRow) takes its place when the screen's files come in.
 */
fun DownloadDialog(voice: VoiceCatalogVoice, voicePackage: VoiceCatalogPackage, onClick: G1.a_2<*>, composer: H.p_2, changed: Int) =
    H.p_2.draw(composer) { Text(voicePackage.sourceName.ifBlank { voicePackage.id }, Modifier.clickable { onClick.a() }) }
