// Adapter: androidx.compose.ui.node.ParentDataModifierNode under an invented readable name
// (modifyParentData without the density receiver).
package node

import androidx.compose.ui.node.ParentDataModifierNode
import androidx.compose.ui.unit.Density

interface ParentDataNode : ParentDataModifierNode {
    fun modifyParentData(parentData: Any?): Any?

    override fun Density.modifyParentData(parentData: Any?): Any? = modifyParentData(parentData)
}
