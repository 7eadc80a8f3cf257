// Adapter: material3's dialog, card and buttons under a minified name: AlertDialog (a), Card (c),
// IconButton (d), OutlinedButton (e) and TextButton (f). The compiled-form callers pass an explicit
// composer and default mask (nulls for the parameters they leave default); d and e also serve source-form
// callers.
package E

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

object k1_2 {
    @JvmStatic fun a(
        onDismiss: Function0<*>, confirmButton: Any?, modifier: Modifier?, dismissButton: Any?, title: Any?, text: Any?,
        shape: Any?, containerColor: Long, iconColor: Long, titleColor: Long, textColor: Long, elevation: Float,
        properties: Any?, composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        AlertDialog(
            onDismissRequest = H.p_2.uncheckedCast(onDismiss),
            confirmButton = content(confirmButton)!!,
            modifier = if (defaults and 4 != 0 || modifier == null) Modifier else modifier,
            dismissButton = content(dismissButton),
            title = content(title),
            text = content(text),
        )
    }

    @JvmStatic fun c(modifier: Modifier, shape: Any?, colors: Any?, elevation: Any?, content: Any?, composer: Composer, changed: Int) =
        H.p_2.draw(composer) { Card(modifier, content = content(content)!!) }

    @Composable @JvmStatic fun d(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
        IconButton(onClick, modifier, content = content)

    @Composable @JvmStatic fun e(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
        OutlinedButton(onClick, modifier, enabled, content = content)

    @JvmStatic fun e(
        onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: Any?, elevation: Any?, border: Any?,
        content: Any?, composer: Composer, changed: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        e(H.p_2.uncheckedCast(onClick), modifier(modifier, defaults), defaults and 4 != 0 || enabled, content(content)!!)
    }

    @JvmStatic fun f(
        onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: Any?, elevation: Any?,
        content: Any?, composer: Composer, changed: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        TextButton(H.p_2.uncheckedCast(onClick), modifier(modifier, defaults), defaults and 4 != 0 || enabled, content = content(content)!!)
    }

    private fun modifier(modifier: Modifier?, defaults: Int) = if (defaults and 2 != 0 || modifier == null) Modifier else modifier

    /** A compiled-form content block as a composable lambda of any arity (null stays null). */
    private fun <T> content(block: Any?): T? = if (block == null) null else H.p_2.uncheckedCast(H.p_2.block(block))
}
