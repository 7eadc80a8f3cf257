// Adapter: androidx.compose.ui.semantics.Role (value class, 0: Button) under a minified name.
package z0

import androidx.compose.ui.semantics.Role

class h_2(val value: Int) {
    val role: Role
        get() = listOf(Role.Button, Role.Checkbox, Role.Switch, Role.RadioButton, Role.Tab, Role.Image, Role.DropdownList)[value]
}
