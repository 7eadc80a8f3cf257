/*
 * Shows a language model download as a column: an announcement line, then the name with its
 * percent and formatted size, then a linear bar, then a fixed note that basic detection stays in
 * use. Both texts are read from MutableState holders during composition, so changing either one
 * recomposes this column.
 */
package app.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.langid.LanguageModelProgress

@Composable
internal fun LanguageDownloadProgress(
    languageName: String,
    percent: Int,
    progress: MutableState<LanguageModelProgress>,
    progressText: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The polite live region makes screen readers announce changes to progressText without
        // cutting off speech already in progress.
        Text(
            progressText.value,
            modifier = Modifier
                .testTag("language-enhancement-announcement")
                .semantics { liveRegion = LiveRegionMode.Polite }
        )
        Text(
            "$languageName：$percent%，${progress.value.formatDownloadProgress()}",
            modifier = Modifier.testTag("language-enhancement-download-size")
        )
        // percent is divided by 100, so 45 gives 0.45, and progressSemantics reports the same
        // fraction to accessibility services.
        LinearProgressIndicator(
            progress = { percent / 100f },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("language-enhancement-progress")
                .semantics(properties = progressSemantics(languageName, percent, progress))
        )
        Text("当前继续使用基础检测")
    }
}
