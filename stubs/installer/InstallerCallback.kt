// Adapter: the outline factory of Compose's Shape (createOutline(size, layoutDirection, density)),
// under the name lang.util.LanguageUtils implements.
package installer

import graphics.ByteSource
import layout.SourceConfig
import layout.SourceOptions

interface InstallerCallback {
    fun createSource(channelId: Long, config: SourceConfig, options: SourceOptions): ByteSource
}
