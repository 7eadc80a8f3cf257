// Adapter: clickable ($default form, d) and combinedClickable (e) of androidx.compose.foundation under a
// minified name.
@file:OptIn(ExperimentalFoundationApi::class)

package androidx.compose.foundation

import androidx.compose.ui.Modifier

object a_2 {
    @JvmStatic fun d(modifier: Modifier, enabled: Boolean, label: String?, role: z0.h_2?, onClick: Function0<*>, defaults: Int): T.p_2 =
        T.p_2.of(
            modifier.clickable(
                enabled = defaults and 1 != 0 || enabled,
                onClickLabel = if (defaults and 2 != 0) null else label,
                role = if (defaults and 4 != 0) null else role?.role,
                onClick = H.p_2.uncheckedCast(onClick),
            )
        )

    @JvmStatic fun e(modifier: Modifier, label: String?, role: z0.h_2?, longLabel: String?, onLongClick: Function0<*>, onClick: Function0<*>): T.p_2 =
        T.p_2.of(
            modifier.combinedClickable(
                onClickLabel = label,
                role = role?.role,
                onLongClickLabel = longLabel,
                onLongClick = H.p_2.uncheckedCast(onLongClick),
                onClick = H.p_2.uncheckedCast(onClick),
            )
        )
}
