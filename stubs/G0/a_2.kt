// Adapter: androidx.emoji2's DefaultEmojiCompatConfigHelper under a minified name (y: getSigningSignatures).
package G0

import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.emoji2.text.DefaultEmojiCompatConfig

/**
 * Ignores kind and flag; library helper has none.
 */
open class a_2(kind: Int, flag: Boolean) {
    protected open val helper = DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper()

    fun y(packageManager: PackageManager, packageName: String): Array<Signature> = helper.getSigningSignatures(packageManager, packageName)
}
