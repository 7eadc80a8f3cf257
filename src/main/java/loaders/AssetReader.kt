package loaders

import android.content.Context
import res.ResourceProvider
import java.io.InputStream

/**
 * Reads the app's assets. Kind 3 reads the language-rule profile of a language code, the asset
 * langid/<code>.json; other kinds open the name as given.
 */
class AssetReader(val kind: Int, val context: Context) : ResourceProvider {
    override fun open(name: String): InputStream =
        context.assets.open(if (kind == 3) "langid/$name.json" else name)
}
