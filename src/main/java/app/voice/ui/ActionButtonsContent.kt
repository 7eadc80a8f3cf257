/*
 * Holds fixed composable lambdas, each stored once as a field of a singleton object, that supply
 * the inner content of buttons (RowScope) and list items (LazyItemScope) on the voice screens.
 * Each field is a @JvmField, so callers read it directly with no getter. None of the lambdas
 * capture outside values, so one instance serves every use.
 */
package app.voice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal object ActionButtonsContent {

    @JvmField val retryLanguageTestButton: @Composable RowScope.() -> Unit = {
        Text("重试语言检测增强")
    }

    @JvmField val emptyItem: @Composable LazyItemScope.() -> Unit = {
        AboutSection()
    }

    @JvmField val permissionButton: @Composable RowScope.() -> Unit = {
        IconImage(2131034120)
        Text("允许访问语音目录")
    }

    /**
     * Section heading item in the title-medium style. The semantics modifier has an empty block
     * and mergeDescendants = false, so it adds a node of its own and does not merge children into
     * it.
     */
    @JvmField val languageItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "语言",
            modifier = Modifier.semantics(mergeDescendants = false) {},
            style = MaterialTheme.typography.titleMedium,
        )
    }

    @JvmField val noInstalledItem: @Composable LazyItemScope.() -> Unit = {
        Text("暂无已安装语音")
    }

    @JvmField val cancelButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    @JvmField val removeButton: @Composable RowScope.() -> Unit = {
        Text("移除")
    }

    @JvmField val retryDeleteButton: @Composable RowScope.() -> Unit = {
        Text("重试删除残留模型")
    }

    @JvmField val cancelDownloadButton: @Composable RowScope.() -> Unit = {
        Text("取消下载")
    }

    /**
     * Shows the same text as cancelButton but is a separate lambda instance.
     */
    @JvmField val cancelSecondaryButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * A 16 dp vertical gap that stands as a list item of its own.
     */
    @JvmField val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    @JvmField val doneButton: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
}
