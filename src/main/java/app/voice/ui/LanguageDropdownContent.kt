/*
 * Draws an exposed dropdown in which a read-only text field anchors a menu listing every option
 * string. Whether the menu is open lives in the caller's expanded state. The anchor or an
 * accessibility click toggles it, and dismissal or a selection closes it. With no options the
 * field is disabled and cannot open. A choice is reported by name through onSelect, and
 * selectedValue is passed to each item's SelectableLabelModifier.
 */
package app.voice.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription

/**
 * Renders the read-only selection field and its dropdown list of options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.LanguageDropdownContent(
    options: List<String>,
    title: String,
    hint: String,
    selectedName: String,
    expanded: MutableState<Boolean>,
    onSelect: (String) -> Unit,
    selectedValue: Any?
) {
    // onValueChange does nothing because the field is read-only. clearAndSetSemantics replaces the
    // child semantics, so screen readers hear only the title and state, not the label or icon.
    OutlinedTextField(
        value = selectedName,
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = options.isNotEmpty())
            .clearAndSetSemantics {
                contentDescription = title
                // An empty selection is announced as the hint text.
                stateDescription = selectedName.ifEmpty { hint }
                if (options.isNotEmpty()) {
                    // The accessibility click exists only when there are options, matching the
                    // disabled anchor.
                    onClick {
                        expanded.value = !expanded.value
                        true
                    }
                }
            }
            .testTag(title),
        enabled = options.isNotEmpty(),
        readOnly = true,
        label = { Text(hint) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        singleLine = true
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Each item closes the menu after onSelect, so it does not stay open once a choice is
        // made.
        options.forEach { name ->
            DropdownMenuItem(
                modifier = SelectableLabelModifier(
                    label = "选择${title}",
                    value = name,
                    selectedValue = selectedValue
                ),
                text = { Text(name) },
                onClick = {
                    onSelect(name)
                    expanded.value = false
                }
            )
        }
    }
}
