/*
 * Draws the fixed texts, headings and icon-plus-label button contents of the language and voice
 * settings screens. Each instance stores one integer, and invoke maps it through a single when to
 * what is drawn. The companion object creates one shared instance per index from 0 to 29, so
 * callers pass these named constants instead of raw numbers.
 */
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
    /**
     * The scope argument is not read; the output depends only on index.
     */
    @Composable
    operator fun invoke(scope: Any) {
        // Several indices draw the same text: 6 and 14 give the same label, and 19, 21 and 26 all
        // give the same cancel text as the else branch.
        when (this.index) {
            0 -> Text("暂无词典条目")
            1 -> Text("预览")
            2 -> Text("关闭")
            3 -> Text("暂无已添加语言，请使用底部的“添加新语言”。")
            4 -> Text("暂无可下载语音")
            5 -> {
                // Icon entries draw IconImage first and then the label, so the icon appears before
                // the text; 5 and 23 use the same icon id with different labels.
                IconImage(2131034125)
                Text("试听当前发音人")
            }
            6 -> Text("删除检测模型")
            7 -> Text("所有可用语言都已经添加到主页。")
            // Marking the section title as a heading lets accessibility services jump between
            // sections; 16 is styled the same way.
            8 -> Text(
                "已安装",
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                style = MaterialTheme.typography.titleMedium
            )
            9 -> Text("编辑参数")
            10 -> {
                IconImage(2131034120)
                Text("导出日志")
            }
            11 -> {
                IconImage(2131034126)
                Text("恢复默认参数")
            }
            12 -> Text("正在加载可下载语音…")
            13 -> {
                IconImage(2131034123)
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
            // A polite live region has screen readers announce this hint when it appears or
            // changes, without cutting off speech already in progress.
            18 -> Text(
                "这里只显示尚未添加到主页的语言；已添加语言请直接从主页进入后重新指定声音。",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
            19 -> Text("取消")
            20 -> Text("取消下载")
            21 -> Text("取消")
            22 -> Text("删除")
            23 -> {
                IconImage(2131034125)
                Text("试听当前参数")
            }
            24 -> Text("移除")
            25 -> Text("取消删除")
            26 -> Text("取消")
            27 -> {
                IconImage(2131034121)
                Text("添加新语言")
            }
            28 -> Text("开启后，每次应用进程首次进入主页时扫描新增语音。手动导入和目录扫描不受此开关影响。")
            else -> Text("取消")
        }
    }

    /**
     * The instances hold no mutable state, so one object per index can be shared by every call
     * site.
     */
    companion object {
        @JvmField val EmptyDictionaryItem = LanguageSettingsContent(0)
        @JvmField val PreviewButton = LanguageSettingsContent(1)
        @JvmField val CloseButton = LanguageSettingsContent(2)
        @JvmField val NoAddedLanguagesNotice = LanguageSettingsContent(3)
        @JvmField val NoDownloadableVoices = LanguageSettingsContent(4)
        @JvmField val TrySpeakerButton = LanguageSettingsContent(5)
        @JvmField val DeleteDetectionModelButton = LanguageSettingsContent(6)
        @JvmField val AllLanguagesAddedNotice = LanguageSettingsContent(7)
        @JvmField val InstalledLabel = LanguageSettingsContent(8)
        @JvmField val EditParamsButton = LanguageSettingsContent(9)
        @JvmField val ExportLogButton = LanguageSettingsContent(10)
        @JvmField val RestoreDefaultParamsButton = LanguageSettingsContent(11)
        @JvmField val LoadingDownloadableNotice = LanguageSettingsContent(12)
        @JvmField val ShareLogButton = LanguageSettingsContent(13)
        @JvmField val DeleteDetectionModelTextButton = LanguageSettingsContent(14)
        @JvmField val DownloadModelButton = LanguageSettingsContent(15)
        @JvmField val DownloadableLabel = LanguageSettingsContent(16)
        @JvmField val ConfirmButton = LanguageSettingsContent(17)
        @JvmField val UnaddedLanguageHint = LanguageSettingsContent(18)
        @JvmField val CancelButton = LanguageSettingsContent(19)
        @JvmField val CancelDownloadButton = LanguageSettingsContent(20)
        @JvmField val DismissButton = LanguageSettingsContent(21)
        @JvmField val DeleteButton = LanguageSettingsContent(22)
        @JvmField val TryParamsButton = LanguageSettingsContent(23)
        @JvmField val RemoveButton = LanguageSettingsContent(24)
        @JvmField val CancelDeleteButton = LanguageSettingsContent(25)
        @JvmField val CloseDialogButton = LanguageSettingsContent(26)
        @JvmField val AddNewLanguageButton = LanguageSettingsContent(27)
        @JvmField val ScanNewVoicesNotice = LanguageSettingsContent(28)
        /**
         * Index 29 has no branch of its own, so it is drawn through else, as are any other indices
         * above 28 or below 0.
         */
        @JvmField val DefaultCancelButton = LanguageSettingsContent(29)
    }
}
