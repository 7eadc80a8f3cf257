package app.voice.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

/**
 * Shows one of two fixed hint texts: the system rate-and-pitch notice when enabled is true,
 * otherwise the explanation of automatic detection.
 */
class TipTextItem(private val enabled: Boolean) {
    @Composable
    fun LazyItemScope.content() {
        Text(
            text = if (enabled) {
                "已启用系统语速和音高控制。关闭发音设置中的此选项后，才能开启语言检测。"
            } else {
                "自动检测使用已添加语言。关闭开关后，整段文本使用当前语言。"
            }
        )
    }
}
