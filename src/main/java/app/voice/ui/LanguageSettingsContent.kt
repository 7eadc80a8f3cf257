package app.voice.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/** Fixed texts and button labels of the language and voice settings screens, picked by [index]. */
class LanguageSettingsContent(private val index: Int) {
    @Composable
    operator fun invoke(scope: Any) {
        // Any index without a branch here, including 29, falls to else and shows the same cancel
        // label as 19, 21 and 26.
        when (this.index) {
            0 -> Text("暂无词典条目")
            1 -> Text("预览")
            2 -> Text("关闭")
            3 -> Text("暂无已添加语言，请使用底部的“添加新语言”。")
            4 -> Text("暂无可下载语音")
            5 -> {
                // The icon is emitted before the text, so it comes first in whatever row the
                // caller places these in. Branches 5 and 23 pass the same icon id.
                ButtonIcon(2131034125)
                Text("试听当前发音人")
            }
            6 -> Text("删除检测模型")
            7 -> Text("所有可用语言都已经添加到主页。")
            // Marked as a heading so screen readers can jump between the installed and
            // downloadable sections. It spans the full row width.
            8 -> Text(
                "已安装",
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                style = MaterialTheme.typography.titleMedium
            )
            9 -> Text("编辑参数")
            10 -> {
                ButtonIcon(2131034120)
                Text("导出日志")
            }
            11 -> {
                ButtonIcon(2131034126)
                Text("恢复默认参数")
            }
            12 -> Text("正在加载可下载语音…")
            13 -> {
                ButtonIcon(2131034123)
                Text("分享日志")
            }
            14 -> Text("删除检测模型")
            15 -> Text("下载模型")
            16 -> Text(
                "可下载",
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                style = MaterialTheme.typography.titleMedium
            )
            17 -> Text("确定")
            // Polite live region: screen readers announce changes to this hint after the current
            // speech instead of interrupting it.
            18 -> Text(
                "这里只显示尚未添加到主页的语言；已添加语言请直接从主页进入后重新指定声音。",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
            19 -> Text("取消")
            20 -> Text("取消下载")
            21 -> Text("取消")
            22 -> Text("删除")
            23 -> {
                ButtonIcon(2131034125)
                Text("试听当前参数")
            }
            24 -> Text("移除")
            25 -> Text("取消删除")
            26 -> Text("取消")
            27 -> {
                ButtonIcon(2131034121)
                Text("添加新语言")
            }
            28 -> Text("开启后，每次应用进程首次进入主页时扫描新增语音。手动导入和目录扫描不受此开关影响。")
            else -> Text("取消")
        }
    }

    /**
     * Each label is one shared instance. Its number must match a branch in invoke, so changing the
     * branches means renumbering here.
     */
    companion object {
        val EmptyDictionaryItem = LanguageSettingsContent(0)
        val PreviewButton = LanguageSettingsContent(1)
        val CloseButton = LanguageSettingsContent(2)
        val NoAddedLanguagesNotice = LanguageSettingsContent(3)
        val NoDownloadableVoices = LanguageSettingsContent(4)
        val TrySpeakerButton = LanguageSettingsContent(5)
        val DeleteDetectionModelButton = LanguageSettingsContent(6)
        val AllLanguagesAddedNotice = LanguageSettingsContent(7)
        val InstalledLabel = LanguageSettingsContent(8)
        val EditParamsButton = LanguageSettingsContent(9)
        val ExportLogButton = LanguageSettingsContent(10)
        val RestoreDefaultParamsButton = LanguageSettingsContent(11)
        val LoadingDownloadableNotice = LanguageSettingsContent(12)
        val ShareLogButton = LanguageSettingsContent(13)
        val DeleteDetectionModelTextButton = LanguageSettingsContent(14)
        val DownloadModelButton = LanguageSettingsContent(15)
        val DownloadableLabel = LanguageSettingsContent(16)
        val ConfirmButton = LanguageSettingsContent(17)
        val UnaddedLanguageHint = LanguageSettingsContent(18)
        val CancelButton = LanguageSettingsContent(19)
        val CancelDownloadButton = LanguageSettingsContent(20)
        val DismissButton = LanguageSettingsContent(21)
        val DeleteButton = LanguageSettingsContent(22)
        val TryParamsButton = LanguageSettingsContent(23)
        val RemoveButton = LanguageSettingsContent(24)
        val CancelDeleteButton = LanguageSettingsContent(25)
        val CloseDialogButton = LanguageSettingsContent(26)
        val AddNewLanguageButton = LanguageSettingsContent(27)
        val ScanNewVoicesNotice = LanguageSettingsContent(28)
        /**
         * Index 29 has no branch of its own and depends on the else case in invoke.
         */
        val DefaultCancelButton = LanguageSettingsContent(29)
    }
}
